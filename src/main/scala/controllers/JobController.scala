/*
 * Answers job requests: each public method hands its message to handle, which answers
 * {"error":400} when the Reads fails, then works through JobDao and JobExecutionDao and returns
 * JSON text, with found giving {"error":404} for an absent result. execute and executeManually
 * both end in start, which stores the execution before publishing its parameters. complete returns
 * Unit, so whatever handle answers for it is dropped.
 */
package controllers

import javax.inject.{Inject, Singleton}

import dao.itf.{JobDao, JobExecutionDao}
import domain.{JobInput, JobReadInput}
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.RabbitMQ
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.LogUtil
import jobTable.JobTableInput
import model.{Job, JobExecution}
import org.joda.time.DateTime
import play.api.libs.json._

@Singleton
class JobController @Inject()(implicit jobDao: JobDao, jobExecutionDao: JobExecutionDao, rabbitMQ: RabbitMQ,
                              logUtil: LogUtil) {

  def getAll(message: JsValue): String =
    handle(message, JobReadInput.userRead)(login => Json.toJson(jobDao.find(login)))

  /** The jobs with their number of executions and their last execution. */
  def getJobTable(message: JsValue): String = handle(message, JobTableInput.format) { input =>
    val jobs = input.jobType.map(jobDao.findByType(_, input.login)).getOrElse(jobDao.find(input.login))
    Json.toJson(jobs.map(job => Json.toJsObject(job) ++ Json.obj(
      "nbExecutions" -> jobExecutionDao.getNbExecutions(job.id),
      "lastExecution" -> jobExecutionDao.getJobsById(Seq(job.id), Some(1)).headOption
    )))
  }

  def getFullJobs(message: JsValue): String = handle(message, JobReadInput.userRead) { login =>
    val jobs = jobDao.find(login)
    // One query fetches the executions of every listed job, grouped by job id; a job with none
    // gets an empty executions array.
    val executions = jobExecutionDao.getJobsById(jobs.map(_.id)).groupBy(_.jobId)
    Json.toJson(jobs.map(job => withExecutions(job, executions.getOrElse(job.id, Seq()))))
  }

  private def withExecutions(job: Job, executions: Seq[JobExecution]) =
    Json.toJsObject(job) + ("executions" -> Json.toJson(executions))

  def getJobsByType(message: JsValue): String = handle(message, JobReadInput.jobTypeRead) {
    case (jobType, login) => Json.toJson(jobDao.findByType(jobType, login))
  }

  def get(message: JsValue): String = handle(message, JobReadInput.defaultReads) {
    case (id, login) => found(jobDao.find(id, login))
  }

  def getFullJob(message: JsValue): String = handle(message, JobReadInput.jobFullRead) { id =>
    found(jobDao.findId(id).map(withExecutions(_, jobExecutionDao.getByJobId(id))))
  }

  /** The job as JOB_CREATED reads it. */
  def export(message: JsValue): String = handle(message, JobReadInput.defaultReads) {
    // Without id, the answer can be sent straight back to create, which then stores a new job.
    case (id, login) => found(jobDao.find(id, login).map(Json.toJsObject(_) - "id"))
  }

  def delete(message: JsValue): String = handle(message, JobReadInput.defaultReads) {
    case (id, login) => JsNumber(jobDao.delete(id, login))
  }

  def update(message: JsValue): String = handle(message, JobInput.reads) { job =>
    // The job is read back after the update, so the answer is the stored row, or 404 when find
    // gives nothing.
    jobDao.update(job)
    found(jobDao.find(job.id))
  }

  def create(message: JsValue): String = handle(message, JobInput.reads)(job => Json.toJson(jobDao.insert(job)))

  def execute(message: JsValue): String = handle(message, JobReadInput.defaultReads) {
    // The job's own type and parameters go with the caller's login; another login's job gives 404
    // and starts nothing.
    case (id, login) => found(jobDao.find(id, login)
      .map(job => start(JobParameters(job.id, job.jobType, login, job.parameters, None))))
  }

  def executeManually(message: JsValue): String = handle(message, JobParameters.format)(start)

  /** Inserts a new execution and sends its parameters to the worker of the job's type. */
  private def start(parameters: JobParameters): JsValue = {
    // The execution is stored first so that the published parameters can carry its new id.
    val executionId = jobExecutionDao.insert(JobExecution(0, new DateTime(), parameters.jobId))
    // The job type is the routing key on the job exchange.
    rabbitMQ.publish(JobRouting.JOB_EXCHANGE, parameters.jobType,
      Json.toJson(parameters.copy(jobExecutionId = executionId)))
    Json.toJson(executionId)
  }

  def complete(message: JsValue): Unit = handle(message, (JsPath \ "jobExecutionId").read[Long]) { id =>
    found(jobExecutionDao.get(id).map(jobExecutionDao.updateStationComplete))
  }

  def abortExecution(message: JsValue): String =
    handle(message, JobExecution.format)(execution => JsNumber(jobExecutionDao.abortExecution(execution)))

  /**
   * Takes nothing from the message, so it never answers 400.
   */
  def getAllQualityJob(message: JsValue): String = Json.toJson(jobDao.getAllQualityJob()).toString()
}
