/*
 * Stores and reads rows of the jobs table with Anorm SQL on the injected Play database. Each
 * method opens its own connection. Only delete runs in a transaction, so a job's journal entries,
 * execution files, executions and row are removed together or not at all.
 */
package dao

import anorm._
import dao.itf.{JobDao, JobExecutionDao}
import model.Job
import play.api.db.Database
import javax.inject.Inject
import scala.language.postfixOps

class AnormJobDao @Inject()()(implicit database: Database, jobExecutionDao: JobExecutionDao) extends JobDao {

  /**
   * executeInsert returns the generated key of the new row as a Long, or None if the driver
   * reports no key.
   */
  override def insert(job: Job): Option[Long] = {
    database.withConnection { implicit c =>
      SQL"""
                INSERT INTO jobs(nom, description, planification, login, parametres, job_type)
                VALUES(${job.name}, ${job.description}, ${job.cron}, ${job.login}, ${job.parameters},${job.jobType})
            """
        .executeInsert()
    }
  }

  override def update(job: Job): Unit = {
    database.withConnection { implicit c =>
      // The row-value SET writes all six columns at once; an id that matches no row updates
      // nothing and raises no error.
      SQL"""
                UPDATE jobs
                SET (nom, description, planification, login, parametres, job_type) = (${job.name}, ${job.description}, ${job.cron}, ${job.login}, ${job.parameters},${job.jobType})
                WHERE id=${job.id}
            """
        .execute()
    }
  }

  override def delete(id: Long, login: String): Int = {
    database.withTransaction { implicit c =>
      // The execution ids are read before jobs_execution is cleared below, because after that the
      // job's executions could no longer be looked up.
      val executionIds = jobExecutionDao.getExecutionIdsWC(id)
      // journal entries are removed in batches to keep the IN list bounded
      executionIds.grouped(30000)
        .foreach(group => {
          // Anorm expands the group into one bound parameter per id, so a full group of 30000 ids
          // binds 30000 values.
          SQL"DELETE FROM jobs_journal WHERE job_execution_id IN($group)".executeUpdate()
        })
      SQL"DELETE FROM jobs_execution_files WHERE jobid = $id".executeUpdate()
      SQL"DELETE FROM jobs_execution WHERE job_id = $id".executeUpdate()
      // This row count is the method's result, so an unknown id returns 0 after the earlier
      // deletes matched nothing.
      SQL"DELETE from jobs where id=$id".executeUpdate()
    }
  }

  override def find(id: Long, login: String): Option[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where id=$id and login=$login"
        .as(Job.parser.singleOpt)
    }
  }

  override def find(id: Long): Option[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where id=$id"
        .as(Job.parser.singleOpt)
    }
  }

  override def find(login: String): Seq[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where login=$login"
        .as(Job.parser *)
    }
  }

  //TODO: utiliser le type enum
  override def findByType(jobType: String, login: String): Seq[Job] = {
    database.withConnection { implicit c =>
      SQL"SELECT * FROM jobs WHERE login=$login AND job_type=$jobType"
        .as(Job.parser *)
    }
  }

  override def getAll(): Seq[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs"
        .as(Job.parser *)
    }
  }

  //TODO: utiliser le type enum
  override def getAllByType(jobType: String): Seq[Job] = {
    database.withConnection { implicit c =>
      SQL"SELECT * FROM jobs WHERE job_type=$jobType"
        .as(Job.parser *)
    }
  }

  override def findId(id: Long): Option[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where id=$id"
        .as(Job.parser.singleOpt)
    }
  }

  override def find(name: String, login: String): Option[Job] = {
    database.withConnection { implicit c =>
      SQL"select * from jobs where nom=$name and login=$login"
        .as(Job.parser.singleOpt)
    }
  }

  override def getAllQualityJob(): Seq[Job] = database.withConnection { implicit c =>
    // The left join yields one row per execution, and distinct reduces a job with many executions
    // to one row. A named job matches by its type or through any execution listed in
    // qualitometres_points_operations.
    SQL"""
                select distinct j.*
                from jobs j
                         left join jobs_execution e on (j.id = e.job_id)
                where nom notnull
                    and (
                        job_type in ('aquasysPivEau',
                                     'wsAdesQualito',
                                     'importQuesu',
                                     'importQesout',
                                     'importEdiLabo',
                                     'surfaceQualitometer')
                        or e.id in (select jobexecutionid from qualitometres_points_operations)
                    )
            """.as(Job.parser *)
  }
}
