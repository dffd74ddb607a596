// Stand-in for the maker's RabbitMQ library: a service that answers requests.
package fr.aquasys.rabbitmq.api

import play.api.libs.json.JsValue

trait RPC {
  /** The queue, the exchange, and each handler with its routing key and the class of what it reads. */
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])
}
