// Stand-in for the maker's job model: what a worker of the job's type is sent to run it.
package fr.aquasys.daeau.job.model

import play.api.libs.json.{Format, Json}

case class JobParameters(jobId: Long, jobType: String, login: String, parameters: String, jobExecutionId: Option[Long])

object JobParameters {
  implicit val format: Format[JobParameters] = Json.format[JobParameters]
}
