/*
 * Serves execution reads: each method validates its message through handle, which answers
 * {"error":400} when a required field is missing, then returns JSON built from JobExecutionDao.
 */
package controllers

import javax.inject.{Inject, Singleton}

import dao.itf.JobExecutionDao
import domain.{JobExecutionOutput, JobInput}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

@Singleton
class JobExecutionController @Inject()(implicit jobExecutionDao: JobExecutionDao, logUtil: LogUtil) {

  /**
   * limit and excludeEmpty may be absent; getExecutions then passes them on as None.
   */
  val jobRead: Reads[(Long, Option[Int], Option[Boolean])] = (
    (JsPath \ "jobId").read[Long] and
      (JsPath \ "limit").readNullable[Int] and
      (JsPath \ "excludeEmpty").readNullable[Boolean]
    ).tupled

  def getRunningExecutions(message: JsValue): String =
    // A whole job object must be sent and validate, though only its id is used.
    handle(message, JobInput.reads)(job => Json.toJson(jobExecutionDao.getRunningExecutions(job.id)))

  def getExecutions(message: JsValue): String = handle(message, jobRead) {
    case (jobId, limit, excludeEmpty) => Json.toJson(jobExecutionDao.getJobsById(Seq(jobId), limit, excludeEmpty))
  }

  def getAllQualityExecutions(message: JsValue): String = handle(message, JobExecutionOutput.nameRead) {
    case (name, startDate, endDate) => Json.toJson(jobExecutionDao.getAllQualityExecutions(name, startDate, endDate))
  }
}
