/*
 * Checks that missing or bad options are refused with IllegalArgumentException and exact messages
 * before any table is read, and that read options override session-level settings. It also checks
 * how FinagleServerUtils picks the gpfdist server's host and port from a GpfdistContext. Messages
 * are compared verbatim, so changing their wording breaks these tests.
 */
package io.arenadata.spark.adb.spark3

import io.arenadata.spark.adb.StandInDatabase
import io.arenadata.spark.adb.StandInDatabase.options
import io.arenadata.spark.adb.domain.entities.options.OptionUtils
import io.arenadata.spark.adb.domain.entities.options.impl.Options._
import io.arenadata.spark.adb.domain.entities.options.impl.ReadMode
import io.arenadata.spark.adb.gpfdist.finagle.util.FinagleServerUtils
import io.arenadata.spark.adb.gpfdist.server.context.GpfdistContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.{InetAddress, ServerSocket}
import scala.jdk.CollectionConverters._

/**
 * Option checks before any table is touched, and where the gpfdist server binds.
 */
class OptionsTest {
  /**
   * The three options that generic validation requires; removing any one must name it in the
   * refusal.
   */
  private val required = Map("spark.adb.url" -> "jdbc:postgresql://localhost/db", "spark.adb.dbtable" -> "t", "spark.adb.user" -> "u")

  /**
   * Compares the whole message, not just the exception type.
   */
  private def refusal(message: String)(block: => Any): Unit =
    assertEquals(message, assertThrows(classOf[IllegalArgumentException], () => block).getMessage)

  @Test
  def readIsRefusedBeforeAnyTableIsTouched(): Unit = {
    val spark = StandInDatabase.spark()
    // no_such_table is never queried because the missing URL is refused first.
    refusal("Missing required option spark.adb.url") {
      spark.read.format("greengage").options(options - "spark.adb.url" + ("spark.adb.dbtable" -> "no_such_table")).load()
    }
    refusal("Option spark.adb.partition.count should be > 0") {
      spark.read.format("adb").options(options ++ Map("spark.adb.dbtable" -> "no_such_table", "spark.adb.partition.count" -> "0")).load()
    }
  }

  @Test
  def genericAndReadOptionsAreChecked(): Unit = {
    for (key <- required.keys)
      refusal(s"Missing required option $key")(OptionUtils.validateGenericOptions(Map.empty, required - key))
    // The first map holds session settings and the second holds read options, so the read option's
    // user wins while the table and interface come through.
    val fromSession = OptionUtils.validateGenericOptions(required, Map("spark.adb.user" -> "other", "spark.adb.server.nic" -> "lo"))
    assertEquals(("other", "t", Some("lo")), (fromSession.adbUserName.value, fromSession.adbDbTableName.value,
      fromSession.gpfdistHostnameNetworkInterfaceName.value))
    refusal("Option spark.adb.partition.count should be > 0")(OptionUtils.validateReadOptions(Map.empty, Map("spark.adb.partition.count" -> "0")))
    // Text that does not parse as a number gets its own message, separate from the range check.
    refusal("Option spark.adb.partition.count value should be integer")(
      OptionUtils.validateReadOptions(Map.empty, Map("spark.adb.partition.count" -> "abc")))
    refusal("Invalid spark.adb.read.mode option value. Permissible values: GPFDIST, PARALLEL_CURSOR")(
      OptionUtils.validateReadOptions(Map.empty, Map("spark.adb.read.mode" -> "cursor")))
    // The read mode matches regardless of case and can come from the session map, and the batch
    // size is parsed to 10.
    val read = OptionUtils.validateReadOptions(Map("spark.adb.read.mode" -> "Parallel_Cursor"), Map("spark.adb.read.cursor.batch.size" -> "10"))
    assertEquals((ReadMode.PARALLEL_CURSOR, 10), (read.readMode.value, read.cursorRetrieveBatchSize.value))
    // With no read mode given, GPFDIST is the default.
    assertEquals(ReadMode.GPFDIST, OptionUtils.validateReadOptions(Map.empty, Map.empty).readMode.value)
  }

