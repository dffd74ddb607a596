/*
 * Holds one station's export summary: its identity, date range, and the date, status, colour and
 * execution id of its latest export, acknowledgement and execution, plus an in-progress flag.
 * Every field but stationId is optional, and the companion supplies the JSON format.
 */
package controllers.qesout

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ExportOverview(stationId: Int,
                          code: Option[String],
                          name: Option[String],
                          city: Option[String],
                          num: Option[Int],
                          startDate:Option[String],
                          endDate:Option[String],
                          exportDate:Option[String],
                          exportStatus:Option[Int],
                          exportColor: Option[String],
                          exportExecId:Option[Long],
                          ackDate:Option[String],
                          ackStatus:Option[Int],
                          ackColor: Option[String],
                          ackExecId:Option[Long],
                          lastExecDate:Option[String],
                          lastExecStatus:Option[Int],
                          lastExecColor: Option[String],
                          lastExecId:Option[Long],
                          exportInProgress:Option[Boolean]
                         ){

  def hash(): String = {
    // Joins only the present values of nine identity and date fields with three spaces, skipping
    // None. For example, code Some("A"), name None and city Some("B") start the string as "A   B".
    // Statuses, colours, ids and the in-progress flag are left out, so changing only those keeps
    // the same hash.
    Seq(code, name, city, num, startDate, endDate, exportDate, ackDate, lastExecDate).flatten.mkString("   ")
  }

}

object ExportOverview{
  /**
   * Derives the implicit JSON reader and writer from the case class fields.
   */
  implicit val format: Format[ExportOverview] = Jsonx.formatCaseClass[ExportOverview]
}
