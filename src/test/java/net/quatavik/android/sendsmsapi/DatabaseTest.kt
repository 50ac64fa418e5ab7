/*
 * Checks that a row written through each Room DAO can be read back on Robolectric's application.
 * Table DAO calls run inside io, and the log DAO calls run under runBlocking.
 */
package net.quatavik.android.sendsmsapi

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    @Test
    fun storesAndReadsEachTable() {
        freshPhone()
        val db = SmsDatabase.getInstance(RuntimeEnvironment.getApplication())
        io {
            val outId = db.SmsOutDao().insertItem(SmsOut(number = "0611", msg = "hi", dteCre = Date(), gsmId = 1))
            // No status was given at insert, so WAITING comes from the row's default.
            assertEquals("WAITING", db.SmsOutDao().getFromId(outId)!!.status)
            db.SmsInDao().insertItem(SmsIn(number = "0622", msg = "yo", dteCre = Date(1000), gsmId = 0))
            // The two dates, 1000 and 2000 ms, sit exactly on the bounds queried below.
            db.SmsInDao().insertItem(SmsIn(number = "0622", msg = "later", dteCre = Date(2000), gsmId = 0))
            // both bounds inclusive, newest first
            assertEquals(listOf("later", "yo"), db.SmsInDao().getSms(Date(1000), Date(2000)).map { it.msg })
            val ruleId = db.SelfTestSmsDao().insertItem(SelfTestSms(number = "0633", cron = "* * * * *"))
            assertEquals("0633", db.SelfTestSmsDao().getFromId(ruleId)!!.number)
            runBlockingLog(db)
        }
    }

    private fun runBlockingLog(db: SmsDatabase) = kotlinx.coroutines.runBlocking {
        db.LogEntryDao().insert(LogEntry(dteCre = Date(), level = "I", tag = "t", msg = "m"))
        // The search is left at its default, so the one inserted "I" row is the only match.
        assertEquals(1L, db.LogEntryDao().countFiltered(listOf("I")))
    }
}
