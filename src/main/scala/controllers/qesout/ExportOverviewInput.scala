/*
 * Holds the settings for an export overview query as a case class whose companion provides an
 * implicit Play JSON format, so it can be read from and written to JSON.
 */
package controllers.qesout

import org.joda.time.DateTime
import ai.x.play.json.Jsonx

/**
 * Only date, nbDaysWarning and nbDaysError are required values; every other field is an Option and
 * may be None.
 */
case class ExportOverviewInput(
                          date: DateTime,
                          searchValue: Option[String],
                          stationsFilter: Option[Seq[Int]],
                          network: Option[Int],
                          contact: Option[Int],
                          color: Option[String],
                          exportStatus: Option[Int],
                          ackStatus: Option[Int],
                          lastExecStatus: Option[Int],
                          nbDaysWarning: Int,
                          nbDaysError: Int
                   )
object ExportOverviewInput {
  /**
   * Implicit in the companion, so Play JSON reads and writes find it without an import; the
   * UseDefaults variant fills missing keys from constructor defaults, and this class declares
   * none.
   */
  implicit val format = Jsonx.formatCaseClassUseDefaults[ExportOverviewInput]
}
