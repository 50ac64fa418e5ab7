/*
 * Checks the service lifecycle around the simulated system. Launching MainActivity starts the
 * foreground HttpService, which opens the server, takes the wake and wifi locks and starts one
 * database reading loop per SIM. The AutoRestart preference arms an AlarmManager alarm and a
 * ServiceCheckWorker unique work; destroying the service sets a near alarm. A restart broadcast to
 * SmsBroadcastReceiver brings back a stopped service and leaves a running one alone. Loop starts
 * are read from ShadowLog lines, and alarms from the AlarmManager shadow.
 */
package net.quatavik.android.sendsmsapi

import android.app.AlarmManager
import android.content.Intent
import androidx.preference.PreferenceManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import net.quatavik.android.sendsmsapi.host.Phone
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private lateinit var phone: Phone

    @After
    fun stop() = phone.stopServices()

    private fun alarms() = shadowOf(phone.app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * The state of the unique service-check work, or null when none has been enqueued.
     */
    private fun workState() = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork(ServiceCheckWorker.WORK_NAME).get().singleOrNull()?.state

    @Test
    fun activityStartsServiceWithServerAndOneLoopPerSim() {
        phone = freshPhone()
        phone.launch()
        // The activity only requests the start; runServices does the system's part of creating the
        // service and calling it.
        phone.runServices()
        val service = phone.service()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        phone.until { get("/healthz", auth = null).first == 200 }
        val logs = ShadowLog.getLogsForTag("HttpService").map { it.msg }
        // With one SIM, only the loop for gsmId 0 starts.
        assertTrue(logs.contains("Starting DB reading loop for gsmId=0"))
        assertFalse(logs.contains("Starting DB reading loop for gsmId=1"))
        assertTrue(service.wakeLock.isHeld && service.wifiLock.isHeld)
    }

    @Test
    fun secondSimGetsItsOwnLoop() {
        phone = freshPhone(secondSim = true)
        phone.startService()
        assertTrue(ShadowLog.getLogsForTag("HttpService").any { it.msg == "Starting DB reading loop for gsmId=1" })
    }

    @Test
    fun registrationCheckStaysClosedWithoutTheKey() {
        phone = freshPhone()
        // A stored registration that does not check out must leave fullversion false.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
            .putString("RegName", "ACME").putString("RegVerif", "00112233445566778899aabbccddeeff").commit()
        assertFalse(phone.startService().fullversion)
    }

    @Test
    fun autoRestartArmsAlarmAndWorkerThenOffCancelsBoth() {
        phone = freshPhone()
        val prefs = PreferenceManager.getDefaultSharedPreferences(phone.app)
        prefs.edit().putBoolean("AutoRestart", true).commit()
        phone.startService()
        // Starting with AutoRestart on arms one alarm and enqueues the worker.
        assertEquals(1, alarms().size)
        assertTrue(workState() in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
        // onDestroy sets the next alarm
        phone.stopServices()
        // Destruction sets an alarm due within 15 seconds.
        assertTrue(alarms().single().triggerAtMs <= System.currentTimeMillis() + 15_000)
        prefs.edit().putBoolean("AutoRestart", false).commit()
        // Restarting with AutoRestart off cancels both the worker and the alarm.
        phone.startService()
        assertEquals(WorkInfo.State.CANCELLED, workState())
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun restartAlarmRearmsAndRestartsTheService() {
        phone = freshPhone()
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("AutoRestart", true).commit()
        phone.startService()
        phone.stopServices()
        // Fires everything due within 20 seconds, which includes the alarm set when the service
        // was destroyed.
        phone.fireAlarms(System.currentTimeMillis() + 20_000)
        phone.until { phone.services.isNotEmpty() }
        // The receiver records that it handled a restart.
        assertNotNull(SmsBroadcastReceiver.last_action_restart)
        // Once restarted, the service rearms a later alarm, more than 60 seconds away.
        assertTrue(alarms().single().triggerAtMs > System.currentTimeMillis() + 60_000)
        phone.until { get("/healthz", auth = null).first == 200 }
    }

    @Test
    fun restartAlarmLeavesARunningServiceAlone() {
        phone = freshPhone()
        val service = phone.startService()
        phone.app.sendBroadcast(Intent(phone.app, SmsBroadcastReceiver::class.java).setAction(ACTION_RESTART))
        phone.turn()
        // The same instance is still running, and no new start request is pending.
        assertTrue(phone.services.values.single().get() === service)
        assertEquals(null, shadowOf(phone.app).peekNextStartedService())
    }

    @Test
    fun serviceCheckWorkerStartsTheServiceThroughWorkManager() {
        phone = freshPhone()
        // The worker alone, with no activity or alarm, must bring the service up.
        WorkManager.getInstance(phone.app).enqueue(OneTimeWorkRequest.from(ServiceCheckWorker::class.java))
        phone.until { phone.services.isNotEmpty() }
        phone.until { get("/healthz", auth = null).first == 200 }
    }

    @Test
    fun taskRemovedSetsAnAlarmWithAutoRestart() {
        phone = freshPhone()
        Params.autoRestart = true
        val service = phone.startService()
        // Fires the alarms armed at start, so the alarm checked next is the one onTaskRemoved
        // sets.
        alarms().forEach { shadowOf(phone.app.getSystemService(AlarmManager::class.java)).fireAlarm(it) }
        service.onTaskRemoved(null)
        // Removing the task schedules a restart within 5 seconds.
        assertTrue(alarms().single().triggerAtMs <= System.currentTimeMillis() + 5_000)
    }
}
