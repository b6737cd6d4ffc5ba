/*
 * One shared, empty commit message that carries no data from the tasks.
 */
package io.arenadata.spark.adb.spark3.writer

import org.apache.spark.sql.connector.write.WriterCommitMessage

object AdbWriterCommitMessage extends WriterCommitMessage
