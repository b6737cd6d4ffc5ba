/*
 * Runs an embedded Finagle HTTP server that speaks the gpfdist protocol, so the database can push
 * CSV data into Spark and pull Spark rows out of it. Building the class picks a host and port,
 * binds the server, and exposes them as bindingHost and bindingPort. POSTs to the write path are
 * routed by sequence number: the first one resets the in-process chunk counter, data chunks are
 * parsed and appended to the shared transfer queue as internal rows or columnar batches, and the
 * last chunk only logs counts. GETs to the read path drain one segment's queue from writeBuffer
 * into a CSV response, and stop closes the server.
 */
package io.arenadata.spark.adb.gpfdist.service

import java.io.OutputStream
import java.net._
import java.util.concurrent.{ConcurrentLinkedQueue, TimeUnit}

import com.twitter.finagle.http.service.HttpResponseClassifier
import com.twitter.finagle.http.{Method, Request, Response, Status}
import com.twitter.finagle.{Http, ListeningServer, NullServer, Service}
import com.twitter.util.{Duration, Future, FuturePool}
import com.univocity.parsers.common.{ParsingContext, ResultIterator}
import com.univocity.parsers.csv._
import io.arenadata.spark.adb.domain.converters.{CsvToColumnVectorConverter, CsvToSpecificInternalRowConverter}
import io.arenadata.spark.adb.domain.entities.gpfdist.GpfdistWritableRequestHeader
import io.arenadata.spark.adb.domain.entities.options.impl.Options.{GpfdistHostnameEnvVariable, GpfdistPort, GpfdistUseWorkerHostnameFlag}
import io.arenadata.spark.adb.domain.entities.queue.AdbDataTransferQueue
import io.arenadata.spark.adb.domain.mappers.{CsvTypeMapper, GpfdistHeadersMapper}
import io.arenadata.spark.adb.gpfdist.processing.setting.CsvSettingsFactory
import io.arenadata.spark.adb.gpfdist.server.format.GpCsvFormat
import io.arenadata.spark.adb.gpfdist.server.header.GpfdistReadableRequestHeader
import org.apache.spark.internal.Logging
import org.apache.spark.memory.MemoryMode
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.expressions.SpecificInternalRow
import org.apache.spark.sql.execution.vectorized.WritableColumnVector
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.vectorized.ColumnarBatch

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.util.Random

/**
 * Http service serves gpfdist protocol communications
 *
 * @param schema                         data schema
 * @param writeBuffer                    rows to write, per segment id
 * @param batchEnable                    if true -> read data as batches else as rows
 * @param memoryMode                     memory allocation type
 * @param serverEnvName                  env variable name that contains host to bind service
 * @param gpfdistPort                    port option for gpfdist
 * @param gpfdistUseWorkerHostnameFlag   flag a service should use the worker host name or ip
 */
