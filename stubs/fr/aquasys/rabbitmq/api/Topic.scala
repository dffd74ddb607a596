// Stand-in for the maker's RabbitMQ library: a service that consumes a topic exchange.
package fr.aquasys.rabbitmq.api

import play.api.libs.json.JsValue

trait Topic {
  /** The topic exchange, and the handler of each (routing key, message). */
  def initTopic(): (String, (String, JsValue) => Unit)
}
