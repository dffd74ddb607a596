/*
 * Builds JSON reply strings from QuesoutJournalDao data for two requests: an export history
 * between two dates, and a per-station export overview. Each public method validates the incoming
 * message, queries the DAO and serialises the result, or logs the validation errors and returns
 * {"error":400}. The overview maps each row to display dates plus a traffic-light color for its
 * export, acknowledgement and last execution dates. It then narrows the rows through a chain of
 * optional filters.
 */
package controllers.qesout

import fr.aquasys.daeau.export.qesout._
import org.joda.time.DateTime
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}

import play.api.libs.json.{JsPath, _}
import play.api.libs.functional.syntax._
import fr.aquasys.utils.StringUtil.normalizeString
import fr.aquasys.utils.DateUtil

@Singleton
class JobQesoutController @Inject() (implicit logUtil: LogUtil, quesoutJournalDao: QuesoutJournalDao) {

  /**
   * Reads both "startDate" and "endDate" as DateTime; validation fails if either is missing or
   * unparsable.
   */
  val datesRead: Reads[(DateTime, DateTime)] = (
    (JsPath \ "startDate").read[DateTime] and
      (JsPath \ "endDate").read[DateTime]
    ).tupled

  /**
    * Get the Qesout history between a start date and an end date
    */
  def getQesoutHistory(message: JsValue): String = {
    // Entries are ordered by their cancel date, falling back to the integration date and then the
    // send date.
    message.validate(datesRead).fold(
      valid = { case (startDate, endDate) => Json.toJson(quesoutJournalDao.getHistory(startDate, endDate)
        .sortBy(h => h.cancelDate.getOrElse(h.integrationDate.getOrElse(h.sendDate.get)).getMillis)
      ).toString()},
      invalid = {
        error =>
          logUtil.error("Error validate Json to get startDate and endDate :\n" + JsError.toJson(error).toString())
          // Validation failures yield an error object serialised as a string instead of throwing,
          // so callers always get JSON text back.
          Json.obj("error" -> 400).toString()
      }
    )
  }

  /**
   * Gathers only the colors that were computed; a date that was absent contributes nothing.
   */
  private def colors(e: ExportOverview) = Seq(e.exportColor,e.ackColor,e.lastExecColor).flatten

  /**
    * Calculate the color of a date (red if older than the error delay, orange if older than the warning delay, else green)
    */
  private def calculateColor(input: ExportOverviewInput, date: Option[DateTime]) =
    date.map(x => {
        // With input date Jan 10, nbDaysError 5 and nbDaysWarning 2, a date of Jan 3 gives red,
        // Jan 6 gives orange and Jan 9 gives green. A date exactly on a threshold is not
        // considered older.
        if (input.date.minusDays(input.nbDaysError).getMillis > x.getMillis) "red"
        else if (input.date.minusDays(input.nbDaysWarning).getMillis > x.getMillis) "orange"
        else "green"
      }
    )

  /**
    * Get the export status of each station, filtered by the input, with the count of each color (red, orange, green)
    */
  def getExportOverview(message: JsValue): String = {
    message.validate[ExportOverviewInput].fold(
      valid = (input: ExportOverviewInput) => {
        // Rows come from a two-year window ending at the input date, restricted by station filter
        // and network.
        val lines = quesoutJournalDao.getExportOverview(
          input.date.minusYears(2),
          input.date,
          input.stationsFilter,
          input.network
        ).map {
          exp =>
            ExportOverview(
              stationId = exp.stationId,
              code = exp.code,
              name = exp.name,
              city = exp.city,
              num = exp.num,
              startDate = exp.startDate.map(DateUtil.getDate),
              endDate = exp.endDate.map(DateUtil.getDate),
              exportDate = exp.exportDate.map(DateUtil.getDateWithHour),
              exportStatus = exp.exportStatus,
              exportColor = calculateColor(input, exp.exportDate),
              exportExecId = exp.exportExecId,

              ackDate = exp.ackDate.map(DateUtil.getDateWithHour),
              ackStatus = exp.ackStatus,
              ackColor = calculateColor(input, exp.ackDate),
              ackExecId = exp.ackExecId,

              lastExecDate = exp.lastExecDate.map(DateUtil.getDateWithHour),
              lastExecStatus = exp.lastExecStatus,
              lastExecColor = calculateColor(input, exp.lastExecDate),
              lastExecId = exp.lastExecId,

              exportInProgress = (exp.exportDate, exp.ackDate) match {
                // True when the latest export is newer than the latest acknowledgement; None if
                // either date is absent.
                case (Some(export), Some(ack)) => Some(export.getMillis > ack.getMillis)
                case _ => None
              }
            )
        }

        // Each status filter is skipped when its criterion is empty and otherwise keeps only exact
        // matches.
        val filteredExportStatus =
          if(input.exportStatus.isEmpty) lines
          else lines.filter(_.exportStatus == input.exportStatus)

        val filteredAckStatus =
          if(input.ackStatus.isEmpty) filteredExportStatus
          else filteredExportStatus.filter(_.ackStatus == input.ackStatus)

        val filteredLastExecStatus =
          if(input.lastExecStatus.isEmpty) filteredAckStatus
          else filteredAckStatus.filter(_.lastExecStatus == input.lastExecStatus)

        val filteredSearchValue =
          // Both an absent value and an empty string disable the text search.
          if(input.searchValue.getOrElse("") == "") filteredLastExecStatus
          else {
            val normSearch = normalizeString(input.searchValue.get)
            // Both sides are normalised before the substring test on the row's hash().
            filteredLastExecStatus.filter(si => normalizeString(si.hash()).contains(normSearch))
          }

        val filteredColor =
          // A row takes its worst color. Any value other than "red" or "orange" selects rows whose
          // colors are all green, and rows with no color match none of the choices.
          if (input.color.isEmpty || input.color.contains("all")) filteredSearchValue
          else input.color.get match {
            case "red" => filteredSearchValue.filter(colors(_).contains("red"))
            case "orange" => filteredSearchValue.filter(e => colors(e).contains("orange") && !colors(e).contains("red"))
            case _ =>
              filteredSearchValue.filter(e => colors(e).contains("green") && !colors(e).contains("orange")
                && !colors(e).contains("red"))
          }

        // Counts use the rows before the color filter, so all three totals stay visible while
        // "lines" holds only the chosen color.
        Json.obj(
          "red"-> filteredSearchValue.count(colors(_).contains("red")),
          "orange"-> filteredSearchValue.count(e => colors(e).contains("orange") && !colors(e).contains("red")),
          "green"-> filteredSearchValue.count(e => colors(e).contains("green")
            && !colors(e).contains("orange") && !colors(e).contains("red")),
          "lines" -> Json.toJson(filteredColor)
        ).toString()},
      invalid = input => {
        logUtil.error("Error validate Json to get qesout oveview input :\n" + JsError.toJson(input).toString())
        Json.obj("error" -> 400).toString()
      }
    )
  }

}
