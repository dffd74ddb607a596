/*
 * Maps a job between its JSON form, which uses the case class field names, and its database row.
 */
package model

import anorm.SqlParser._
import anorm.~
import play.api.libs.json._

/** A row of jobs; parameters is JSON text that the worker of jobType reads. */
case class Job(id: Long = 0,
               name: String,
               description: Option[String],
               cron: Option[String],
               login: String,
               parameters: String,
               jobType: String)
object Job {

  implicit val format: OFormat[Job] = Json.format[Job]

  /**
   * The columns are French: nom, planification and parametres feed name, cron and parameters, and
   * a null description or planification becomes None.
   */
  def parser = get[Long]("id") ~
    get[String]("nom") ~
    get[Option[String]]("description") ~
    get[Option[String]]("planification") ~
    get[String]("login") ~
    get[String]("parametres") ~
    get[String]("job_type") map {
    case id ~ name ~ description ~ cron ~ login ~ parameters ~ jobType =>
      Job(id, name, description, cron, login, parameters, jobType)
  }
}
