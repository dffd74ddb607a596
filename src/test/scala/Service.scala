/*
 * Test helpers sharing one application per JVM: rpc and topic call the controller's handlers
 * directly, sql runs statements on its database, and listen and next read what the service
 * publishes on the broker. reset runs before each test and also makes sure the controller is
 * serving.
 */
import java.nio.charset.StandardCharsets.UTF_8

import com.rabbitmq.client.ConnectionFactory
import controllers.JobServiceController
import fr.aquasys.rabbitmq.api.RabbitMQ
import fr.aquasys.rabbitmq.api.constant.JobRouting
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}

/** The program as Main joins it, on the database and broker of conf/application.conf, for the tests. */
object Service {
  private lazy val application = new GuiceApplicationBuilder().build()
  /**
   * Serving starts on first use, so messages sent through the broker, as in TopicTest, get
   * answered.
   */
  lazy val controller: JobServiceController = {
    val service = application.injector.instanceOf[JobServiceController]
    application.injector.instanceOf[RabbitMQ].serve(service)
    service
  }
  lazy val channel = new ConnectionFactory().newConnection().createChannel()

  def rpc(key: String, message: String): JsValue =
    // Finds the handler registered for the key in the list from initRPC and calls it without the
    // broker; an unknown key makes get throw.
    Json.parse(controller.initRPC()._3.find(_._2 == key).get._1(Json.parse(message)))

  def topic(key: String, message: String): Unit = controller.initTopic()._2(key, Json.parse(message))

  def sql(statements: String): Unit =
    application.injector.instanceOf[Database].withConnection(_.createStatement().execute(statements))

  def reset(): Unit = {
    controller
    // RESTART IDENTITY starts ids from 1 again; TopicTest expects its first job id to be 1.
    sql("TRUNCATE jobs, jobs_execution, jobs_journal, jobs_execution_files, qualitometres, prelevements, " +
      "qualitometres_points_operations, qesout_stations, qesout_journal RESTART IDENTITY CASCADE")
  }

  def newJob(login: String, jobType: String): Long = rpc(JobRouting.JOB_CREATED,
    s"""{"name":"job","login":"$login","parameters":"{}","jobType":"$jobType"}""").as[Long]

  def start(jobId: Long): Long = rpc(JobRouting.JOB_EXECUTE_MANUALLY,
    s"""{"jobId":$jobId,"jobType":"none","login":"test","parameters":"{}"}""").as[Long]

  def log(jobExecutionId: Long, state: String, value: String = ""): Unit = sql("INSERT INTO jobs_journal " +
    s"(job_execution_id, date, commentaire, valeur) VALUES ($jobExecutionId, now(), '$state', '$value')")

  /** A new queue that gets what is published on JOB_EXCHANGE with this key. */
  def listen(key: String): String = {
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, JobRouting.JOB_EXCHANGE, key)
    queue
  }

  def next(queue: String): JsValue = {
    // Polls every 50 ms for up to 10 s; if nothing arrives, message is still null and getBody
    // throws.
    val deadline = System.currentTimeMillis() + 10000
    var message = channel.basicGet(queue, true)
    while (message == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
      message = channel.basicGet(queue, true)
    }
    Json.parse(new String(message.getBody, UTF_8))
  }

  /** What the service writes to stderr while `action` runs. */
  def stderr(action: => Unit): String = {
    val buffer = new java.io.ByteArrayOutputStream()
    val previous = System.err
    System.setErr(new java.io.PrintStream(buffer, true))
    // stderr is restored even when action throws.
    try action finally System.setErr(previous)
    buffer.toString("UTF-8")
  }
}
