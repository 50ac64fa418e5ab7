/*
 * Robolectric tests of app launch: version and registration text, starting HttpService, the
 * default SMS app role request, the exact-alarm prompt and refused permissions. Each test starts
 * from freshPhone and drives the activity through the controller returned by phone.launch.
 */
package net.quatavik.android.sendsmsapi

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.ApplicationExitInfo
import android.app.role.RoleManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launchShowsVersionAndStartsTheService() {
        val phone = freshPhone()
        // commit writes synchronously, so the activity sees RegName when it launches right after.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("RegName", "ACME").commit()
        // A recorded crash exit for this package makes the launch log a line under tag SendSmsApi
        // starting with "AppExit: reason=CRASH".
        shadowOf(phone.app.getSystemService(ActivityManager::class.java))
            .addApplicationExitInfo(phone.app.packageName, 1234, ApplicationExitInfo.REASON_CRASH, 1)
        val activity = phone.launch().get()
        assertTrue(ShadowLog.getLogsForTag("SendSmsApi").any { it.msg.startsWith("AppExit: reason=CRASH") })
        assertEquals("Version 1.0 (1)", activity.findViewById<TextView>(R.id.textViewFooter).text.toString())
        assertEquals("Registered to ACME", activity.findViewById<TextView>(R.id.textViewReg).text.toString())
        assertEquals(HttpService::class.java.name, shadowOf(phone.app).peekNextStartedService().component!!.className)
        val open = activity.findViewById<Button>(R.id.buttonOpenLink)
        // The open-link button starts disabled and becomes enabled once the main looper has run
        // two seconds of delayed work.
        assertFalse(open.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(open.isEnabled)
        assertTrue(activity.findViewById<TextView>(R.id.textViewInterfaces).text.startsWith(activity.getString(R.string.screentext)))
    }

    @Test
    fun defaultSmsAppButtonWarnsThenRequestsTheRole() {
        val phone = freshPhone()
        // ROLE_SMS is registered as available so the button takes the RoleManager path.
        shadowOf(phone.app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        val activity = phone.launch().get()
        activity.findViewById<Button>(R.id.buttonDefaultSmsApp).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.WarningDefaultSmsApp), shadowOf(dialog).message.toString())
        // Confirming the warning must lead to an activity started for result with
        // ACTION_REQUEST_ROLE.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun withoutExactAlarmsAsksFirstAndStartsOnResume() {
        val phone = freshPhone()
        // With exact alarms refused, launch shows a dialog and does not start the service.
        // Granting them and cycling pause then resume starts it.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val controller = phone.launch()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(phone.app).peekNextStartedService())
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        controller.pause().resume()
        assertEquals(HttpService::class.java.name, shadowOf(phone.app).peekNextStartedService().component!!.className)
    }

    @Test
    fun deniedPermissionsLeaveTheServerStopped() {
        val phone = freshPhone()
        shadowOf(phone.app).denyPermissions(android.Manifest.permission.SEND_SMS)
        val activity = phone.launch().get()
        val request = shadowOf(activity).lastRequestedPermission
        // Builds a result that denies the first requested permission (-1, PERMISSION_DENIED) and
        // grants the rest (0), e.g. three requests give [-1, 0, 0].
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (it == 0) -1 else 0 })
        assertNull(shadowOf(phone.app).peekNextStartedService())
    }
}