  @Test
  def adbFormatChecksBatchMemoryMode(): Unit = {
    StandInDatabase.spark()
    // The table is built without a schema or partitions, so only option checks run; the session
    // started above must already exist.
    def table(extra: (String, String)*) = new AdbDataSource().getTable(null, Array.empty, (required ++ extra).asJava)
    // "TRUE" turns batching on, which then requires a memory mode.
    refusal("Missing required option spark.adb.batch.memoryMode")(table("spark.adb.batch.enable" -> "TRUE"))
    refusal("Invalid spark.adb.batch.memoryMode option value. Permissible values: ON_HEAP, OFF_HEAP")(
      table("spark.adb.batch.enable" -> "true", "spark.adb.batch.memorymode" -> "disk"))
    refusal("Options spark.adb.partition.column and spark.adb.partition.hash are mutually exclusive")(
      table("spark.adb.partition.column" -> "a", "spark.adb.partition.hash" -> "a"))
  }

  @Test
  def portIsOneAListOrARange(): Unit = {
    // One port gives Left, while a list or an inclusive range gives Right, and whitespace after
    // commas is allowed.
    assertEquals(Some(Left(8080)), validatePortRangeOption("8080"))
    assertEquals(Seq(80, 81, 90), OptionUtils.validatePortRangeOption("80, 81,\t90").get.toOption.get.toSeq)
    assertEquals(Seq(8000, 8001, 8002), OptionUtils.validatePortRangeOption("8000-8002").get.toOption.get.toSeq)
    // Semicolons, spaces around the dash, an out-of-range number and empty text all give None.
    for (bad <- Seq("80;81", "8000 - 8002", "99999999999", ""))
      assertEquals(None, OptionUtils.validatePortRangeOption(bad), bad)
  }

  @Test
  def serverBindsWhereTheOptionsSay(): Unit = {
    // Binding to port 0 picks three free ports, which are closed again so the server can take
    // them.
    val free = Seq.fill(3)(new ServerSocket(0))
    val ports = free.map(_.getLocalPort)
    free.foreach(_.close())
    val env = GpfdistHostnameEnvVariable(Some("ADB_GPFDIST_HOST"))
    assertEquals("127.0.0.1", FinagleServerUtils.getBindingHost(GpfdistContext(serverEnvName = env)))
    assertEquals("localhost", FinagleServerUtils.getBindingHost(GpfdistContext(serverEnvName = env,
      gpfdistUseWorkerHostnameFlag = GpfdistUseWorkerHostnameFlag(true))))
    // An unset variable together with the lo interface gives the local host address.
    assertEquals(InetAddress.getLocalHost.getHostAddress, FinagleServerUtils.getBindingHost(GpfdistContext(
      serverEnvName = GpfdistHostnameEnvVariable(Some("NO_SUCH_VARIABLE")),
      gpfdistHostnameNetworkInterfaceName = GpfdistHostnameNetworkInterfaceName(Some("lo")))))
    assertEquals(ports.head, FinagleServerUtils.getBindingPort(GpfdistContext(gpfdistPort = GpfdistPort(Some(Left(ports.head))))))
    // Given a list, the server takes one of the listed ports.
    assertTrue(ports.contains(FinagleServerUtils.getBindingPort(GpfdistContext(gpfdistPort = GpfdistPort(Some(Right(ports.toArray)))))))
    // With its only port held, binding fails after two retries.
    val taken = new ServerSocket(ports.head)
    try assertThrows(classOf[Exception], () =>
      FinagleServerUtils.getBindingPort(GpfdistContext(gpfdistPort = GpfdistPort(Some(Left(ports.head))), gpfdistDefaultRetryCount = 2)))
    finally taken.close()
  }
}
