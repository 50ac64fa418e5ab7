package net.quatavik.android.sendsmsapi

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Telephony
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receiver that handles two kinds of intents:
 *
 *  - [Telephony.Sms.Intents.SMS_RECEIVED_ACTION]: stores inbound SMS in the database.
 *  - The restart action: reschedules the restart alarm and relaunches [HttpService] if it is not running.
 */
class SmsBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "SmsBroadcastReceiver"
        // Elapsed-realtime timestamp of the last handled restart action.
        @Volatile var last_action_restart: Long? = null

        /** Dedicated scope for inserting SMS rows off the main thread. */
        private val dbScope = CoroutineScope(
            Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, ex ->
                AppLog.e(TAG, "DB error in broadcast receiver", ex)
            })

        // The database and the restart PendingIntent are process-lifetime singletons — safe to cache.
        @Volatile private var cachedDb: SmsDatabase? = null

        /**
         * Double-checked lazy init; applicationContext avoids holding an Activity or Service.
         */
        private fun getDb(context: Context): SmsDatabase =
            cachedDb ?: synchronized(this) {
                cachedDb ?: SmsDatabase.getInstance(context.applicationContext).also { cachedDb = it }
            }

        @Volatile private var cachedRestartPi: PendingIntent? = null

        // Builds a broadcast PendingIntent targeting this receiver for the restart action.
        // Uses FLAG_IMMUTABLE and is cached to avoid re-allocation.
        private fun getRestartPendingIntent(context: Context): PendingIntent {
            // Lock-free fast path; the second check inside synchronized stops two threads from
            // building it twice.
            cachedRestartPi?.let { return it }
            return synchronized(this) {
                cachedRestartPi ?: run {
                    val intent = Intent(context.applicationContext, SmsBroadcastReceiver::class.java)
                        .setAction(ACTION_RESTART)
                    // The fixed request code and action give the same PendingIntent each time, so
                    // each reschedule replaces the pending alarm rather than adding another.
                    PendingIntent.getBroadcast(
                        context.applicationContext, Params.REQUEST_CODE_ALARM, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    ).also { cachedRestartPi = it }
                }
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Both are nullable in the override signature; nothing can be done without them.
        if (context == null || intent == null) return

        when (intent.action) {
            ACTION_RESTART -> {
                AppLog.d(TAG, "ACTION_RESTART")
                // Elapsed realtime is used so the timestamp is not shifted by wall-clock changes;
                // the alarm itself is scheduled on RTC_WAKEUP.
                last_action_restart = SystemClock.elapsedRealtime()

                // reschedule the next alarm (reuse cached PendingIntent — same broadcast PI)
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Without exact-alarm permission, no next restart alarm is set here, though the
                // service check below still runs.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + Params.MSCHECKSERVICEALARM,
                        getRestartPendingIntent(context)
                    )
                }

                // if service is dead, start it
                if (!isForegroundServiceRunning(context)) {
                    AppLog.i(TAG, "ACTION_RESTART: service not running, restarting")
                    context.startForegroundService(Intent(context, HttpService::class.java))
                } else {
                    AppLog.d(TAG, "HttpService is running, nothing to do")
                    Log.d(TAG, "ACTION_RESTART: service already running")
                }
            }
            Telephony.Sms.Intents.SMS_RECEIVED_ACTION -> {
                AppLog.d(TAG, "SMS_RECEIVED")
                // -1 is used when the slot extra is absent, and that value is stored as gsm_id.
                val slotId = intent.extras?.getInt("android.telephony.extra.SLOT_INDEX", -1) ?: -1
                val sms = Telephony.Sms.Intents.getMessagesFromIntent(intent)
                if (sms.isEmpty()) return

                // Concatenate consecutive parts from the same sender into one message.
                var sender: String? = sms[0].originatingAddress
                var body = ""
                for (s in sms) {
                    // Only consecutive parts are merged, so a sender that reappears after a
                    // different one gets a separate row. While the sender is null, its parts are
                    // gathered but never inserted.
                    if (s.originatingAddress != sender) {
                        sender?.let { insertLine(context, body, it, slotId) }
                        sender = s.originatingAddress
                        body = ""
                    }
                    body += s.messageBody
                }
                sender?.let { insertLine(context, body, it, slotId) }
            }
        }
    }

    // Returns true if HttpService is currently running.
    @Suppress("DEPRECATION") // getRunningServices is deprecated but still needed for our own services
    private fun isForegroundServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // MAX_VALUE avoids truncating the list. Matching is by class name only.
        return manager.getRunningServices(Integer.MAX_VALUE)
            .any { HttpService::class.java.name == it.service.className }
    }

    // Inserts a received SMS into the local database on a background thread.
    // goAsync() keeps this BroadcastReceiver alive while the coroutine runs; finish() signals
    // completion to the system so the process may be reclaimed. The coroutine uses dbScope
    // (IO dispatcher) to avoid blocking the main thread.
    private fun insertLine(c: Context, body: String, sender: String, gsmId: Int) {
        Log.d(TAG, "SMS received from $sender on slot $gsmId (${body.length} chars)")
        // Keeps the broadcast alive past onReceive until finish() is called from the coroutine.
        // Null when an earlier sender of the same broadcast already took it.
        val pendingResult: PendingResult? = goAsync()
        // Resolved on the calling thread before launching, so the coroutine only captures the
        // instance.
        val db = getDb(c)
        dbScope.launch {
            try {
                val dao = db.SmsInDao()
                val dateReceived = java.util.Date()
                val smsId = dao.insertItem(
                    SmsIn(
                        number = sender,
                        msg = body,
                        dteCre = dateReceived,
                        gsmId = gsmId
                    )
                )
                AppLog.d(TAG, "Received event: gsmid: $gsmId, smsid: $smsId")
            } finally {
                pendingResult?.finish()
            }
        }
    }
}
