// Stand-in for the phone's radio (a Robolectric shadow of SmsManager): every part that the app
// hands to sendMultipartTextMessage is answered through its sent PendingIntent with RESULT_OK,
// as the telephony stack does once the network has taken the part: some time later, not at once.
package net.quatavik.android.sendsmsapi.host

import android.app.Activity
import android.app.PendingIntent
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class Radio : ShadowSmsManager() {
    companion object {
        /** The result the radio answers with; a test may set an error code. */
        @Volatile var resultCode: Int = Activity.RESULT_OK
        /** Destination and parts of every message sent, in order. */
        val sent: MutableList<Pair<String, List<String>>> = java.util.Collections.synchronizedList(mutableListOf())
        /** Main-looper time the network takes to answer a part. */
        const val NETWORK_MS = 300L
    }

    @Implementation
    override fun sendMultipartTextMessage(
        destinationAddress: String,
        scAddress: String?,
        parts: ArrayList<String>,
        sentIntents: ArrayList<PendingIntent>?,
        deliveryIntents: ArrayList<PendingIntent>?,
    ) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
        sent.add(destinationAddress to parts.toList())
        val code = resultCode
        Handler(Looper.getMainLooper()).postDelayed({
            sentIntents?.forEach { it.send(code) }
        }, NETWORK_MS)
    }
}
