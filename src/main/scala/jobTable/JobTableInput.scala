package jobTable

import play.api.libs.json.{Format, Json}

/** The jobs of a user, of one type when jobType is given. */
case class JobTableInput(login: String, jobType: Option[String])
object JobTableInput {
  implicit val format: Format[JobTableInput] = Json.format[JobTableInput]
}
