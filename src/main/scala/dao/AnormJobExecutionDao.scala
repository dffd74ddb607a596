/*
 * Reads and writes rows of the jobs_execution table through Anorm, with each method taking a
 * connection from the injected Database. insert creates a row with its start timestamp.
 * updateStationComplete or abortExecution later closes it, and both compute the duration as whole
 * seconds since that timestamp and store a status code. updateStationComplete derives its code
 * from the log states that JobLogDao returns, but stores an earlier code reported by
 * executionIsFinished instead when there is one. getAllQualityExecutions builds report outputs by
 * running several count queries for each execution, some against per-station analyses tables whose
 * names end with a station code.
 */
package dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.itf.{JobExecutionDao, JobLogDao}
import domain.JobExecutionOutput
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.util.LogUtil
import model.{JobExecution, JobLog}
import org.joda.time.{DateTime, Seconds}
import play.api.db.Database

import scala.util.{Failure, Success, Try}

/**
  * Implementation of JobExecutionDao using anorm
  */
class AnormJobExecutionDao @Inject()(implicit database: Database, jobLogDao: JobLogDao, logUtil: LogUtil)
    extends JobExecutionDao {

  /**
   * Column list shared by several selects and spliced in raw with #$, so JobExecution.parser finds
   * exactly these column names.
   */
  val columns = "id, execution_timestamp, job_id," +
    "duration, codestatut"

  /**
    * Insert a new JobExecution
    * @param jobExecution jobExecution to insert
    * @return id_exec
    */
  def insert(jobExecution: JobExecution): Option[Long] = {
    // executeInsert returns the generated key as Option[Long], or None when the driver reports no
    // key.
    database.withConnection { implicit c =>
      SQL"""
                INSERT INTO jobs_execution (execution_timestamp, duration, codestatut, job_id)
                VALUES (${jobExecution.date.toDate}, ${jobExecution.duration}, ${jobExecution.statusCode}, ${jobExecution.jobId})
            """.executeInsert()
    }
  }

  /**
    * Update the execution when a job is complete
    * @param jobExecution execution to update
    * @return statutCode global for this execution
    */
  def updateStationComplete(jobExecution: JobExecution): Int = {
    // A transaction, so the log read, the finished check and the update all run from one
    // connection block.
    database.withTransaction{ implicit c =>
      // The WC variant takes the implicit connection c, so the log read joins this transaction.
      val executionLogs = jobLogDao.getExecutionAllStatusWC(jobExecution.id)
      // Some(3) if a duration is already stored, Some(7) if codestatut is 7; when present, this
      // code is the one stored below.
      val status: Option[Int] = executionIsFinished(jobExecution.id)

      // The cases are tested in order, so the first listed state present decides. Logs
      // Seq(SUCCESS, WARNING) give 2 because WARNING is tested before SUCCESS, and ERROR anywhere
      // gives 0. No logs give 5, and logs with none of the listed states give 6.
      val statusCode = executionLogs match {
        case Seq() => 5
        case logs if logs.contains(JobState.ERROR)=> 0
        case logs if logs.contains(JobState.WARNING)=> 2
        case logs if logs.contains(JobState.SUCCESS)=> 1
        case logs if logs.contains(JobState.NOTHING_TO_DO)=> 4
        case logs if logs.contains(JobState.ABORTED)=> 3
        case _ => 6
      }

      // The duration counts whole seconds from the start date to now, so an execution started 90.7
      // seconds ago stores 90.
      update(jobExecution.copy(
        duration = Some(Seconds.secondsBetween(jobExecution.date, new DateTime()).getSeconds),
        statusCode = Some(status.getOrElse(statusCode))
      ))
      // Returns the log-derived code even when the stored one came from status. For an execution
      // that already had a duration, 3 is stored but this may return 1.
      statusCode
    }
  }

  /**
    * Update a JobExecution
    * @param jobExecution jobExecution to update
    */
  def update(jobExecution: JobExecution): Unit = {
    // Overwrites all three columns, and a None field is written as NULL.
    database.withConnection { implicit c =>
      SQL"""
                UPDATE jobs_execution set execution_timestamp=${jobExecution.date.toDate},
                duration=${jobExecution.duration}, codestatut=${jobExecution.statusCode} where id=${jobExecution.id}
            """
        .executeUpdate()
    }
  }

  /**
    * Returns 3 if the execution already has a duration, 7 if its status is 7, None otherwise
    */
  override def executionIsFinished(jobExecutionId: Long): Option[Int] = {
    database.withConnection { implicit c =>
      // The duration is checked first, so a row with both a duration and codestatut 7 yields 3.
      val res1 = SQL"SELECT id from jobs_execution WHERE id=$jobExecutionId AND duration IS NOT NULL".as(scalar[Int].singleOpt)

      if(res1.isDefined){
        Some(3)
      }else{
        val res2 = SQL"SELECT id from jobs_execution WHERE id=$jobExecutionId AND codestatut=7".as(scalar[Int].singleOpt)

        if(res2.isDefined) Some(7) else None
      }
    }
  }

  /**
    * Get job execution by id
    * @param jobExecutionId id of the job execution
    * @return job_execution
    */
  def getById(jobExecutionId: Long): Option[JobExecution] = {
    database.withConnection { implicit c =>
      // LIMIT 1 keeps at most one row, so singleOpt sees zero or one.
      SQL"Select #$columns from jobs_execution where id=$jobExecutionId LIMIT 1"
        .as(JobExecution.parser.singleOpt)
    }
  }

  /**
    * Get job executions by job id
    *
    * @param jobId id of the job
    * @return job_executions
    */
  def getByJobId(jobId: Long): Seq[JobExecution] = {
    database.withConnection { implicit c =>
      SQL"Select #$columns from jobs_execution where job_id=$jobId"
        .as(JobExecution.parser.*)
    }
  }

  /**
   * Runs on the caller's connection so it can take part in the caller's transaction. Returns every
   * execution id of the job in no guaranteed order.
   */
  override def getExecutionIdsWC(jobId: Long)(implicit c: java.sql.Connection): Seq[Long] = {
    SQL"SELECT id from jobs_execution where job_id=$jobId".as(scalar[Long].*)
  }

  /**
   * Returns executions of the given jobs, highest id first, capped at limit rows when limit is
   * set.
   */
  def getJobsById(jobIds: Seq[Long], limit: Option[Int] = None, excludeEmpty: Option[Boolean] = None): Seq[JobExecution] =
    database.withConnection { implicit c =>
      // Returns early because an empty IN () list is not valid SQL.
      if (jobIds.isEmpty) {
        Seq()
      } else {
        // The ids are joined as text, so Seq(4, 9) gives "WHERE job_id IN (4,9) ".
        val where = s"WHERE job_id IN (${jobIds.mkString(",")}) "
        val request = limit.map(l=>s"LIMIT $l").getOrElse("")
        // With Some(true), keeps only executions that have at least one jobs_journal row and whose
        // codestatut is not 3, 4, 5 or 7. Rows with a NULL codestatut drop out too, because NULL
        // fails NOT IN. The max() calls only supply values for the columns grouped by e.id.
        if(excludeEmpty.contains(true)) {
          val whereGroup = s"WHERE e.job_id IN (${jobIds.mkString(",")}) "
          SQL"""
                        select e.id, max(e.execution_timestamp) execution_timestamp, max(e.job_id) job_id, max(e.duration) duration,
                        max(e.codestatut) codestatut from jobs_execution e, jobs_journal l
                        #$whereGroup AND e.id = l.job_execution_id and e.codestatut NOT IN (3, 4, 5, 7) group by e.id having count(l.*) > 0 order by e.id desc #$request
               """.as(JobExecution.parser.*)
        }else {
          SQL"""
                 SELECT #$columns FROM jobs_execution #$where ORDER BY id DESC #$request
               """.as(JobExecution.parser.*)
        }
      }
    }

  override def getNbExecutions(jobId: Long): Int = {
    database.withConnection { implicit c =>
      // count(*) always returns one row, so single gets 0 for a job without executions.
      SQL"SELECT count(*) FROM jobs_execution WHERE job_id =$jobId".as(scalar[Int].single)
    }
  }

  /**
    * Delete all job executions by job id
    *
    * @param jobId id of the job
    */
  def deleteByJobId(jobId: Long): Boolean = {
    database.withConnection { implicit c =>
      // True only if at least one row was deleted.
      SQL"delete from jobs_execution where job_id=$jobId".executeUpdate() > 0
    }
  }

  /**
    * Get job execution by id
    *
    * @param jobExecutionId id of the job execution
    * @return job_execution
    */
  def get(jobExecutionId: Long): Option[JobExecution] = {
    database.withConnection { implicit c =>
      SQL"SELECT #$columns from jobs_execution where id=$jobExecutionId".as(JobExecution.parser.singleOpt)
    }
  }

  /**
   * An execution counts as running while no status code is stored. SELECT * relies on the parser
   * picking the columns it needs by name.
   */
  def getRunningExecutions(jobId: Long): Seq[JobExecution] = {
    database.withConnection{ implicit c =>
      SQL"SELECT * FROM jobs_execution WHERE job_id=$jobId AND codestatut IS NULL".as(JobExecution.parser.*)
    }
  }

  override def abortExecution(jobExecution: JobExecution): Int = {
    database.withConnection { implicit c =>
      // Started at 10:00:00 and aborted at 10:02:30 gives 150.
      val duration = Seconds.secondsBetween(jobExecution.date, new DateTime()).getSeconds

      // Writes 3, the code updateStationComplete derives when ABORTED is the first listed state
      // present. Returns the number of updated rows, which is 0 for an unknown id.
      SQL"UPDATE jobs_execution set duration=$duration, codestatut=3 where id=${jobExecution.id}".executeUpdate()
    }
  }

  /**
   * Returns executions of jobs with this exact name, optionally bounded by start and end
   * timestamps, each turned into a report with error, warning and count figures.
   */
  override def getAllQualityExecutions(name: String, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[JobExecutionOutput] = {
    database.withConnection { implicit c =>
      // Each date bound is passed as a typed NULL when absent, which makes its test true and turns
      // off that filter. With the left join, "e.id is not null" keeps only jobs that have
      // executions.
      val jobExec = SQL"""
            select e.id, e.execution_timestamp, e.job_id,duration, e.codestatut
            from jobs j
                left join jobs_execution e on (j.id = e.job_id)
            where nom notnull
                and nom = $name
                and (${startDate.map(_.toDate)}::timestamp is null or e.execution_timestamp >= ${startDate.map(_.toDate)})
                and (${endDate.map(_.toDate)}::timestamp is null or e.execution_timestamp <= ${endDate.map(_.toDate)})
                and (
                    job_type in ('aquasysPivEau',
                                 'wsAdesQualito',
                                 'importQuesu',
                                 'importQesout',
                                 'importEdiLabo',
                                 'surfaceQualitometer')
                    or e.id in (select jobexecutionid from qualitometres_points_operations where jobexecutionid is not null)
                ) and e.id is not null
        """.as(JobExecution.parser.*)

      jobExec.map(exec => {
        // The errors and warnings are the journal rows whose commentaire equals the JobState
        // value.
        val errors = SQL"""
                select *
                from jobs_journal
                where commentaire = ${JobState.ERROR}
                    and job_execution_id = ${exec.id}
            """.as(JobLog.parser.*)

        val warnings = SQL"""
                select *
                from jobs_journal
                where commentaire = ${JobState.WARNING}
                    and job_execution_id = ${exec.id}
            """.as(JobLog.parser.*)

        // Counts distinct codequalitometre values, while operationsCount counts every non-null
        // codeoperation row, duplicates included.
        val stationsCount = SQL"""
                select count(distinct codequalitometre) from qualitometres_points_operations where jobexecutionid=${exec.id}
            """.as(scalar[Int].single)

        val operationsCount = SQL"""
                select count(codeoperation) from qualitometres_points_operations where jobexecutionid=${exec.id}
            """.as(scalar[Int].single)

        // The codebss values pick the per-station analyses_ tables queried below.
        val stations = SQL"""
                select distinct codebss
                from qualitometres_points_operations as o,
                    qualitometres as q
                where o.codequalitometre = q.codequalitometre
                  and q.codebss notnull
                  and o.jobexecutionid = ${exec.id}
            """.as(scalar[String].*)

        // Each station is queried separately, and a failing query counts as 0 instead of failing
        // the whole report. Counts of 12 and 5 with one failure sum to 17.
        val analysisCount = stations.map(code => {
          Try {
            SQL"""
                    select count(a.numanalyse)
                    from analyses_#$code as a,
                        prelevements as p,
                        qualitometres_points_operations as o,
                        qualitometres as q
                    where a.numprelevement = p.numprelevement
                      and p.codeoperation = o.codeoperation
                      and p.codequalitometre = o.codequalitometre
                      and o.jobexecutionid = ${exec.id}
                      and o.codequalitometre = q.codequalitometre
                      and q.codebss = $code
                """.as(scalar[Int].single)
          } match {
            case Success(res) =>
              res
            case Failure(_) =>
              0
          }
        }).sum

        // The parameter codes from all stations are merged and deduplicated, so a parameter
        // analysed at two stations counts once. A station whose query fails adds nothing.
        val parametersCount = stations.flatMap(code => {
          Try {
            SQL"""
                    select distinct a.codeparametre
                    from analyses_#$code as a,
                        prelevements as p,
                        qualitometres_points_operations as o,
                        qualitometres as q
                    where a.numprelevement = p.numprelevement
                      and p.codeoperation = o.codeoperation
                      and p.codequalitometre = o.codequalitometre
                      and o.jobexecutionid = ${exec.id}
                      and o.codequalitometre = q.codequalitometre
                      and q.codebss = $code
                """.as(scalar[String].*)
          } match {
            case Success(res) =>
              res
            case Failure(_) =>
              Seq()
          }
        }).distinct.length

        // An empty Seq is passed in the fourth position.
        JobExecutionOutput.toOutput(exec,errors,warnings,Seq(),stationsCount,operationsCount,analysisCount,parametersCount)}
      )
    }
  }
}
