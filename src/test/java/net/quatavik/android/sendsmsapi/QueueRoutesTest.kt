/*
 * Calls the api/v1 queue routes through ServerTest helpers and checks answers and stored rows. get
 * returns a pair of status and body text, and json parses the body. service is the running
 * HttpService, whose DAO and fields are read and set directly. Tests that inspect row states first
 * set service.enabled to false, so queued rows are not picked up while being checked.
 */
package net.quatavik.android.sendsmsapi

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueRoutesTest : ServerTest() {
    private val dao get() = service.db.SmsOutDao()
    private fun status(id: Long) = io { dao.getFromId(id)!!.status }

    @Test
    fun sendsmsQueuesARowThatTheLoopSends() {
        // %20 decodes to a space, and priority and extid go through to the stored row.
        val row = json("/api/v1/sendsms?number=0611111111&msg=Hi%20there&priority=1&extid=A1").asJsonObject
        assertEquals("WAITING", row["status"].asString)
        assertEquals("A1", row["extId"].asString)
        assertTrue(service.lastSendSmsApiTime > 0)
        // Waits for the running service to move the row to SENT.
        phone.until { status(row["id"].asLong) == "SENT" }
    }

    @Test
    fun sendsmsAnswers400ForMissingOrMalformedParametersAndRejectsInvalidNumbers() {
        assertEquals(400 to "missing parameter: number", get("/api/v1/sendsms?msg=x"))
        assertEquals(400 to "bad parameter: dtelim", get("/api/v1/sendsms?number=06&msg=x&dtelim=tomorrow"))
        // Slot 2 is outside 0..1.
        assertEquals(400 to "bad parameter: gsmid", get("/api/v1/sendsms?number=06&msg=x&gsmid=2"))
        // Params.regexValid and service.lstregex are set together, as handleSetPrm does.
        Params.regexValid = "^06.*"
        service.lstregex = listOf(Regex("^06.*"))
        assertEquals("REJECTED", json("/api/v1/sendsms?number=0711111111&msg=x").asJsonObject["status"].asString)
    }

    @Test
    fun requestsWithoutTheRightCredentialsGet401() {
        // auth null sends no credentials, and "wrong" sends bad ones.
        assertEquals(401, get("/api/v1/status", auth = null).first)
        assertEquals(401, get("/api/v1/status", auth = "wrong").first)
    }

    @Test
    fun getsmsstatusFindsByIdOrExtidAndReportsUnknownAndDuplicates() {
        val id = io { dao.insertItem(SmsOut(number = "06", msg = "m", dteCre = Date(), extId = "E1", status = "SENT")) }
        assertEquals("SENT", json("/api/v1/getsmsstatus?id=$id").asJsonObject["status"].asString)
        assertEquals(id, json("/api/v1/getsmsstatus?extid=E1").asJsonObject["id"].asLong)
        // 999 has no row and gives 404. With neither id nor extid, required("extid") answers 400.
        // A second row with extid E1 makes the extid ambiguous and gives 409.
        assertEquals(404, get("/api/v1/getsmsstatus?id=999").first)
        assertEquals(400, get("/api/v1/getsmsstatus").first)
        io { dao.insertItem(SmsOut(number = "06", msg = "m", dteCre = Date(), extId = "E1", status = "SENT")) }
        assertEquals(409, get("/api/v1/getsmsstatus?extid=E1").first)
    }

    @Test
    fun senddummyQueuesADummyRowOnTheGivenSim() {
        val row = json("/api/v1/senddummy?gsmid=1").asJsonObject
        // gsmId is read with asString, so the JSON number 1 compares as "1".
        assertEquals(listOf("DUMMY", "1"), listOf(row["number"].asString, row["gsmId"].asString))
    }

    @Test
    fun retryfailedRequeuesByIdsOrRangeAndMovesToAnotherSim() {
        service.enabled = false
        val ids = (1..3).map { io { dao.insertItem(SmsOut(number = "06", msg = "m", dteCre = Date(), status = "ERR: Radio off")) } }
        // Only the first two ids are requeued, so the count is 2 and the third keeps its error
        // status. The range call then takes only the third and moves it to slot 1.
        assertEquals("2", get("/api/v1/retryfailed?ids=${ids[0]},${ids[1]}").second)
        assertEquals(listOf("WAITING", "WAITING", "ERR: Radio off"), ids.map { status(it) })
        assertEquals("1", get("/api/v1/retryfailed?fromid=${ids[2]}&toid=${ids[2]}&newgsmid=1").second)
        assertEquals(1, io { dao.getFromId(ids[2])!!.gsmId })
        assertEquals(400, get("/api/v1/retryfailed?ids=1,x").first)
    }

    @Test
    fun abortMarksWaitingRowsAbortedAndDropsTheBatch() {
        service.enabled = false
        val id = io { dao.insertItem(SmsOut(number = "06", msg = "m", dteCre = Date(), gsmId = 0)) }
        // The body is the JSON string, quotes included.
        assertEquals("\"OK\"", get("/api/v1/abort?gsmid=0").second)
        assertEquals("ABORTED", status(id))
        assertTrue(service.forcenewselect[0])
    }

    @Test
    fun getsmsoutListsTheRowsOfADateRange() {
        io { dao.insertItem(SmsOut(number = "06", msg = "in range", dteCre = Date(), gsmId = 1)) }
        // A range wide enough to hold now finds the row on slot 1. A one-day range far in the past
        // finds nothing, and dropping dteto answers 400.
        val rows = json("/api/v1/getsmsout?dtefrom=2000-01-01T00:00:00&dteto=2100-01-01T00:00:00&gsmid=1").asJsonArray
        assertEquals("in range", rows.single().asJsonObject["msg"].asString)
        assertEquals(0, json("/api/v1/getsmsout?dtefrom=2000-01-01T00:00:00&dteto=2000-01-02T00:00:00").asJsonArray.size())
        assertEquals(400 to "missing parameter: dteto", get("/api/v1/getsmsout?dtefrom=2000-01-01T00:00:00"))
    }

    @Test
    fun getsmsinListsReceivedSms() {
        phone.receiveSms("0633333333", "incoming")
        phone.until { json("/api/v1/getsmsin?dtefrom=2000-01-01T00:00:00&dteto=2100-01-01T00:00:00").asJsonArray.size() == 1 }
        // receiveSms without a slot stores the row on slot 0.
        val row = json("/api/v1/getsmsin?dtefrom=2000-01-01T00:00:00&dteto=2100-01-01T00:00:00&gsmid=0").asJsonArray.single()
        assertEquals("incoming", row.asJsonObject["msg"].asString)
    }

    @Test
    fun importcsvStoresOneRowPerTabSeparatedLine() {
        service.enabled = false
        // The line without a tab is skipped, and only the first tab splits number from text, so
        // "world\tagain" stays whole. Without gsmid the rows land on slot 0.
        assertEquals(200, get("/api/v1/importcsv", post = "0611111111\thello\n0622222222\tworld\tagain\nno tab here\n").first)
        val rows = smsOutRows()
        assertEquals(listOf("hello", "world\tagain"), rows.map { it.msg })
        assertTrue(rows.all { it.gsmId == 0 && it.status == "WAITING" })
    }

    @Test
    fun validatenumberAnswersWhatTheRegexesSay() {
        // Before the regexes are changed, the number is accepted.
        assertEquals("true", get("/api/v1/validatenumber?number=0611111111").second)
        Params.regexValid = "^\\+33.*"
        service.lstregex = listOf(Regex("^\\+33.*"))
        assertEquals("false", get("/api/v1/validatenumber?number=0611111111").second)
        assertEquals(400, get("/api/v1/validatenumber").first)
    }
}
