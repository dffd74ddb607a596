/*
 * Checks the Qesout history and export overview answers on rows inserted straight into
 * qesout_stations and qesout_journal.
 */
import Service._
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsNumber, JsValue, Json}

class JobQesoutControllerTest {
  @Before def setUp(): Unit = reset()

  @Test def historyOfThePeriodInOrder(): Unit = {
    sql("""
      INSERT INTO qesout_stations (id, code) VALUES (1, 'BSS001');
      INSERT INTO qesout_journal (station_id, send_date, integration_date, cancel_date) VALUES
        (1, '2026-01-10', NULL, '2026-01-20'), (1, '2026-01-05', '2026-01-12', NULL), (1, '2026-01-15', NULL, NULL),
        (1, '2025-01-15', NULL, NULL);""")
    // startDate is an ISO string and endDate epoch milliseconds; the 2025 row falls outside, and
    // the other three come back in the order 2, 3, 1.
    val history = rpc(JOB_QESOUT_HISTORY_READ, """{"startDate":"2026-01-01T00:00:00Z","endDate":1769904000000}""")
    assertEquals(Seq(2, 3, 1).map(JsNumber(_)), history \\ "id")
    // Without endDate the request fails validation.
    assertEquals(Json.obj("error" -> 400), rpc(JOB_QESOUT_HISTORY_READ, """{"startDate":0}"""))
  }

  private def overview(filters: String): (Seq[Int], Seq[JsValue]) = {
    // Uses 10 January 2026 with thresholds of 2 and 5 days, appends the filters given, and returns
    // the red, orange and green counts with the listed station ids.
    val answer = rpc(JOB_EXPORT_OVERVIEW, s"""{"date":"2026-01-10T00:00:00Z","nbDaysWarning":2,"nbDaysError":5$filters}""")
    (Seq("red", "orange", "green").map(colour => (answer \ colour).as[Int]), answer \\ "stationId")
  }

  @Test def overviewColoursCountsAndFilters(): Unit = {
    sql("""
      INSERT INTO qesout_stations VALUES (1, 'BSS001', 'Fontaine Élan', 'Lyon', 11, 1), (2, 'BSS002', 'Puits', 'Nantes', 12, 1),
        (3, 'BSS003', 'Source', 'Nîmes', 13, 1), (4, 'BSS004', 'Forage', 'Albi', 14, 2), (5, 'BSS005', 'Lac', 'Pau', 15, 2);
      INSERT INTO qesout_journal (station_id, start_date, end_date, send_date, send_status, integration_date, integration_status)
      VALUES (1, '2025-01-01', '2025-06-30', '2026-01-05', 1, '2026-01-08', 1), (2, NULL, NULL, '2026-01-04', 2, '2026-01-09', 1),
        (3, NULL, NULL, '2026-01-09 12:00', 1, NULL, NULL), (4, NULL, NULL, '2026-01-07 23:00', 1, NULL, NULL);""")
    val (counts, stations) = overview("")
    // Station 5 has no journal row, so it is listed but counted in no colour: the counts sum to 4
    // for 5 stations.
    assertEquals(Seq(1, 2, 1), counts)
    assertEquals((1 to 5).map(JsNumber(_)), stations)
    val first = rpc(JOB_EXPORT_OVERVIEW, """{"date":"2026-01-10T00:00:00Z","nbDaysWarning":2,"nbDaysError":5}""") \ "lines" \ 0
    assertEquals(Seq("01/01/2025", "05/01/2026 00:00:00", "orange", "green"),
      Seq("startDate", "exportDate", "exportColor", "ackColor").map(field => (first \ field).as[String]))
    assertEquals(Some(false), (first \ "exportInProgress").asOpt[Boolean])

    // A colour filter narrows the lines but leaves the counts unchanged.
    assertEquals((Seq(1, 2, 1), Seq(1, 4).map(JsNumber(_))), overview(""","color":"orange""""))
    assertEquals((Seq(1, 2, 1), Seq(JsNumber(3))), overview(""","color":"green""""))
    // ELAN matches Élan whatever the case and accent, and here the counts follow the filtered
    // lines.
    assertEquals((Seq(0, 1, 0), Seq(JsNumber(1))), overview(""","searchValue":"ELAN""""))
    assertEquals(Seq(JsNumber(2)), overview(""","exportStatus":2""")._2)
    assertEquals(Seq(JsNumber(4)), overview(""","stationsFilter":[2,3,4],"network":2""")._2)
    // stationsFilter and network combine: network 2 keeps station 4, and network 1 keeps stations
    // 2 and 3.
    assertEquals(Seq(2, 3).map(JsNumber(_)), overview(""","stationsFilter":[2,3,4],"network":1""")._2)
  }
}
