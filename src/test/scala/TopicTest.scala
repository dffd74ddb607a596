/*
 * Checks the paths through the broker and the topic handler: an RPC reply sent to a replyTo queue,
 * execute published on the topic, the status that complete stores, and which routing keys are
 * ignored or reported.
 */
import java.nio.charset.StandardCharsets.UTF_8

import Service._
import com.rabbitmq.client.AMQP.BasicProperties
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import model.JobExecution
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.JsNumber

class TopicTest {
  @Before def setUp(): Unit = reset()

  /**
   * limit 1 gives the newest execution.
   */
  private def execution(jobId: Long) = rpc(JOB_EXECUTION_ALL_READ, s"""{"jobId":$jobId,"limit":1}""").as[Seq[JobExecution]].head

  @Test def rpcRequestThroughTheBrokerGetsItsReply(): Unit = {
    val replies = channel.queueDeclare().getQueue
    channel.basicPublish(JOB_EXCHANGE, JOB_CREATED, new BasicProperties.Builder().replyTo(replies).correlationId("1").build(),
      """{"name":"job","login":"alice","parameters":"{}","jobType":"exportX"}""".getBytes(UTF_8))
    // The reply is 1 because reset restarted the job ids.
    assertEquals(JsNumber(1), next(replies))
  }

  @Test def executeOnTheTopicStartsAnExecutionAndSendsItsParameters(): Unit = {
    val id = newJob("alice", "exportX")
    val worker = listen("exportX")
    channel.basicPublish(JOB_TOPIC, JOB_EXECUTE, null, s"""{"id":$id,"login":"alice"}""".getBytes(UTF_8))
    val sent = next(worker).as[JobParameters]
    assertEquals(JobParameters(id, "exportX", "alice", "{}", Some(execution(id).id)), sent)
  }

  @Test def completeStoresTheDurationAndTheStatusOfTheLogs(): Unit = {
    val id = newJob("alice", "exportX")
    import JobState._
    // Each pair gives the states logged and the status that complete must store: for example,
    // ABORTED alone gives 3, no log gives 5, and an unknown state gives 6.
    Seq(Seq(SUCCESS, WARNING, ERROR) -> 0, Seq(SUCCESS, WARNING) -> 2, Seq(NOTHING_TO_DO, SUCCESS) -> 1,
      Seq(ABORTED, NOTHING_TO_DO) -> 4, Seq(ABORTED) -> 3, Seq() -> 5, Seq("other") -> 6).foreach { case (states, status) =>
      val started = start(id)
      states.foreach(log(started, _))
      topic(JOB_EXECUTION_COMPLETE, s"""{"jobId":$id,"jobExecutionId":$started}""")
      // The states serve as the assertion message, naming the failing case.
      assertEquals(states.toString, Some(status), execution(id).statusCode)
      assertTrue(execution(id).duration.isDefined)
    }
  }

  @Test def aFinishedExecutionKeepsItsFinishedStatus(): Unit = {
    val id = newJob("alice", "exportX")
    val completed = start(id)
    log(completed, JobState.ERROR)
    topic(JOB_EXECUTION_COMPLETE, s"""{"jobExecutionId":$completed}""")
    // A second complete leaves the 3 from the first in place.
    topic(JOB_EXECUTION_COMPLETE, s"""{"jobExecutionId":$completed}""")
    assertEquals(Some(3), execution(id).statusCode)
    val stopped = start(id)
    log(stopped, JobState.ERROR)
    // A status already set to 7 must also survive complete.
    sql(s"UPDATE jobs_execution SET codestatut = 7 WHERE id = $stopped")
    topic(JOB_EXECUTION_COMPLETE, s"""{"jobExecutionId":$stopped}""")
    assertEquals(Some(7), execution(id).statusCode)
  }

  @Test def logKeysAreIgnoredAndOtherKeysReported(): Unit = {
    // Log keys are dropped silently, while any other unknown key is reported on stderr.
    assertEquals("", stderr(topic("job.log.info", "{}")))
    assertTrue(stderr(topic("job.unknown", "{}")).contains("Bad routing key : job.unknown"))
  }
}
