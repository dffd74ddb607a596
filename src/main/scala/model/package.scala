import org.joda.time.DateTime
import play.api.libs.json.{Format, JodaReads, JodaWrites}

package object model {
  /** Dates are written as epoch milliseconds, and read from milliseconds or ISO strings. */
  implicit val dateTimeFormat: Format[DateTime] =
    Format(JodaReads.DefaultJodaDateTimeReads, JodaWrites.JodaDateTimeNumberWrites)
}
