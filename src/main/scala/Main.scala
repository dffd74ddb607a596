import controllers.JobServiceController
import fr.aquasys.rabbitmq.api.RabbitMQ
import play.api.Play
import play.api.inject.guice.GuiceApplicationBuilder

/** Starts the application from conf/application.conf and serves JobServiceController on RabbitMQ until stopped. */
object Main extends App {
  val application = new GuiceApplicationBuilder().build()
  Play.start(application)
  application.injector.instanceOf[RabbitMQ].serve(application.injector.instanceOf[JobServiceController])
}
