/*
 * Models one run of a job, read from a SQL row through Anorm and converted to and from JSON by a
 * derived format.
 */
package model

import anorm.SqlParser._
import anorm.~
import org.joda.time.DateTime
import play.api.libs.json.Reads._
import play.api.libs.json._
import ai.x.play.json.Jsonx

case class JobExecution(id: Long,
                        date: DateTime,
                        jobId: Long,
                        duration: Option[Long] = None,
                        statusCode: Option[Int] = None)
object JobExecution {

  // Writes leave out fields whose value is JsNull
  implicit val format: Format[JobExecution] = Jsonx.formatCaseClass[JobExecution]

  /**
   * Columns are matched by name; duration and codestatut are read as Option, so a SQL NULL in
   * either becomes None instead of failing the row.
   */
  def parser = get[Long]("id") ~
    get[DateTime]("execution_timestamp") ~
    get[Long]("job_id") ~
    get[Option[Long]]("duration") ~
    get[Option[Int]]("codestatut") map {
    case id ~ date ~ jobId ~ duration ~ statusCode => JobExecution(id, date, jobId, duration, statusCode)
  }
}
