/*
 * Starts the app's persistent log, records why the previous process ended, and then lets the HTTP
 * service start only after the exact-alarm permission and one batch of runtime permissions are
 * granted. Control runs from onCreate to either the exact-alarm dialog or
 * requestRuntimePermsAndStart, then to onRequestPermissionsResult and finally startServer. When
 * the user returns from settings with the alarm permission granted, onResume runs the runtime
 * step. Two instance flags, runtimePermsRequested and serverStarted, limit the permission request
 * and the service start to once per activity instance. onResume also lists the IPv4 addresses of
 * eth0, wlan0 and tun0 as port-8080 URLs.
 */
package net.quatavik.android.sendsmsapi

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.ApplicationExitInfo
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.PreferenceManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {
	companion object {
		private const val PERMISSIONS_REQUEST_CODE = 101
		private const val TAG = "SendSmsApi"
		/** Status of a queued row that the send loop picks up. */
		const val SMS_STATUS_COMMITED = "WAITING"
		const val SMS_STATUS_ABORTED = "ABORTED"
	}

	@SuppressLint("SetTextI18n")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// AppLog is initialised with the SmsDatabase instance before anything else, so that the
		// exit-info lines written by logLastExitInfo just below go through it.
		AppLog.init(SmsDatabase.getInstance(applicationContext))
		AppLog.i(TAG, "Log persistence initialized")
		logLastExitInfo()
		enableEdgeToEdge()
		setContentView(R.layout.activity_main)
		// After enableEdgeToEdge the content would be drawn under the status and navigation bars,
		// so the root view is padded by their insets. The insets are returned unconsumed so that
		// child views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
			val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
			insets
		}
		// Footer with version info
		val footer = findViewById<TextView>(R.id.textViewFooter)
		// The version name and version code are formatted into the footer string resource.
		footer.text = getString(R.string.versiontxt, Utils.getVersionName(this), Utils.getVersionCode(this))
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
		val regName = sharedPrefs.getString("RegName", null)
		// The registration line is filled in only when the RegName preference holds a non-empty
		// value. Otherwise the text from the layout stays.
		if (!regName.isNullOrEmpty()) findViewById<TextView>(R.id.textViewReg).text = getString(R.string.registertxt, regName)
		setupUi()
		// Warn and guide user if exact alarms aren't allowed (disables auto-restart)
		val am = getSystemService(ALARM_SERVICE) as AlarmManager
		// Without exact-alarm permission, onCreate shows this dialog and returns before requesting
		// runtime permissions. The user returns from the settings screen, onResume sees that the
		// permission is granted, and onboarding continues there.
		if (!am.canScheduleExactAlarms()) {
			AlertDialog.Builder(this)
				.setTitle(getString(R.string.permission_required))
				.setMessage(getString(R.string.info_autorestart_permission))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.go_to_settings)) { _, _ ->
					try {
						val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
							// The package: URI opens the exact-alarm settings page for this app
							// rather than the general list.
							data = Uri.parse("package:$packageName")
						}
						startActivity(intent)
					} catch (e: Exception) {
						// Some devices may have no activity for this settings action. The failure
						// is logged, and the user gets the same toast as with Cancel.
						AppLog.w(TAG, "Failed to open exact-alarm settings", e)
						Toast.makeText(
							this,
							getString(R.string.autorestart_permission_toast),
							Toast.LENGTH_LONG
						).show()
					}
				}
				.setNegativeButton(getString(R.string.cancel)) { _, _ ->
					Toast.makeText(
						this,
						getString(R.string.autorestart_permission_toast),
						Toast.LENGTH_LONG
					).show()
				}
				.show()
			// Stop here until user grants the exact-alarm permission
			return
		}

		// Ensure runtime permissions are requested only once
		requestRuntimePermsAndStart()
	}

	/**
	 * The flag is set before the permission dialog appears, not after the result. A denied or
	 * interrupted request is therefore not repeated by onResume until the activity is created
	 * again.
	 */
	private var runtimePermsRequested = false
	private var serverStarted = false

	/**
	 * The launcher is created as a field initializer because AndroidX requires result launchers to
	 * be registered before the activity reaches STARTED. The returned result is ignored.
	 */
	private val defaultSmsAppLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
		ActivityResultContracts.StartActivityForResult()
	) {
		// Vous pouvez vérifier ici si l'utilisateur a choisi l'app
		// en rejouant la logique de ROLE_SMS, mais ce n'est pas nécessaire pour la logique de l'app
		// elle-même, cela sert surtout pour l'UX.
	}

	@SuppressLint("UseKtx")
	private fun requestRuntimePermsAndStart()
	{
		if (runtimePermsRequested) return
		runtimePermsRequested = true
		val permissions = mutableListOf(
			Manifest.permission.SEND_SMS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_PHONE_NUMBERS,
			Manifest.permission.RECEIVE_SMS,
		)
		// On Android 13+ we need POST_NOTIFICATIONS to show the persistent foreground service notification
		if (Build.VERSION.SDK_INT >= 33) {
			permissions.add(Manifest.permission.POST_NOTIFICATIONS)
		}
		// Also request the MMS/WAP PUSH ones here (so they are part of the same dialog)
		permissions += mutableListOf(
			Manifest.permission.RECEIVE_MMS,
			Manifest.permission.RECEIVE_WAP_PUSH
		)

		// If even one permission in the list is missing, the whole list is requested. When all are
		// already granted, the server starts at once without a dialog.
		val needsRequest = permissions.any {
			ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
		}

		if (needsRequest) {
			ActivityCompat.requestPermissions(this, permissions.toTypedArray(), PERMISSIONS_REQUEST_CODE)
		} else {
			startServer()
		}
	}

	// Set default SMS app
	private fun setupUi() {
		val defaultSMSApp = findViewById<Button>(R.id.buttonDefaultSmsApp)
		defaultSMSApp.setOnClickListener {
			// Objet pour gérer le rôle de l'application
			val roleManager = getSystemService(RoleManager::class.java)

			// 1. Vérifier si le rôle est *disponible* (compatible API 29+)
			if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {

				// 2. Vérifier si l'application a déjà le rôle
				if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
					Toast.makeText(this, "It is already the default SMS app.", Toast.LENGTH_LONG)
						.show()
					return@setOnClickListener
				}

				AlertDialog.Builder(this)
					.setTitle(getString(R.string.warning))
					.setMessage(getString(R.string.WarningDefaultSmsApp))
					.setPositiveButton(getString(R.string.yes)) { _, _ ->
						val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
						defaultSmsAppLauncher.launch(intent)
					}
					.setNegativeButton(getString(R.string.no), null)
					.show()
			}
		}
	}

	private fun startServer() {
		// Both requestRuntimePermsAndStart and onRequestPermissionsResult can reach this method,
		// so the flag keeps the foreground service from being started twice by this activity.
		if (serverStarted) return
		serverStarted = true
		val serviceIntent = Intent(this, HttpService::class.java)
		startForegroundService(serviceIntent)
		val button = findViewById<Button>(R.id.buttonOpenLink)
		button.setOnClickListener {
			val intent = Intent(Intent.ACTION_VIEW).apply {
				// This opens the device's own browser on the loopback address, using the same port
				// 8080 that onResume advertises.
				data = Uri.parse("http://127.0.0.1:8080")
			}
			startActivity(intent)
		}

		// Enable the button after a short delay so the server can start
		android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
			button.isEnabled = true
		}, 2000)
	}

	override fun onResume() {
		super.onResume()

		// If exact alarm permission has just been granted, proceed with the rest of onboarding
		if (!serverStarted && !runtimePermsRequested) {
			val am = getSystemService(ALARM_SERVICE) as AlarmManager
			if (am.canScheduleExactAlarms()) {
				requestRuntimePermsAndStart()
			}
		}

		// Refresh screen text with IPv4 of available interfaces
		val candidates = mutableListOf<String>()
		getIPv4Address("eth0")?.let { candidates += "eth0: http://$it:8080" }
		getIPv4Address("wlan0")?.let { candidates += "wlan0: http://$it:8080" }
		getIPv4Address("tun0")?.let { if (it != "10.0.2.15") candidates += "tun0: http://$it:8080" }

		val baseText = getString(R.string.screentext)
		val screenText = if (candidates.isNotEmpty()) {
			buildString {
				append(baseText)
				append("\n\nAvailable at:\n")
				append(candidates.joinToString("\n"))
			}
		} else {
			baseText
		}
		findViewById<TextView>(R.id.textViewInterfaces).text = screenText
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray,
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode == PERMISSIONS_REQUEST_CODE) {
			// An empty result array, as when the request is interrupted, does nothing. Because
			// runtimePermsRequested stays true, the request is not sent again.
			if (grantResults.isNotEmpty()) {
				val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }

				if (allGranted) {
					startServer()
				} else {
					Toast.makeText(
						this,
						"One or more permissions are missing. The server IS NOT STARTED",
						Toast.LENGTH_LONG
					).show()
					return
				}
			}
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address of the named interface. It returns null when the
	 * interface does not exist, has only IPv6 or loopback addresses, or the lookup throws.
	 */
	private fun getIPv4Address(interfaceName: String): String? {
		try {
			val intf = NetworkInterface.getByName(interfaceName)
			intf?.inetAddresses?.toList()?.forEach { addr ->
				if (!addr.isLoopbackAddress && addr is Inet4Address) {
					return addr.hostAddress
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		return null
	}

	private fun logLastExitInfo() {
		val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
		// A pid of 0 and a maximum of 1 ask only for the most recent exit record of this package.
		val exitReasons = am.getHistoricalProcessExitReasons(packageName, 0, 1)
		if (exitReasons.isEmpty()) {
			AppLog.i(TAG, "AppExit: no previous exit info available")
			return
		}
		val info = exitReasons[0]
		val reasonLabel = exitReasonToString(info.reason)
		val status = info.status
		val importance = info.importance
		val description = info.description ?: "(none)"
		val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
			.format(Date(info.timestamp))
		AppLog.i(
			TAG,
			"AppExit: reason=$reasonLabel (${info.reason}), status=$status, importance=$importance, description=$description, time=$timestamp"
		)
		if (Build.VERSION.SDK_INT >= 34) {
			val summaryBytes = info.processStateSummary
			// The summary bytes are decoded as UTF-8, and "(none)" is logged when the record
			// carries none.
			val summary = summaryBytes?.toString(Charsets.UTF_8) ?: "(none)"
			AppLog.i(TAG, "AppExit: processStateSummary=$summary")
		}
		try {
			// The trace stream may be null, in which case nothing is logged. use closes the reader
			// and the stream even if reading fails. A read error becomes a warning and does not
			// stop onCreate.
			info.traceInputStream?.let { stream ->
				val trace = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
				if (trace.isNotBlank()) {
					AppLog.i(TAG, "AppExit trace:\n$trace")
				}
			}
		} catch (e: Exception) {
			AppLog.w(TAG, "AppExit: could not read trace: ${e.message}")
		}
	}

	/**
	 * Maps exit-reason codes to labels for the log. Any code not listed falls through to the else
	 * branch, so a code of 99 would appear as "REASON_99".
	 */
	private fun exitReasonToString(reason: Int): String {
		return when (reason) {
			ApplicationExitInfo.REASON_ANR -> "ANR"
			ApplicationExitInfo.REASON_CRASH -> "CRASH"
			ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
			ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
			ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
			ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
			ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
			ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
			ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
			ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "REASON_PACKAGE_STATE_CHANGE"
			ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "REASON_PACKAGE_UPDATED"
			ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
			ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
			ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
			ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
			ApplicationExitInfo.REASON_OTHER -> "OTHER"
			ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
			else -> "REASON_$reason"
		}
	}
}
