package dao.itf

import java.sql.Connection

import model.JobLog

/**
 * getExecutionAllStatusWC uses the caller's connection, and the others open their own.
 */
trait JobLogDao {
  def getExecutionAllStatusWC(jobExecutionId: Long)(implicit c: Connection): Seq[String]
  def getByExecutionId(jobExecutionId: Long): Seq[JobLog]
  def findByJobId(jobId: Long, value: String): Seq[JobLog]
}
