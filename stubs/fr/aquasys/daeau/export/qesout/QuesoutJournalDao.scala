// Stand-in for the maker's journal of Qesout station exports: reads its own tables (stubs/schema.sql)
// and jobs_execution through play.api.db.Database.
package fr.aquasys.daeau.export.qesout

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JodaWrites, Json, Writes}

case class QesoutHistory(id: Long,
                         stationId: Int,
                         jobExecutionId: Option[Long],
                         startDate: Option[DateTime],
                         endDate: Option[DateTime],
                         sendDate: Option[DateTime],
                         sendStatus: Option[Int],
                         integrationDate: Option[DateTime],
                         integrationStatus: Option[Int],
                         cancelDate: Option[DateTime])

object QesoutHistory {
  private implicit val dateWrites: Writes[DateTime] = JodaWrites.JodaDateTimeNumberWrites
  implicit val writes: Writes[QesoutHistory] = Json.writes[QesoutHistory]

  val parser: RowParser[QesoutHistory] = Macro.parser[QesoutHistory]("id", "station_id", "job_execution_id",
    "start_date", "end_date", "send_date", "send_status", "integration_date", "integration_status", "cancel_date")
}

case class QesoutExportOverview(stationId: Int,
                                code: Option[String],
                                name: Option[String],
                                city: Option[String],
                                num: Option[Int],
                                startDate: Option[DateTime],
                                endDate: Option[DateTime],
                                exportDate: Option[DateTime],
                                exportStatus: Option[Int],
                                exportExecId: Option[Long],
                                ackDate: Option[DateTime],
                                ackStatus: Option[Int],
                                ackExecId: Option[Long],
                                lastExecDate: Option[DateTime],
                                lastExecStatus: Option[Int],
                                lastExecId: Option[Long])

object QesoutExportOverview {
  val parser: RowParser[QesoutExportOverview] = Macro.parser[QesoutExportOverview]("id", "code", "name", "city",
    "num", "start_date", "end_date", "send_date", "send_status", "export_exec_id", "integration_date",
    "integration_status", "ack_exec_id", "execution_timestamp", "codestatut", "last_exec_id")
}

class QuesoutJournalDao @Inject()(database: Database) {

  /** The journal rows sent between start and end. */
  def getHistory(start: DateTime, end: DateTime): Seq[QesoutHistory] = database.withConnection { implicit c =>
    SQL"SELECT * FROM qesout_journal WHERE send_date BETWEEN ${start.toDate} AND ${end.toDate}"
      .as(QesoutHistory.parser.*)
  }

  /**
   * A row per station (all, or those in the filter and the network) with its last export and its last
   * acknowledgement between start and end, and the last job execution that touched it.
   */
  def getExportOverview(start: DateTime, end: DateTime, stationsFilter: Option[Seq[Int]],
                        network: Option[Int]): Seq[QesoutExportOverview] = database.withConnection { implicit c =>
    val filters = stationsFilter.map(ids => ("s.id IN ({stations})", NamedParameter("stations", ids))).toSeq ++
      network.map(n => ("s.network = {network}", NamedParameter("network", n)))
    SQL(s"""
      SELECT s.id, s.code, s.name, s.city, s.num, x.start_date, x.end_date, x.send_date, x.send_status,
             x.job_execution_id export_exec_id, a.integration_date, a.integration_status,
             a.job_execution_id ack_exec_id, e.execution_timestamp, e.codestatut, e.id last_exec_id
      FROM qesout_stations s
      LEFT JOIN LATERAL (SELECT * FROM qesout_journal j WHERE j.station_id = s.id
          AND j.send_date BETWEEN {start} AND {end} ORDER BY j.send_date DESC LIMIT 1) x ON true
      LEFT JOIN LATERAL (SELECT * FROM qesout_journal j WHERE j.station_id = s.id
          AND j.integration_date BETWEEN {start} AND {end} ORDER BY j.integration_date DESC LIMIT 1) a ON true
      LEFT JOIN LATERAL (SELECT ex.* FROM jobs_execution ex JOIN qesout_journal j ON j.job_execution_id = ex.id
          WHERE j.station_id = s.id ORDER BY ex.execution_timestamp DESC LIMIT 1) e ON true
      ${filters.map(_._1).mkString(if (filters.isEmpty) "" else "WHERE ", " AND ", "")}
      ORDER BY s.id""")
      .on(Seq[NamedParameter]("start" -> start.toDate, "end" -> end.toDate) ++ filters.map(_._2): _*)
      .as(QesoutExportOverview.parser.*)
  }
}
