package model

import anorm.SqlParser._
import anorm.~
import org.joda.time.DateTime
import play.api.libs.json._

/** A row of jobs_journal: status is the JobState in commentaire, value the text in valeur. */
case class JobLog(id: Long, jobExecutionId: Long, date: DateTime, status: String, value: String)
object JobLog {

  implicit val format: Format[JobLog] = Json.format[JobLog]

  def parser = get[Long]("id") ~
    get[Long]("job_execution_id") ~
    get[DateTime]("date") ~
    get[String]("commentaire") ~
    get[String]("valeur") map {
    case id ~ jobExecutionId ~ date ~ status ~ value => JobLog(id, jobExecutionId, date, status, value)
  }
}
