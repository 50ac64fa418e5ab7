/*
 * Tests the outgoing queue end to end. Rows are inserted directly through SmsOutDao, the service
 * is started, and the test waits until each row has left the in-flight statuses. Radio is the stub
 * radio: its resultCode sets every send's outcome, and its sent list records one (number, parts)
 * pair for each real send. Params changes made here are process-wide; freshPhone resets them
 * before each test.
 */
package net.quatavik.android.sendsmsapi

import android.telephony.SmsManager
import java.util.Date
import net.quatavik.android.sendsmsapi.host.Phone
import net.quatavik.android.sendsmsapi.host.Radio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SendQueueTest {
    private lateinit var phone: Phone
    private val dao get() = SmsDatabase.getInstance(RuntimeEnvironment.getApplication()).SmsOutDao()

    @After
    fun stop() = phone.stopServices()

    /**
     * Returns the new row's id, which the other helpers use to read the row back.
     */
    private fun queue(row: SmsOut) = io { dao.insertItem(row) }
    private fun status(id: Long) = io { dao.getFromId(id)!!.status }
    /**
     * Any status other than the three in-flight ones counts as final, including EXPIRED and every
     * "ERR: ..." text.
     */
    private fun waitFinal(vararg ids: Long) = phone.until { ids.all { status(it) !in setOf("WAITING", "SENDING", "WAITINGSTATUS") } }

    @Test
    fun queuedRowIsSentDummyIsSentAndExpiredRowExpires() {
        phone = freshPhone()
        val real = queue(SmsOut(number = "0611111111", msg = "Hello", dteCre = Date()))
        val dummy = queue(SmsOut(number = "DUMMY", msg = "DUMMY", dteCre = Date()))
        // The limit date is the epoch, already past, so the row must expire instead of being sent.
        val expired = queue(SmsOut(number = "0622222222", msg = "late", dteCre = Date(), dteLim = Date(0)))
        val service = phone.startService()
        waitFinal(real, dummy, expired)
        assertEquals(listOf("SENT", "SENT", "EXPIRED"), listOf(status(real), status(dummy), status(expired)))
        // Only the real number reaches the radio; the DUMMY row is marked SENT without a radio
        // send.
        assertEquals(listOf("0611111111" to listOf("Hello")), Radio.sent)
        // The counter for SIM 0 still counts both the real and the DUMMY send: 2.
        assertEquals(2L, service.nbSmsSent.get(0))
    }

    @Test
    fun lowerPriorityValueIsSentFirstThenIdOrder() {
        phone = freshPhone()
        // Priorities (2, ...01), (1, ...02), (1, ...03) are inserted in that order, so the ids
        // rise in the same order.
        val ids = listOf(2 to "0600000001", 1 to "0600000002", 1 to "0600000003").map { (priority, number) ->
            queue(SmsOut(number = number, msg = "m", dteCre = Date(), priority = priority))
        }
        phone.startService()
        waitFinal(*ids.toLongArray())
        // Priority 1 goes before 2, and the tie between ...02 and ...03 is settled by the lower
        // id.
        assertEquals(listOf("0600000002", "0600000003", "0600000001"), Radio.sent.map { it.first })
    }

    @Test
    fun multipartMessageIsSentOnceEveryPartReported() {
        phone = freshPhone()
        // At 153 characters per concatenated part, 400 characters need three parts (306 < 400 ≤
        // 459).
        val id = queue(SmsOut(number = "0611111111", msg = "x".repeat(400), dteCre = Date()))
        phone.startService()
        waitFinal(id)
        // The row becomes SENT only after all three part results are in.
        assertEquals("SENT", status(id))
        assertEquals(3, Radio.sent.single().second.size)
    }

    @Test
    fun radioErrorIsRecordedAndConsecutiveErrorsMakeTheSimStuck() {
        phone = freshPhone()
        // Every send now fails with a generic radio error.
        Radio.resultCode = SmsManager.RESULT_ERROR_GENERIC_FAILURE
        val failed = queue(SmsOut(number = "0611111111", msg = "a", dteCre = Date()))
        val service = phone.startService()
        waitFinal(failed)
        // The failure is stored as the row's status text.
        assertEquals("ERR: Generic failure", status(failed))
        assertEquals(1, service.consecutiveErrors.get(0))
        // Forces the counter up to the threshold, so /healthz must report the SIM as stuck with
        // 503.
        service.consecutiveErrors.set(0, Params.CONSECUTIVE_ERROR_THRESHOLD)
        assertEquals(503, get("/healthz", auth = null).first)
        Radio.resultCode = android.app.Activity.RESULT_OK
        waitFinal(queue(SmsOut(number = "0611111111", msg = "b", dteCre = Date())))
        // One successful send resets the counter to 0, and health returns to 200.
        assertEquals(0, service.consecutiveErrors.get(0))
        assertEquals(200, get("/healthz", auth = null).first)
    }

    @Test
    fun freeLimitStopsTheLoopAfter100Sends() {
        phone = freshPhone()
        val service = phone.startService()
        // Pretends SIM 0 has already used the whole free allowance, so the loop stops before
        // taking the new row.
        service.nbSmsSent.set(0, Params.FREELIMIT)
        val id = queue(SmsOut(number = "DUMMY", msg = "DUMMY", dteCre = Date()))
        phone.until { ShadowLog.getLogsForTag("HttpService").any { it.msg.startsWith("Free limit reached") } }
        // Waits three selection periods to show the row is still not picked up later.
        Thread.sleep(3 * Params.DELAYBETWEENSELECT)
        assertEquals("WAITING", status(id))
    }

    @Test
    fun failedRowsAreRequeuedAfterTheRetryDelay() {
        phone = freshPhone()
        // With a one-minute delay, a failed row last changed two minutes ago is due for retry; one
        // changed just now is not.
        Params.retryDelayMinutes = 1
        val failed = queue(SmsOut(number = "0611111111", msg = "again", dteCre = Date(), status = "ERR: Radio off",
            dteMod = Date(System.currentTimeMillis() - 2 * 60_000)))
        val recent = queue(SmsOut(number = "0622222222", msg = "not yet", dteCre = Date(), status = "ERR: Radio off",
            dteMod = Date()))
        phone.startService()
        waitFinal(failed)
        assertEquals("SENT", status(failed))
        // The retry raises retryCount from 0 to 1.
        assertEquals(1, io { dao.getFromId(failed)!!.retryCount })
        // The recent failure is left untouched.
        assertEquals("ERR: Radio off", status(recent))
    }

    @Test
    fun stoppedSendingHoldsTheQueue() {
        phone = freshPhone()
        val service = phone.startService()
        // Sending is held, so rows stay WAITING while the service is still running.
        service.enabled = false
        val id = queue(SmsOut(number = "0611111111", msg = "held", dteCre = Date()))
        // Two selection periods pass with the row still unsent.
        Thread.sleep(2 * Params.DELAYBETWEENSELECT)
        assertEquals("WAITING", status(id))
        // Re-enabling sends the held row without needing a restart.
        service.enabled = true
        waitFinal(id)
        assertTrue(Radio.sent.isNotEmpty())
    }
}
