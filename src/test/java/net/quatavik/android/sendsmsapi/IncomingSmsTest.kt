/*
 * Feeds incoming SMS and MMS broadcasts to the test phone and checks the SmsIn table. received()
 * queries from epoch 0 to Long.MAX_VALUE so that any stored row is returned. phone.until repeats
 * its check until the row appears.
 */
package net.quatavik.android.sendsmsapi

import android.content.Intent
import android.provider.Telephony
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IncomingSmsTest {
    private fun received() = io {
        SmsDatabase.getInstance(RuntimeEnvironment.getApplication()).SmsInDao().getSms(Date(0), Date(Long.MAX_VALUE))
    }

    @Test
    fun receivedSmsIsStoredWithItsSlot() {
        // secondSim makes slot 1 exist so a message can arrive on it.
        val phone = freshPhone(secondSim = true)
        phone.receiveSms("+33612345678", "Hello there", slot = 1)
        phone.until { received().isNotEmpty() }
        val row = received().single()
        assertEquals(listOf("+33612345678", "Hello there", 1), listOf(row.number, row.msg, row.gsmId))
    }

    @Test
    fun partsFromOneSenderAreJoined() {
        val phone = freshPhone()
        // 200 characters is more than one 160-character GSM part, yet exactly one row holding the
        // full text is expected.
        val text = "0123456789".repeat(20)
        phone.receiveSms("0611111111", text)
        phone.until { received().isNotEmpty() }
        assertEquals(text, received().single().msg)
    }

    @Test
    fun mmsReceiverIsDeclaredAndStoresNothing() {
        val phone = freshPhone()
        // An MMS WAP push must resolve to MmsBroadcastReceiver in this package. After phone.turn
        // runs pending work, SmsIn must still be empty.
        val intent = Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
        val receivers = phone.app.packageManager.queryBroadcastReceivers(intent.setPackage(phone.app.packageName), 0)
        assertEquals(MmsBroadcastReceiver::class.java.name, receivers.single().activityInfo.name)
        phone.app.sendBroadcast(intent)
        phone.turn()
        assertTrue(received().isEmpty())
    }
}
