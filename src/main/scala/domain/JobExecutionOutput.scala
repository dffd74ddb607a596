/*
 * Defines the quality-execution answer and how it is read and written: nameRead takes a job name
 * and an optional period, toOutput folds an execution and its counts into one row, and writes
 * renders that row with model's date format as epoch milliseconds.
 */
package domain

import model.{JobExecution, JobLog, dateTimeFormat}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, Reads, Writes}

/** An execution with the counts of what it logged and of the quality data it loaded. */
case class JobExecutionOutput(id: Long,
                              date: DateTime,
                              jobId: Long,
                              duration: Option[Long],
                              statusCode: Option[Int],
                              nbErrors: Int,
                              nbWarnings: Int,
                              nbFiles: Int,
                              nbStations: Int,
                              nbOperations: Int,
                              nbAnalysis: Int,
                              nbParameters: Int)
object JobExecutionOutput {

  implicit val writes: Writes[JobExecutionOutput] = Json.writes[JobExecutionOutput]

  val nameRead: Reads[(String, Option[DateTime], Option[DateTime])] = (
    (JsPath \ "name").read[String] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime]
    ).tupled

  /**
   * The error, warning and file counts are the sizes of the lists given, so the caller must pass
   * only matching logs; the four other counts are passed in as numbers.
   */
  def toOutput(execution: JobExecution, errors: Seq[JobLog], warnings: Seq[JobLog], files: Seq[String],
               nbStations: Int, nbOperations: Int, nbAnalysis: Int, nbParameters: Int): JobExecutionOutput =
    JobExecutionOutput(execution.id, execution.date, execution.jobId, execution.duration, execution.statusCode,
      errors.size, warnings.size, files.size, nbStations, nbOperations, nbAnalysis, nbParameters)
}