final case class FinagleHttpService(schema: StructType,
                                    writeBuffer: Map[Int, ConcurrentLinkedQueue[Row]],
                                    batchEnable: Boolean = false,
                                    memoryMode: Option[MemoryMode] = None,
                                    serverEnvName: GpfdistHostnameEnvVariable = GpfdistHostnameEnvVariable(None),
                                    gpfdistPort: GpfdistPort = GpfdistPort(None),
                                    gpfdistUseWorkerHostnameFlag: GpfdistUseWorkerHostnameFlag = GpfdistUseWorkerHostnameFlag(false)
                                   ) extends Logging {
  /**
   * Shared with the reading side: request handlers append parsed rows or batches here, and
   * chunksInProcess tracks data chunks that have not yet finished parsing.
   */
  val dataTransferQueue = new AdbDataTransferQueue()

  private val csvParserSettings = CsvSettingsFactory.of()

  /**
   * Server errors count as failures, handlers run on an unbounded future pool rather than on the
   * I/O threads, and HTTP/2 is disabled.
   */
  private val config = Http.server
    .withResponseClassifier(HttpResponseClassifier.ServerErrorsAsFailures)
    .withExecutionOffloaded(FuturePool.unboundedPool)
    .withNoHttp2

  /**
   * An environment variable named by the option wins when it is set; otherwise the local host's
   * canonical name is used if the flag is on, or its IP address if not.
   */
  val bindingHost = serverEnvName.value match {
    case Some(env) => sys.env.getOrElse(env, if(gpfdistUseWorkerHostnameFlag.value) InetAddress.getLocalHost.getCanonicalHostName
    else InetAddress.getLocalHost.getHostAddress)
    case None => if(gpfdistUseWorkerHostnameFlag.value) InetAddress.getLocalHost.getCanonicalHostName
    else InetAddress.getLocalHost.getHostAddress
  }
  /**
   * Replaced on every binding attempt, so this first random value never becomes bindingPort.
   */
  private var port = 8080 + Random.nextInt(10000)

  private var server: ListeningServer = NullServer

  // Each attempt picks a port again: a fixed Left value reuses the same port, a Right list gives a
  // random element, and no option gives 8080 to 18079. If serve throws on all ten attempts, the
  // exception escapes construction.
  retry(10) {
    port = gpfdistPort.value match {
      case Some(e) => e match {
        case Left(a) => a
        case Right(b) => b(Random.nextInt(b.length))
      }
      case None => 8080 + Random.nextInt(10000)
    }
    server = config.serve(s":$port", gpfDistService)
  }

  /**
   * Frozen after binding, so it holds the port of the attempt that succeeded.
   */
  val bindingPort = port

  log.debug(s"Gpfdist server online at http://$bindingHost:$bindingPort/")

  /**
   * Sequence 1 starts a load, so the chunk counter is reset to zero before answering 200 with
   * protocol 0.
   */
  private def processInitialDataLoadRequest = {
    log.debug("Getting initial loading request")
    dataTransferQueue.chunksInProcess.set(0)
    val response = Response(Status.Ok)
    response.headerMap.add("X-GP-PROTO", "0")
    Future(response)
  }

  /**
   * Replies 200 after logging how many rows or batches the queue holds, depending on batchEnable.
   */
  private def processTearDownDataLoadRequest = {
    log.debug("Getting teardown request")
    log.debug("Successful complete data processing")
    if (batchEnable) {
      log.info(s"Batches processed ${dataTransferQueue.getBatchIterator.size()}")
    } else {
      log.info(s"Rows processed ${dataTransferQueue.getRowIterator.size()}")
    }
    val response = Response(Status.Ok)
    response.headerMap.add("X-GP-PROTO", "0")
    Future(response)
  }

  /**
   * Column v of each CSV record is converted using schema field v, so record columns must be in
   * schema order; each record becomes one SpecificInternalRow added to the queue.
   */
  def processCsvToRows(parsingIterator: ResultIterator[Array[String], ParsingContext]): Unit = {
    while (parsingIterator.hasNext) {
      val csvRow = parsingIterator.next()
      val sparkRow = new SpecificInternalRow(schema)
      csvRow.indices.foreach { v =>
        CsvToSpecificInternalRowConverter
          .appendValue(sparkRow, schema.fields(v), v, csvRow(v))
      }
      dataTransferQueue.getRowIterator.add(sparkRow)
    }
  }

  /**
   * Fills one set of 4096-row column vectors and emits a batch when batchSize hits Int.MaxValue or
   * input ends. For example, three records give a single batch with numRows 3, and an empty body
   * adds nothing.
   */
  def processCsvToBatches(parsingIterator: ResultIterator[Array[String], ParsingContext]): Unit = {
    var batchSize = 0
    // No memory mode means on-heap vectors.
    val vectors = memoryMode.getOrElse(MemoryMode.ON_HEAP) match {
      case MemoryMode.OFF_HEAP => org.apache.spark.sql.execution.vectorized.OffHeapColumnVector
        .allocateColumns(4 * 1024, schema)
      case MemoryMode.ON_HEAP => org.apache.spark.sql.execution.vectorized.OnHeapColumnVector
        .allocateColumns(4 * 1024, schema)
    }
    val columnVectors = vectors.asInstanceOf[Array[org.apache.spark.sql.vectorized.ColumnVector]]
    while (parsingIterator.hasNext) {
      val csvRow = parsingIterator.next()

      csvRow.indices.foreach { v =>
        CsvToColumnVectorConverter.appendValue(
          columnVectors(v).asInstanceOf[WritableColumnVector], schema.fields(v), v, csvRow(v))
      }
      batchSize = batchSize + 1
      if (batchSize == Int.MaxValue || !parsingIterator.hasNext) {
        val batch = new ColumnarBatch(columnVectors)
        batch.setNumRows(batchSize)
        dataTransferQueue.getBatchIterator.add(batch)
        batchSize = 0
      }
    }
  }

  /**
   * The counter is raised before the async parse and lowered only in map, so if parsing throws,
   * the map step is skipped and the failed future leaves the counter raised.
   */
  private def processDataLoadRequest(request: Request) = {
    log.debug("Getting dataload request")
    //count the chunk as in process
    dataTransferQueue.chunksInProcess.incrementAndGet()
    //process request body async
    val responseFuture = Future {
      //work with request body in InputStream
      request.withInputStream { stream =>
        //parse csv to Iterator[Array[String]]
        val parsingIterator = new CsvParser(csvParserSettings).iterate(stream, "UTF-8").iterator()
        //send csv data to downstream
        if (batchEnable)
          processCsvToBatches(parsingIterator)
        else
          processCsvToRows(parsingIterator)
      }
    }
    //return empty 200 response on success read
    responseFuture.map { _ =>
      dataTransferQueue.chunksInProcess.decrementAndGet()
      val response = Response(Status.Ok)
      response.headerMap.add("X-GP-PROTO", "0")
      response
    }
  }

  /**
   * Writes a header row when the format asks for it, then converts each value by its column
   * position with CsvTypeMapper. A segment id missing from writeBuffer makes Map.apply throw,
   * which fails the future.
   */
  private def encodeRowsProtocolZero(response: Response, format: GpCsvFormat, segmentId: Int): Future[Response] =
    Future {
      response.withOutputStream { os: OutputStream =>
        val writer = new CsvWriter(os, "UTF-8", CsvSettingsFactory.of(format))

        if(format.withHeader.getOrElse(false)) {
          writer.writeHeaders(schema.fieldNames.toList.asJava)
        }
        val writeIterator = writeBuffer(segmentId)
        // poll removes each row as it is written, so a row is sent once; rows added during the
        // write can still be picked up before the queue empties.
        while (!writeIterator.isEmpty) {
            val row = writeIterator.poll()
            val rowSize = row.size
            val array = new Array[String](rowSize)
            for(y <- 0 until row.size) {
              array(y) = CsvTypeMapper.asString(y, row.get(y))
            }
            writer.writeRow(array)
        }
        // Closing the writer flushes buffered CSV to the response stream before the response is
        // returned.
        writer.close()
      }
      response
    }

  /**
   * A request with no format header is treated as plain CSV with every other option unset; a
   * non-CSV format gets 400.
   */
  private def processDataUnloadRequest(gpCsvFormat: Option[GpCsvFormat], segmentId: Int) = {
    log.debug("Getting dataunload request")
    val format = gpCsvFormat match {
      case Some(x) => x
      case None => GpCsvFormat(isCsv = true, None, None, None, None)
    }
    if (!format.isCsv) {
      Future(Response(Status.BadRequest))
    } else {
      val response = Response(Status.Ok)
      response.setContentType("text/plain")
      response.headerMap.add("X-GP-PROTO", "0")
      response.headerMap.add("X-GPFDIST-VERSION", "5.0.0")
      encodeRowsProtocolZero(response, format, segmentId)
    }
  }

  private def gpfDistService = new Service[Request, Response] {
    def apply(request: Request): Future[Response] = request.path match {
      case "/gpfdist/write/test" => request.method match {
        case Method.Post =>
          log.debug("Getting post request")
          val gpfdistHeader = GpfdistWritableRequestHeader(GpfdistHeadersMapper.mapHeaders(request.headerMap))
          val contentLength = request.contentLengthOrElse(0)
          log.debug(s"HTTP header ${gpfdistHeader.toString}")
          //the first request of a sequence is answered at once with an empty 200 OK
          gpfdistHeader.gpProtocol match {
            case 0 => gpfdistHeader.gpSequence match {
              case 1 => processInitialDataLoadRequest
              case _ => gpfdistHeader.isLastChunk match {
                case Some(true) => processTearDownDataLoadRequest
                case _ => request.headerMap.get("Expect") match {
                  case Some("100-continue") => processDataLoadRequest(request)
                  case _ => if (0 == contentLength) {
                    log.error("Bad dataload request")
                    Future(Response(Status.BadRequest))
                  } else {
                    processDataLoadRequest(request)
                  }
                }
              }
            }
            case 1 =>
              log.error("X-GP-PROTO = 1 is not supported")
              Future(Response(request.version, Status.BadRequest))
            case _ =>
              log.error("Invalid X-GP-PROTO header")
              Future(Response(request.version, Status.BadRequest))
          }
      }
      case "/gpfdist/read/test" => request.method match {
        case Method.Get =>
          log.debug("Getting get request")
          val gpfdistHeader = GpfdistReadableRequestHeader(GpfdistHeadersMapper.mapHeaders(request.headerMap))
          log.debug(s"HTTP header ${gpfdistHeader.toString}")
          // A missing segment id header reads from segment 0.
          processDataUnloadRequest(gpfdistHeader.gpcsvFormat, gpfdistHeader.segmentId.getOrElse(0))
      }
    }
  }

  /**
   * n counts total attempts: retry(10) runs fn at most ten times and rethrows the last exception,
   * and n of 1 or less means a single try.
   */
  @tailrec
  private def retry[T](n: Int)(fn: => T): T = {
    try {
      fn
    } catch {
      case e: Throwable =>
        if (n > 1) retry(n - 1)(fn)
        else throw e
    }
  }

  def stop(): Unit = {
    // close returns a future that is discarded here, so stop does not wait for the five-second
    // shutdown deadline.
    server.close(Duration(5, TimeUnit.SECONDS))
  }
}
