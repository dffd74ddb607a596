// Stand-in for the maker's RabbitMQ library: serves a Topic and an RPC on a RabbitMQ server through
// com.rabbitmq:amqp-client, and publishes messages.
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8
import javax.inject.{Inject, Singleton}

import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client.{Channel, ConnectionFactory, DefaultConsumer, Envelope}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

import scala.util.Try

@Singleton
class RabbitMQ @Inject()(configuration: Configuration, logUtil: LogUtil) {

  private lazy val connection = {
    val factory = new ConnectionFactory()
    factory.setHost(configuration.get[String]("rabbitmq.host"))
    factory.newConnection()
  }

  private lazy val publishChannel = connection.createChannel()

  def publish(exchange: String, key: String, message: JsValue): Unit = synchronized {
    publishChannel.basicPublish(exchange, key, null, message.toString.getBytes(UTF_8))
  }

  /** Consumes the topic of the service and answers its RPC keys until the program stops. */
  def serve(service: Topic with RPC): Unit = {
    val (topic, onTopic) = service.initTopic()
    val topicChannel = connection.createChannel()
    topicChannel.exchangeDeclare(topic, "topic")
    val topicQueue = topicChannel.queueDeclare().getQueue
    topicChannel.queueBind(topicQueue, topic, "#")
    consume(topicChannel, topicQueue)((key, _, body) => onTopic(key, Json.parse(body)))

    val (queue, exchange, handlers) = service.initRPC()
    val rpcChannel = connection.createChannel()
    rpcChannel.exchangeDeclare(exchange, "direct")
    rpcChannel.queueDeclare(queue, false, false, false, null)
    handlers.foreach(handler => rpcChannel.queueBind(queue, exchange, handler._2))
    val handlerOf = handlers.map(handler => handler._2 -> handler._1).toMap
    consume(rpcChannel, queue) { (key, properties, body) =>
      val answer = Try(handlerOf(key)(Json.parse(body))).recover { case e =>
        logUtil.error(s"Error on $key : $e")
        Json.obj("error" -> 500).toString()
      }.get
      rpcChannel.basicPublish("", properties.getReplyTo,
        new BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), answer.getBytes(UTF_8))
    }
  }

  private def consume(channel: Channel, queue: String)(handle: (String, BasicProperties, Array[Byte]) => Unit): Unit =
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, properties: BasicProperties, body: Array[Byte]): Unit =
        Try(handle(envelope.getRoutingKey, properties, body)).failed
          .foreach(e => logUtil.error(s"Error on ${envelope.getRoutingKey} : $e"))
    })
}
