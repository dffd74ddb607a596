/*
 * Each Reads fails, and handle answers 400, when a field it names is absent; jobFullRead takes no
 * login, so full reads are not limited to one user.
 */
package domain

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/** What callers send to read jobs. */
object JobReadInput {
  val userRead: Reads[String] = (JsPath \ "login").read[String]

  val jobTypeRead: Reads[(String, String)] = (
    (JsPath \ "jobType").read[String] and
      (JsPath \ "login").read[String]
    ).tupled

  val defaultReads: Reads[(Long, String)] = (
    (JsPath \ "id").read[Long] and
      (JsPath \ "login").read[String]
    ).tupled

  val jobFullRead: Reads[Long] = (JsPath \ "id").read[Long]
}
