// Stand-in for the maker's routing constants of the job service.
package fr.aquasys.rabbitmq.api.constant

object JobRouting {
  val JOB_TOPIC = "job.topic"
  val JOB_RPC = "job.rpc"
  val JOB_EXCHANGE = "job.exchange"

  val JOB_EXECUTE = "job.execute"
  val JOB_EXECUTION_COMPLETE = "job.execution.complete"

  val JOB_ALL_READ = "job.all.read"
  val JOB_TABLE_READ = "job.table.read"
  val JOB_ALL_FULL_READ = "job.all.full.read"
  val JOB_ALL_BY_TYPE_READ = "job.all.by.type.read"
  val JOB_READ = "job.read"
  val JOB_FULL_READ = "job.full.read"
  val JOB_EXPORT = "job.export"
  val JOB_DELETED = "job.deleted"
  val JOB_UPDATED = "job.updated"
  val JOB_CREATED = "job.created"
  val JOB_EXECUTE_RPC = "job.execute.rpc"
  val JOB_EXECUTE_MANUALLY = "job.execute.manually"
  val JOB_EXECUTION_ABORT = "job.execution.abort"
  val JOB_EXECUTION_RUNNING_READ = "job.execution.running.read"
  val JOB_EXECUTION_ALL_READ = "job.execution.all.read"
  val JOB_LOG_ALL_READ = "job.journal.all.read"
  val JOB_QUALITY_ALL_READ = "job.quality.all.read"
  val JOB_EXECUTION_QUALITY_ALL_READ = "job.execution.quality.all.read"
  val JOB_QESOUT_HISTORY_READ = "job.qesout.history.read"
  val JOB_EXPORT_OVERVIEW = "job.export.overview"
  val JOB_LOG_FIND = "job.journal.find"
}
