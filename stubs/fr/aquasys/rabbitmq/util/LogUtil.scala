// Stand-in for the maker's logging helper: errors go to stderr.
package fr.aquasys.rabbitmq.util

class LogUtil {
  def error(message: String): Unit = System.err.println(message)
}
