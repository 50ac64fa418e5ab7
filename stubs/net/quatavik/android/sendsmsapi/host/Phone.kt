// Stand-in for the phone around the app, on Robolectric (the Android host): it grants what the
// user grants, puts a SIM in slot 0 (and slot 1 when asked), sets battery and memory, does the system's part for started
// services, due alarms and the running-services list, and delivers incoming SMS as SMS_RECEIVED
// broadcasts with real 3GPP SMS-DELIVER PDUs. The app's own classes are all created by the app.
package net.quatavik.android.sendsmsapi.host

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.Telephony
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.android.internal.telephony.EncodeException
import com.android.internal.telephony.GsmAlphabet
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDateTime
import net.quatavik.android.sendsmsapi.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class Phone(val app: Application = RuntimeEnvironment.getApplication()) {
    /** Running services by class name. */
    val services = linkedMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var lastTurn = System.currentTimeMillis()

    /**
     * Creates the manifest's content providers as the system does at process start, grants the
     * runtime permissions and exact alarms, and puts the SIM cards in.
     */
    fun boot(secondSim: Boolean = false): Phone {
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
        )
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
            setIsCharging(true)
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 4096L shl 20
            availMem = 1500L shl 20
            threshold = 256L shl 20
        })
        val slots = if (secondSim) listOf(0, 1) else listOf(0)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            slots.map {
                SubscriptionInfoBuilder.newBuilder().setId(it + 1).setSimSlotIndex(it)
                    .setCarrierName("Stub carrier ${it + 1}").buildSubscriptionInfo()
            }
        )
        val telephony = app.getSystemService(TelephonyManager::class.java)
        for (slot in slots) {
            val perSim = TelephonyManager(app, slot + 1)
            shadowOf(perSim).setSimState(TelephonyManager.SIM_STATE_READY)
            shadowOf(perSim).setNetworkOperator("2080${slot + 1}")
            shadowOf(perSim).setSignalStrength(goodSignal())
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(slot + 1, perSim)
        }
        return this
    }

    /** A GSM signal of -60 dBm: level 4. */
    private fun goodSignal() = SignalStrength(
        CellSignalStrengthCdma(), CellSignalStrengthGsm(-60, 0, Int.MAX_VALUE), CellSignalStrengthWcdma(),
        CellSignalStrengthTdscdma(), CellSignalStrengthLte(), CellSignalStrengthNr(),
    )

    /** Creates, starts and resumes MainActivity, as the launcher does. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** One turn of the system: the main looper runs for the time gone by, then services and alarms. */
    fun turn() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - lastTurn).coerceAtLeast(0)))
        lastTurn = now
        runServices()
        fireAlarms(now)
    }

    /** Starts requested services (a running one gets onStartCommand again) and destroys self-stopped ones. */
    fun runServices() {
        var changed = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                changed = true
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        for ((name, controller) in services.entries.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) {
                services.remove(name)
                controller.destroy()
                changed = true
            }
        }
        if (changed) {
            shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
                services.keys.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app.packageName, it) } }
            )
        }
    }

    /** Fires the alarms due at [now] (wall-clock milliseconds). */
    fun fireAlarms(now: Long) {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        for (alarm in alarms.scheduledAlarms) {
            if (alarm.triggerAtMs <= now) alarms.fireAlarm(alarm)
        }
    }

    /** Delivers an SMS from [sender] (digits, optionally with a leading +) on SIM [slot]. */
    fun receiveSms(sender: String, text: String, slot: Int = 0) {
        val pdus = text.chunked(153).ifEmpty { listOf("") }.map { deliverPdu(sender, it) }
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus.toTypedArray<Any>())
                .putExtra("format", "3gpp")
                .putExtra("android.telephony.extra.SLOT_INDEX", slot)
        )
    }

    /** A 3GPP TS 23.040 SMS-DELIVER PDU, preceded by an empty SMSC address. */
    private fun deliverPdu(sender: String, text: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00) // no SMSC address
        out.write(0x04) // SMS-DELIVER, no more messages to send
        val digits = sender.removePrefix("+")
        require(digits.isNotEmpty() && digits.all { it.isDigit() }) { "sender must be a phone number" }
        out.write(digits.length)
        out.write(if (sender.startsWith("+")) 0x91 else 0x81)
        out.write(semiOctets(digits))
        out.write(0x00) // protocol identifier
        val now = LocalDateTime.now()
        val packed = try {
            GsmAlphabet.stringToGsm7BitPacked(text) // first byte: the septet count
        } catch (e: EncodeException) {
            null
        }
        out.write(if (packed != null) 0x00 else 0x08) // GSM 7-bit or UCS-2
        out.write(semiOctets(String.format("%02d%02d%02d%02d%02d%02d00", now.year % 100, now.monthValue,
            now.dayOfMonth, now.hour, now.minute, now.second)))
        if (packed != null) {
            out.write(packed)
        } else {
            val ucs2 = text.toByteArray(Charsets.UTF_16BE)
            out.write(ucs2.size)
            out.write(ucs2)
        }
        return out.toByteArray()
    }

    /** Swapped-nibble BCD, padded with F. */
    private fun semiOctets(digits: String): ByteArray {
        val padded = if (digits.length % 2 == 1) digits + "F" else digits
        return ByteArray(padded.length / 2) {
            ((padded[2 * it + 1].digitToInt(16) shl 4) or padded[2 * it].digitToInt(16)).toByte()
        }
    }
}
