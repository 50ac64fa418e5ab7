/*
 * Calls the service's HTTP API over real loopback connections through the get and json helpers.
 * ServerTest starts a fresh phone and service before each test and stops it afterwards. Requests
 * carry the default admin credentials unless auth says otherwise. The tests cover status values
 * taken from the Phone's stubbed battery, SIM and signal; holding and resuming sending; parameter
 * and password changes saved into the default SharedPreferences; log paging; and adding, editing,
 * running and deleting self-test rules.
 */
package net.quatavik.android.sendsmsapi

import android.app.AlarmManager
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceRoutesTest : ServerTest() {
    /**
     * The same default preferences the service writes its settings to.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(phone.app)

    @Test
    fun healthzAnswersWithoutCredentials() {
        // /healthz needs no credentials and answers with the body OK.
        assertEquals(200 to "OK", get("/healthz", auth = null))
    }

    @Test
    fun statusReportsTheServiceAndEachSim() {
        val body = json("/api/v1/status").asJsonObject
        val status = body["status"].asJsonObject
        assertEquals("1.0", status["ver"].asString)
        // Built from the capacity of 80 and the charging flag set in Phone.boot.
        assertEquals("80% (charging)", status["bat"].asString)
        assertEquals("true", status["wakeLockOn"].asString)
        // The array holds an entry for slot 1 even with one SIM, so the destructuring always finds
        // two elements.
        val (sim0, sim1) = body["sim"].asJsonArray.map { it.asJsonObject }
        // The carrier name comes from the subscription, "ready" from SIM_STATE_READY, and strength
        // 4 from the -60 dBm GSM signal.
        assertEquals(listOf("Stub carrier 1", "ready", "4", "block"),
            listOf(sim0["carrier"].asString, sim0["status"].asString, sim0["strength"].asString, sim0["disp"].asString))
        assertEquals("none", sim1["disp"].asString)
    }

    @Test
    fun stopHoldsSendingAndStartResumesIt() {
        // /stop answers with the new enabled value.
        assertEquals("false", get("/api/v1/stop").second)
        assertFalse(service.enabled)
        assertEquals("true", get("/api/v1/start").second)
        assertTrue(service.enabled)
    }

    @Test
    fun stopserviceDestroysTheServiceAndSetsTheNextAlarm() {
        // With auto-restart on, destroying the service must schedule an alarm.
        Params.autoRestart = true
        assertEquals(200, get("/api/v1/stopservice").first)
        phone.until { phone.services.isEmpty() }
        // Once the server has closed, the connection fails and get returns -1.
        phone.until { get("/healthz", auth = null).first == -1 }
        assertEquals(1, shadowOf(phone.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun setprmSavesAndAppliesTheGivenParameters() {
        // %5E06.* decodes to the regex ^06.*; the response echoes the saved model.
        val model = json("/api/v1/setprm?MinMsWaitAfterSend=50&MaxMsWaitAfterSend=60&RegexValid=%5E06.*&AutoStartOnBoot=true&AutoRestart=true").asJsonObject
        assertEquals(listOf("50", "60", "^06.*", "true", "true"),
            listOf("minMsWaitAfterSend", "maxMsWaitAfterSend", "regex", "autoStartOnBoot", "autoRestart").map { model[it].asString })
        // The value is saved to preferences, not only applied in memory.
        assertEquals(50, prefs.getInt("MinMsWaitAfterSend", 0))
        // The new regex applies at once: 07... is now refused.
        assertEquals("false", get("/api/v1/validatenumber?number=0711111111").second)
        // AutoRestart=true arms exactly one alarm.
        assertEquals(1, shadowOf(phone.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        // One bad value rejects the whole request and names the parameter that failed.
        assertEquals(400 to "bad parameter: RetryDelayMinutes", get("/api/v1/setprm?RetryDelayMinutes=soon&MinMsWaitAfterSend=1"))
        // MinMsWaitAfterSend=1 from the rejected request was not applied, so the earlier 50 stays.
        assertEquals(50, Params.minMsWaitAfterSend)
    }

    @Test
    fun setpwdChangesThePasswordAtOnce() {
        // An empty password is refused.
        assertEquals(400, get("/api/v1/setpwd?pwd=").first)
        assertEquals(200, get("/api/v1/setpwd?pwd=s3cret").first)
        assertEquals("s3cret", prefs.getString("Pwd", null))
        // The old admin password stops working at once, without a restart.
        assertEquals(401, get("/api/v1/status").first)
        assertEquals(200, get("/api/v1/status", auth = "s3cret").first)
    }

    @Test
    fun registerRefusesWithoutTheKey() {
        // A wrong code gets 403, a missing code gets 400, and neither unlocks the full version or
        // saves the name.
        assertEquals(403, get("/api/v1/register?name=ACME&code=00112233").first)
        assertEquals(400, get("/api/v1/register?name=ACME").first)
        assertFalse(service.fullversion)
        assertEquals(null, prefs.getString("RegName", null))
    }

    @Test
    fun logsReturnTheServiceLinesFilteredAndPaged() {
        // Polls until the "Service started" info line written at start reaches the database.
        phone.until { json("/api/v1/logs?levels=I&search=Service%20started").asJsonObject["count"].asLong == 1L }
        val all = json("/api/v1/logs?limit=3").asJsonObject
        val ids = all["logs"].asJsonArray.map { it.asJsonObject["id"].asLong }
        assertEquals(3, ids.size)
        assertEquals(ids.sorted(), ids) // the newest 3, oldest first
        // beforeid returns rows older than the given id; the next one is expected to be exactly
        // one id lower.
        val older = json("/api/v1/logs?limit=1&beforeid=${ids.first()}").asJsonObject["logs"].asJsonArray
        assertEquals(ids.first() - 1, older.single().asJsonObject["id"].asLong)
        assertTrue(json("/api/v1/logs?levels=E").asJsonObject["logs"].asJsonArray.all { it.asJsonObject["level"].asString == "E" })
        // An unknown level letter is rejected with 400.
        assertEquals(400, get("/api/v1/logs?levels=X").first)
    }

    @Test
    fun selftestRulesAreAddedListedEditedRunAndDeleted() {
        // The cron decodes to "0 8 * * 1-5"; the response body is the new rule's id.
        val id = get("/api/v1/addselftestsms?number=DUMMY&cron=0%208%20*%20*%201-5&description=morning").second.toLong()
        // "every day" is not a five-field cron expression.
        assertEquals(400 to "bad parameter: cron", get("/api/v1/addselftestsms?number=DUMMY&cron=every%20day"))
        // The ping host must be a numeric IPv4 address, so a host name is refused.
        assertEquals(400 to "bad parameter: pinghost", get("/api/v1/addselftestsms?number=DUMMY&cron=*%20*%20*%20*%20*&pinghost=host.example"))
        assertEquals("morning", json("/api/v1/getselftestsms").asJsonArray.single().asJsonObject["description"].asString)
        // Only the given fields change; the cron stays as created.
        val edited = json("/api/v1/setselftestsms?id=$id&enabled=false&pinghost=127.0.0.1").asJsonObject
        assertEquals(listOf("false", "127.0.0.1", "0 8 * * 1-5"), listOf("enabled", "pingHost", "cron").map { edited[it].asString })
        assertEquals(404, get("/api/v1/setselftestsms?id=999&enabled=true").first)
        // Running a rule queues its SMS at once, whatever its schedule.
        assertEquals(200, get("/api/v1/runselftestsms?id=$id").first)
        assertEquals("DUMMY", smsOutRows().single().number)
        assertEquals(200, get("/api/v1/delselftestsms?id=$id").first)
        // After deletion the id is unknown, so run answers 404.
        assertEquals(404, get("/api/v1/runselftestsms?id=$id").first)
    }
}
