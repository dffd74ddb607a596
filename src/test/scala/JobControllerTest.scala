/*
 * Exercises JobController through the RPC handlers that Service exposes: storing, exporting and
 * deleting jobs, per-user listings, starting executions and what a worker receives, aborting, and
 * the quality job list.
 */
import Service._
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import model.{Job, JobExecution}
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsArray, JsNumber, Json}

class JobControllerTest {
  @Before def setUp(): Unit = reset()

  private val notFound = Json.obj("error" -> 404)

  private def executions(jobId: Long) = rpc(JOB_EXECUTION_ALL_READ, s"""{"jobId":$jobId}""").as[Seq[JobExecution]]

  @Test def createReadUpdateExportAndDelete(): Unit = {
    val id = newJob("alice", "exportX")
    // A job without login, parameters and jobType fails JobInput.reads.
    assertEquals(Json.obj("error" -> 400), rpc(JOB_CREATED, """{"name":"no login"}"""))
    val job = rpc(JOB_READ, s"""{"id":$id,"login":"alice"}""").as[Job]
    // Absent description and cron are read as None.
    assertEquals(Job(id, "job", None, None, "alice", "{}", "exportX"), job)
    // Another login gets 404 for the same id.
    assertEquals(notFound, rpc(JOB_READ, s"""{"id":$id,"login":"bob"}"""))

    val changed = job.copy(name = "renamed", cron = Some("0 0 * * *"))
    // The update answers the row read back, which equals what was sent.
    assertEquals(changed, rpc(JOB_UPDATED, Json.toJson(changed).toString).as[Job])
    val exported = rpc(JOB_EXPORT, s"""{"id":$id,"login":"alice"}""")
    assertFalse(exported.toString.contains("\"id\""))
    // The export, lacking an id, creates a second job with a new id and the same fields.
    val copy = rpc(JOB_CREATED, exported.toString).as[Long]
    assertEquals(changed.copy(id = copy), rpc(JOB_FULL_READ, s"""{"id":$copy}""").as[Job])

    log(start(id), "error", "lost")
    assertEquals(JsNumber(1), rpc(JOB_DELETED, s"""{"id":$id,"login":"alice"}"""))
    assertEquals(notFound, rpc(JOB_FULL_READ, s"""{"id":$id}"""))
    // Once the job is deleted, no execution is listed for it either.
    assertEquals(Seq(), executions(id))
  }

  @Test def listsOfAUsersJobs(): Unit = {
    val importJob = newJob("alice", "importQesout")
    val exportJob = newJob("alice", "exportX")
    newJob("bob", "exportX")
    val first = start(exportJob)
    val last = start(exportJob)

    assertEquals(Set(importJob, exportJob), rpc(JOB_ALL_READ, """{"login":"alice"}""").as[Seq[Job]].map(_.id).toSet)
    assertEquals(Seq(exportJob), rpc(JOB_ALL_BY_TYPE_READ, """{"jobType":"exportX","login":"alice"}""").as[Seq[Job]].map(_.id))

    val table = rpc(JOB_TABLE_READ, """{"login":"alice","jobType":"exportX"}""")
    // With jobType exportX, the table holds one job with its two executions.
    assertEquals(Seq(JsNumber(2)), table \\ "nbExecutions")
    assertEquals(last, (table(0) \ "lastExecution" \ "id").as[Long])
    // Without jobType, it holds both of alice's jobs and not bob's.
    assertEquals(2, (rpc(JOB_TABLE_READ, """{"login":"alice"}""") \\ "nbExecutions").size)

    val full = rpc(JOB_FULL_READ, s"""{"id":$exportJob}""")
    assertEquals(Set(first, last), (full \ "executions").as[Seq[JobExecution]].map(_.id).toSet)
    val allFull = rpc(JOB_ALL_FULL_READ, """{"login":"alice"}""") \\ "executions"
    // The import job has no execution and the export job has two.
    assertEquals(Set(0, 2), allFull.map(_.as[JsArray].value.size).toSet)
  }

  @Test def executeStartsAnExecutionAndSendsItsParameters(): Unit = {
    val id = newJob("alice", "exportX")
    val worker = listen("exportX")
    val execution = rpc(JOB_EXECUTE_RPC, s"""{"id":$id,"login":"alice"}""").as[Long]
    // The worker bound to exportX gets the job's type, parameters and login, with the new
    // execution id.
    assertEquals(JobParameters(id, "exportX", "alice", "{}", Some(execution)), next(worker).as[JobParameters])
    assertEquals(notFound, rpc(JOB_EXECUTE_RPC, s"""{"id":$id,"login":"bob"}"""))

    val manual = listen("manual")
    val parameters = JobParameters(id, "manual", "carol", """{"p":1}""", None)
    // Manual parameters are sent as given, with their own type and login, but the execution is
    // still stored under the job id.
    val second = rpc(JOB_EXECUTE_MANUALLY, Json.toJson(parameters).toString).as[Long]
    assertEquals(parameters.copy(jobExecutionId = Some(second)), next(manual).as[JobParameters])
    assertEquals(Seq(second, execution), executions(id).map(_.id))
  }

  @Test def abortGivesStatus3AndTheDuration(): Unit = {
    val id = newJob("alice", "exportX")
    start(id)
    val execution = executions(id).head
    // The date sent is 90 s earlier and the stored duration is at least 90, so the abort measures
    // the duration from the date in the message.
    val message = Json.toJson(execution.copy(date = execution.date.minusSeconds(90))).toString
    assertEquals(JsNumber(1), rpc(JOB_EXECUTION_ABORT, message))
    assertEquals(Some(3), executions(id).head.statusCode)
    assertTrue(executions(id).head.duration.exists(_ >= 90))
  }

  @Test def qualityJobsByTheirTypeOrTheirOperations(): Unit = {
    val byType = newJob("alice", "importEdiLabo")
    val byOperation = newJob("alice", "other")
    newJob("alice", "other")
    sql(s"INSERT INTO qualitometres_points_operations VALUES (1, 1, ${start(byOperation)})")
    // The importEdiLabo job qualifies by its type and byOperation by an execution in
    // qualitometres_points_operations; the third job has neither.
    assertEquals(Set(byType, byOperation), rpc(JOB_QUALITY_ALL_READ, "{}").as[Seq[Job]].map(_.id).toSet)
  }
}
