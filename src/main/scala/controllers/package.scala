import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json._

package object controllers {

  val notFound: JsValue = Json.obj("error" -> 404)

  def found[A: Writes](value: Option[A]): JsValue = value.map(Json.toJson(_)).getOrElse(notFound)

  /** Answers what `answer` makes of the message read by `reads`, or {"error":400} when it can't be read. */
  def handle[A](message: JsValue, reads: Reads[A])(answer: A => JsValue)(implicit logUtil: LogUtil): String =
    message.validate(reads).fold(
      invalid = error => {
        logUtil.error("Error validate Json :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      valid = input => answer(input).toString()
    )
}
