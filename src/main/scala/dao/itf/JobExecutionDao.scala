package dao.itf

import java.sql.Connection

import domain.JobExecutionOutput
import model.JobExecution
import org.joda.time.DateTime

/**
 * The WC method runs on the caller's connection; Anorm classes open their own for the others.
 */
trait JobExecutionDao {
  def insert(jobExecution: JobExecution): Option[Long]
  def updateStationComplete(jobExecution: JobExecution): Int
  def executionIsFinished(jobExecutionId: Long): Option[Int]
  def getByJobId(jobId: Long): Seq[JobExecution]
  def getExecutionIdsWC(jobId: Long)(implicit c: Connection): Seq[Long]
  /**
   * The tests show executions newest first; limit caps the count, and excludeEmpty true keeps only
   * executions with log rows.
   */
  def getJobsById(jobIds: Seq[Long], limit: Option[Int] = None, excludeEmpty: Option[Boolean] = None): Seq[JobExecution]
  def getNbExecutions(jobId: Long): Int
  def get(jobExecutionId: Long): Option[JobExecution]
  def getRunningExecutions(jobId: Long): Seq[JobExecution]
  def abortExecution(jobExecution: JobExecution): Int
  /**
   * Both dates are optional; the tests show that without them, executions of any date are
   * returned.
   */
  def getAllQualityExecutions(name: String, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[JobExecutionOutput]
}
