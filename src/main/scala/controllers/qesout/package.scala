/*
 * Makes model's date format implicit in controllers.qesout, so JSON there uses it.
 */
package controllers

import org.joda.time.DateTime
import play.api.libs.json.Format

package object qesout {
  implicit val dateTimeFormat: Format[DateTime] = model.dateTimeFormat
}
