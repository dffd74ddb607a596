/*
 * Checks execution listings, log reads and quality counts end to end through Service, which calls
 * the handlers directly on a database emptied before each test. Executions are started with
 * Service.start and logged by inserting journal rows, so no worker takes part.
 */
import Service._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import model.{JobExecution, JobLog}
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsNumber, Json}

class ExecutionAndLogTest {
  @Before def setUp(): Unit = reset()

  private def ids(message: String) = rpc(JOB_EXECUTION_ALL_READ, message).as[Seq[JobExecution]].map(_.id)

  @Test def runningAndAllExecutions(): Unit = {
    val id = newJob("alice", "exportX")
    val done = start(id)
    val empty = start(id)
    val running = start(id)
    log(done, JobState.SUCCESS)
    // Only done and empty are completed; running stays open, so it alone is listed as running.
    Seq(done, empty).foreach(execution => topic(JOB_EXECUTION_COMPLETE, s"""{"jobExecutionId":$execution}"""))

    val job = rpc(JOB_READ, s"""{"id":$id,"login":"alice"}""").toString
    assertEquals(Seq(running), rpc(JOB_EXECUTION_RUNNING_READ, job).as[Seq[JobExecution]].map(_.id))
    assertEquals(Seq(running, empty, done), ids(s"""{"jobId":$id}"""))
    // Executions come newest first, so limit 1 keeps the last one started.
    assertEquals(Seq(running), ids(s"""{"jobId":$id,"limit":1}"""))
    // excludeEmpty keeps done, the only execution with a log row.
    assertEquals(Seq(done), ids(s"""{"jobId":$id,"excludeEmpty":true}"""))
    // Without jobId the message fails jobRead.
    assertEquals(Json.obj("error" -> 400), rpc(JOB_EXECUTION_ALL_READ, """{"limit":1}"""))
  }

  @Test def logsOfAnExecutionAndLogsFound(): Unit = {
    val id = newJob("alice", "exportX")
    val first = start(id)
    val second = start(id)
    val other = start(newJob("alice", "exportX"))
    log(first, JobState.SUCCESS, "station 1 sent")
    log(first, JobState.WARNING, "station 2 late")
    log(second, JobState.ERROR, "no file")
    log(other, JobState.SUCCESS, "station 3 sent")

    val logs = rpc(JOB_LOG_ALL_READ, s"""{"jobExecutionId":$first}""").as[Seq[JobLog]]
    // Logs come in insertion order, and the logs of other executions are left out.
    assertEquals(Seq(JobState.SUCCESS -> "station 1 sent", JobState.WARNING -> "station 2 late"), logs.map(l => l.status -> l.value))
    val found = rpc(JOB_LOG_FIND, s"""{"jobId":$id,"value":"station"}""").as[Seq[JobLog]]
    // The error log lacks the text, and the third station log belongs to another job.
    assertEquals(Seq("station 1 sent", "station 2 late"), found.map(_.value))
  }

  @Test def qualityExecutionsWithTheirCounts(): Unit = {
    val id = rpc(JOB_CREATED, """{"name":"Quality","login":"a","parameters":"{}","jobType":"importQesout"}""").as[Long]
    val execution = start(id)
    start(id)
    // Moving the second execution to 2020 puts it before the start date asked for below.
    sql(s"UPDATE jobs_execution SET execution_timestamp = '2020-01-01' WHERE id <> $execution")
    Seq(JobState.ERROR, JobState.ERROR, JobState.WARNING).foreach(log(execution, _))
    sql(s"""
      INSERT INTO qualitometres VALUES (10, 'BSS001'), (11, 'BSS002'), (12, 'BSS003');
      INSERT INTO qualitometres_points_operations VALUES (10, 100, $execution), (10, 101, $execution),
        (11, 102, $execution), (12, 103, $execution);
      INSERT INTO prelevements VALUES (1000, 10, 100), (1001, 11, 102);
      DROP TABLE IF EXISTS analyses_BSS001, analyses_BSS002;
      CREATE TABLE analyses_BSS001 (numanalyse int, numprelevement int, codeparametre text);
      CREATE TABLE analyses_BSS002 (numanalyse int, numprelevement int, codeparametre text);
      INSERT INTO analyses_BSS001 VALUES (1, 1000, '1340'), (2, 1000, '1301');
      INSERT INTO analyses_BSS002 VALUES (3, 1001, '1340');""")

    val outputs = rpc(JOB_EXECUTION_QUALITY_ALL_READ, """{"name":"Quality","startDate":1577923200000,"endDate":"2100-01-01T00:00:00Z"}""")
    assertEquals(Seq(JsNumber(execution)), outputs \\ "id")
    // Traced from the rows above: two ERROR logs and one WARNING, stations 10, 11 and 12, four
    // operation rows, three rows across the two analyses tables, and the two codes 1340 and 1301.
    assertEquals(Seq(2, 1, 3, 4, 3, 2), Seq("nbErrors", "nbWarnings", "nbStations", "nbOperations", "nbAnalysis", "nbParameters")
      .map(count => (outputs(0) \ count).as[Int]))
    // Without dates, both executions of the named job are returned.
    assertEquals(2, (rpc(JOB_EXECUTION_QUALITY_ALL_READ, """{"name":"Quality"}""") \\ "id").size)
  }
}
