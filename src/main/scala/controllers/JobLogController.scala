/*
 * Serves the logs of one execution and a text search among a job's logs, both read from JobLogDao
 * once handle has validated the message.
 */
package controllers

import javax.inject.{Inject, Singleton}

import dao.itf.JobLogDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

@Singleton
class JobLogController @Inject()(implicit jobLogDao: JobLogDao, logUtil: LogUtil) {

  val logRead: Reads[Long] = (JsPath \ "jobExecutionId").read[Long]

  /**
   * value is the text searched for in the logs of the job's executions.
   */
  val logFindReads: Reads[(Long, String)] = (
    (JsPath \ "jobId").read[Long] and
      (JsPath \ "value").read[String]
    ).tupled

  def getAllLogs(message: JsValue): String = handle(message, logRead)(id => Json.toJson(jobLogDao.getByExecutionId(id)))

  def findLog(message: JsValue): String = handle(message, logFindReads) {
    case (jobId, value) => Json.toJson(jobLogDao.findByJobId(jobId, value))
  }
}
