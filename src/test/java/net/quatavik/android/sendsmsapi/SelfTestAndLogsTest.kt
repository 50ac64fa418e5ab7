/*
 * Runs the real service on a Robolectric Phone and checks that self-test rules become queued DUMMY
 * SMS rows and that log lines are saved and old ones purged. Each test builds a fresh phone and
 * seeds the shared SmsDatabase before startService. It then polls with phone.until, because firing
 * rules, sending and purging all happen on the service's own loops. stop() destroys the services
 * after each test, so the next test can start its own server.
 */
package net.quatavik.android.sendsmsapi

import android.telephony.SubscriptionManager
import java.util.Date
import kotlinx.coroutines.runBlocking
import net.quatavik.android.sendsmsapi.host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SelfTestAndLogsTest {
    private lateinit var phone: Phone
    /**
     * The database is fetched again on every use because freshPhone clears the singleton, so a
     * stored reference would point at the previous test's instance.
     */
    private val db get() = SmsDatabase.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun stop() = phone.stopServices()

    private fun insertEightDayOldLogLine() = runBlocking {
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms before now; the purge is expected to remove a row
        // this old.
        val eightDaysAgo = Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        db.LogEntryDao().insert(LogEntry(dteCre = eightDaysAgo, level = "I", tag = "old", msg = "old line"))
    }

    /**
     * Counts level-I rows whose text matches "old line"; zero means the purge has run.
     */
    private fun oldLogLineIsGone() = runBlocking { db.LogEntryDao().countFiltered(listOf("I"), "old line") } == 0L

    @Test
    fun matchingRuleFiresOneStatusRowPerSim() {
        // Two SIMs, so a firing rule should produce one row per SIM.
        phone = freshPhone(secondSim = true)
        io {
            // The only rule expected to fire. Its ping host is loopback, so the message should
            // report ping:OK.
            db.SelfTestSmsDao().insertItem(SelfTestSms(number = "DUMMY", cron = "* * * * *", pingHost = "127.0.0.1"))
            // Disabled, so it must not fire even though its cron matches every minute.
            db.SelfTestSmsDao().insertItem(SelfTestSms(number = "0600000000", cron = "* * * * *", enabled = false))
            // Needs 31 February, which never occurs, so this rule never fires.
            db.SelfTestSmsDao().insertItem(SelfTestSms(number = "0600000001", cron = "0 0 31 2 *"))
        }
        phone.startService()
        phone.until { smsOutRows().size >= 2 }
        // One row for each SIM, with gsmIds 0 and 1.
        assertEquals(listOf(0, 1), smsOutRows().map { it.gsmId }.sorted())
        smsOutRows().forEach {
            assertEquals("DUMMY", it.number)
            assertEquals(1, it.priority)
            // bat:80% comes from the battery level Phone.boot sets; the message joins its fields
            // with " * ".
            assertTrue(it.msg, it.msg.contains("SendSMSApi * bat:80% * up:") && it.msg.contains(" * ping:OK * server:"))
            // The last field, lastSendReq, shows "-" here.
            assertTrue(it.msg.endsWith("lastSendReq:-"))
        }
    }

    @Test
    fun aSimOnlyInSlotOneGetsTheRuleRowAndTheDailyPurge() {
        phone = freshPhone(secondSim = true)
        // Replaces the list from boot with one SIM in slot 1 (id 2), leaving slot 0 empty.
        shadowOf(phone.app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo()))
        insertEightDayOldLogLine()
        io { db.SelfTestSmsDao().insertItem(SelfTestSms(number = "DUMMY", cron = "* * * * *")) }
        phone.startService()
        // Waits until every row is SENT and the purge has also removed the old line.
        phone.until { smsOutRows().isNotEmpty() && smsOutRows().all { it.status == "SENT" } && oldLogLineIsGone() }
        // Rows go only to gsmId 1, the slot of the single active SIM.
        assertEquals(setOf(1), smsOutRows().map { it.gsmId }.toSet())
    }

    @Test
    fun logLinesArePersistedAndOldOnesPurged() {
        phone = freshPhone()
        insertEightDayOldLogLine()
        phone.startService()
        // AppLog.w must end up as a level-W row in the database, which getRecentLogs then finds by
        // its text.
        AppLog.w("LogsTest", "a warning")
        phone.until {
            runBlocking { db.LogEntryDao().getRecentLogs(listOf("W"), "a warning") }.isNotEmpty() &&
                oldLogLineIsGone()
        }
    }
}
