/*
 * Reads jobs_journal, the log rows of executions, with Anorm; the SQL interpolator binds each
 * value as a parameter.
 */
package dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.itf.JobLogDao
import model.JobLog
import play.api.db.Database

class AnormJobLogDao @Inject()(implicit database: Database) extends JobLogDao {

  /** The distinct states logged by an execution. */
  override def getExecutionAllStatusWC(jobExecutionId: Long)(implicit c: java.sql.Connection): Seq[String] =
    // Runs on the connection the caller passes instead of opening one; the states come back in no
    // set order.
    SQL"SELECT DISTINCT commentaire FROM jobs_journal WHERE job_execution_id=$jobExecutionId".as(scalar[String].*)

  override def getByExecutionId(jobExecutionId: Long): Seq[JobLog] = database.withConnection { implicit c =>
    SQL"SELECT * FROM jobs_journal WHERE job_execution_id=$jobExecutionId ORDER BY id".as(JobLog.parser.*)
  }

  /** The logs of the job's executions whose value contains the text. */
  override def findByJobId(jobId: Long, value: String): Seq[JobLog] = database.withConnection { implicit c =>
    // strpos > 0 keeps rows whose valeur contains value as a case-sensitive substring; the join on
    // jobs_execution leaves out the logs of other jobs.
    SQL"""
          SELECT l.* FROM jobs_journal l JOIN jobs_execution e ON e.id = l.job_execution_id
          WHERE e.job_id=$jobId AND strpos(l.valeur, $value) > 0 ORDER BY l.id
       """.as(JobLog.parser.*)
  }
}
