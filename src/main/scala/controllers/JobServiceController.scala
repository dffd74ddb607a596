/*
 * Routes job messages from the messaging layer to the job, execution, log and quality-export
 * controllers. initTopic maps topic routing keys to fire-and-forget handlers, and initRPC lists
 * request/response routes. Each RPC route pairs a JsValue-to-String handler with its routing key
 * and an optional class. Every controller comes in as an implicit constructor dependency.
 */
package controllers

import javax.inject.{Inject, Singleton}

import controllers.qesout.{ExportOverviewInput, JobQesoutController}
import domain._
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{RPC, Topic}
import fr.aquasys.rabbitmq.util.LogUtil
import jobTable.JobTableInput
import model.JobExecution
import play.api.libs.json.JsValue

/**
 * One shared instance holds the routing tables, so both init methods always return the same
 * handlers.
 */
@Singleton
class JobServiceController @Inject() ()(implicit jobExecutionController: JobExecutionController,
                                        jobLogController: JobLogController,
                                        jobQesoutController: JobQesoutController,
                                        jobController: JobController,
                                        logUtil: LogUtil) extends Topic with RPC {

  /**
   * Returns the topic name with one handler that takes the routing key and the JSON body, and
   * returns nothing to the sender.
   */
  override def initTopic(): (String, (String, JsValue) => Unit) =
      (JobRouting.JOB_TOPIC, {
        // The qualified JobRouting constants are stable identifiers, so these cases compare the
        // key by equality rather than binding a new variable.
        case (JobRouting.JOB_EXECUTE, message) =>
          jobController.execute(message)
        case (JobRouting.JOB_EXECUTION_COMPLETE, message) =>
          jobController.complete(message)
        // log messages published on this topic are ignored
        case (s: String, _) if s.startsWith("job.log.") =>
        // Any other key is only logged and the message is dropped, so nothing is thrown to the
        // consumer.
        case (s: String, _) => logUtil.error("Bad routing key : " + s)
      })

  /**
   * Returns the RPC queue, the exchange and the route list. jobController.execute serves both the
   * topic key JOB_EXECUTE and the RPC key JOB_EXECUTE_RPC.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (JobRouting.JOB_RPC, JobRouting.JOB_EXCHANGE, Seq(
      (jobController.getAll, JobRouting.JOB_ALL_READ, Some(JobReadInput.userRead.getClass)),
      (jobController.getJobTable, JobRouting.JOB_TABLE_READ, Some(JobTableInput.format.getClass)),
      (jobController.getFullJobs, JobRouting.JOB_ALL_FULL_READ, Some(JobReadInput.userRead.getClass)),
      (jobController.getJobsByType, JobRouting.JOB_ALL_BY_TYPE_READ, Some(JobReadInput.jobTypeRead.getClass)),
      (jobController.get, JobRouting.JOB_READ, Some(JobReadInput.defaultReads.getClass)),
      (jobController.getFullJob, JobRouting.JOB_FULL_READ, Some(JobReadInput.jobFullRead.getClass)),
      (jobController.export, JobRouting.JOB_EXPORT, Some(JobReadInput.defaultReads.getClass)),
      (jobController.delete, JobRouting.JOB_DELETED, Some(JobReadInput.defaultReads.getClass)),
      (jobController.update, JobRouting.JOB_UPDATED, Some(JobInput.getClass)),
      (jobController.create, JobRouting.JOB_CREATED, Some(JobInput.getClass)),
      (jobController.execute, JobRouting.JOB_EXECUTE_RPC, Some(JobReadInput.defaultReads.getClass)),
      (jobController.executeManually, JobRouting.JOB_EXECUTE_MANUALLY, Some(JobParameters.getClass)),
      (jobController.abortExecution, JobRouting.JOB_EXECUTION_ABORT, Some(JobExecution.getClass)),
      (jobExecutionController.getRunningExecutions, JobRouting.JOB_EXECUTION_RUNNING_READ, Some(JobInput.getClass)),
      (jobExecutionController.getExecutions, JobRouting.JOB_EXECUTION_ALL_READ, Some(jobExecutionController.jobRead.getClass)),
      (jobLogController.getAllLogs, JobRouting.JOB_LOG_ALL_READ, Some(jobLogController.logRead.getClass)),
      (jobController.getAllQualityJob, JobRouting.JOB_QUALITY_ALL_READ, None),
      (jobExecutionController.getAllQualityExecutions, JobRouting.JOB_EXECUTION_QUALITY_ALL_READ, Some(JobExecutionOutput.nameRead.getClass)),
      (jobQesoutController.getQesoutHistory, JobRouting.JOB_QESOUT_HISTORY_READ, Some(jobQesoutController.datesRead.getClass)),
      (jobQesoutController.getExportOverview, JobRouting.JOB_EXPORT_OVERVIEW, Some(ExportOverviewInput.getClass)),
      (jobLogController.findLog, JobRouting.JOB_LOG_FIND, Some(jobLogController.logFindReads.getClass))
    ))
}
