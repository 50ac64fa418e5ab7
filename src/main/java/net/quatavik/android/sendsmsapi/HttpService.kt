/*
 * Runs a foreground Android service that hosts a Ktor HTTP server with digest authentication on
 * port 8080, and that sends queued outgoing SMS rows from the database through one coroutine loop
 * per SIM slot. The first onStartCommand loads preferences into Params, then startServer registers
 * the sent-result receiver, takes the locks, starts the server thread and launches the loops;
 * later start commands only re-arm the restart alarm. Each send loop marks a row SENDING, hands
 * its parts to SmsManager with one PendingIntent per part, then waits on the slot's
 * lastStatusSmsId flow until updateStatusAndReleaseLock publishes that id or the timeout passes. A
 * separate loop inserts self-test status SMS once per matching cron minute, and onDestroy cancels
 * scopes, stops the server, releases locks and schedules a restart alarm.
 */
package net.quatavik.android.sendsmsapi

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.IBinder
import android.os.PatternMatcher
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.github.mustachejava.DefaultMustacheFactory
import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.content.CachingOptions
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.digest
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.mustache.Mustache
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.cachingheaders.CachingHeaders
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.random.Random
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Per-slot arrays and flows below are indexed by gsmId, which is 0 or 1, and are shared by the two
 * send loops and the sent-status path.
 */
class HttpService : Service() {
    /**
     * Written only while holding startServerLock: the server thread publishes its engine here
     * after starting it, and startServer and onDestroy clear it; null means no engine is recorded.
     */
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null
    /**
     * Created anew on every startServer call; onDestroy unregisters it only if it was ever
     * created.
     */
    private lateinit var smsreceiver: SentSMSReceiver
    /**
     * Sent as the digest challenge realm and also hashed into "user:realm:pwd" by the digest
     * provider, so the realm the client answers and the realm hashed are always the same value.
     */
    internal val myRealm = "SendSMSAPIRealm"
    /**
     * Not reference counted; the repeating job releases and re-acquires it with a timeout, and
     * stopWakeLock releases it if held.
     */
    internal lateinit var wakeLock: PowerManager.WakeLock
    private var wakeLockJob: Job? = null
    internal lateinit var wifiLock: WifiManager.WifiLock
    /**
     * Broadcast to SmsBroadcastReceiver with ACTION_RESTART; built during the first full
     * onStartCommand and reused by setNextAlarm and by the re-entry path, which checks
     * isInitialized first.
     */
    internal lateinit var pendingIntentCheckService: PendingIntent

    /**
     * Set at the end of the first full onStartCommand and cleared in onDestroy; while true,
     * further start commands skip the heavy setup.
     */
    @Volatile
    private var initialized = false

    // Global start time of the service 
    internal var startTimeMillis = SystemClock.elapsedRealtime() 
    // for the delSms in and out
    internal var nextSmsClean = Date()
    // The first SIM loop started also cleans and retries for both (slot 1 when slot 0 is empty)
    private var housekeepingGsmId = 0

    // Stats for 2 GSM modules
    internal val nbSmsSent = AtomicLongArray(2)

    // Per SIM: id of the last SMS whose final sent status came in; the send loop waits for it
    private val lastStatusSmsId: Array<MutableStateFlow<Long>> = arrayOf(
        MutableStateFlow(0L), MutableStateFlow(0L)
    )
    // Multipart SMS tracking: per-SMS part results until all parts have reported
    private val multipartTracking = ConcurrentHashMap<Long, MultipartTracker>()
    /**
     * Wall-clock ms before which the send loop skips multipart eviction; starting at 0 makes the
     * first pass evict at once, after which it moves 10 minutes ahead.
     */
    @Volatile private var nextMultipartEvict: Long = 0L

    companion object {
        /**
         * Used both when creating the channel and when building the notification, so both refer to
         * the same channel.
         */
        const val CHANNEL_ID = "SendSmsApi_channel"
        private const val TAG = "HttpService"

        private val IPV4_REGEX = Regex(
            """^((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])$"""
        )
    }

    // Track consecutive errors per SIM for stuck detection
    internal val consecutiveErrors = AtomicIntegerArray(2)
    // Self-test SMS rules: last minute key (unix/60s) each rule fired, to prevent
    // re-firing within the same cron minute.
    internal val selfTestSmsLastFired = ConcurrentHashMap<Long, Long>()
    // Scheduler: when false, the DB reading loop does not send any SMS.
    @Volatile internal var enabled = true
    // Set true to force the DB reading loop to make a new select
    @Volatile internal var forcenewselect = BooleanArray(2)

    // Last successful SendSmsApi request time (from api request sendsms etc, for the control, not from a cron check)
    @Volatile internal var lastSendSmsApiTime: Long = 0

    // This handler will catch exceptions raised in serviceScope
    private val coroutineExceptionHandler =
        CoroutineExceptionHandler { _, exception ->
            AppLog.e(TAG, "Unhandled coroutine exception", exception)
        }

    /**
     * Hosts the wakelock refresher and the self-test cron loop; with SupervisorJob, a failing
     * child does not cancel the other, and the handler logs what escapes.
     */
    private val serviceScope =
        CoroutineScope(Dispatchers.Default + SupervisorJob() + coroutineExceptionHandler)
    /**
     * One IO scope per SIM slot, index equal to gsmId, so each slot's send loop and its status
     * writes can be cancelled on their own; onDestroy cancels both.
     */
    private val serviceScopeLoopDB =arrayOf(CoroutineScope(Dispatchers.IO + SupervisorJob() + coroutineExceptionHandler),CoroutineScope(Dispatchers.IO + SupervisorJob() + coroutineExceptionHandler))

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    //(get MD5) used for Digest Authentication
    internal fun getMd5Digest(str: String): ByteArray =
        MessageDigest.getInstance("MD5").digest(str.toByteArray(Charsets.UTF_8))

    // override : need to override for us service to be persistent over reboot and other events
    override fun onStartCommand(startIntent: Intent?, flags: Int, startId: Int): Int {
        // 1. Setup the Notification Channel (Required for Android 8+)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "SendSmsApi Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Runs on every start command because posting the foreground notification below needs the
        // channel; creating a channel that already exists does not add a second one.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        // 2. Create the Notification
        val notification = createNotification()

        // 3. Start Foreground Service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 (API 34) requires a foreground service type
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            // startForeground runs before the early return below, so every start command,
            // including re-entries, puts the service in the foreground.
            startForeground(1, notification)
        }

        // Re-entry path: the server, receiver and loops already exist, so only the alarm is
        // re-armed; running startServer again would register another receiver and launch more
        // loops.
        if (initialized) {
            // Assigns the alarm manager only if it is still unset, so the re-arm below never reads
            // an uninitialized lateinit.
            if (!::alarmManager.isInitialized) {
                alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            }
            // Re-schedule the periodic alarm
            if (Params.autoRestart && ::pendingIntentCheckService.isInitialized) {
                // A failure here is only logged; the method still returns START_STICKY.
                try {
                    // Without the exact-alarm permission, nothing is scheduled on this path and no
                    // warning is logged, unlike setNextAlarm.
                    if (alarmManager.canScheduleExactAlarms()) {
                        val rightNow = System.currentTimeMillis()
                        val wtoalarm = rightNow + Params.MSCHECKSERVICEALARM
                        // RTC_WAKEUP with setExactAndAllowWhileIdle fires at that wall-clock time
                        // even in Doze and wakes the device to deliver the restart broadcast.
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            wtoalarm,
                            pendingIntentCheckService
                        )
                    }
                } catch (e: Exception) {
                    AppLog.w(TAG, "Failed to reschedule restart alarm on re-entry", e)
                }
            }
            Log.d(TAG, "onStartCommand: already initialized, skipping heavy init")
            // START_STICKY asks the system to recreate the service after it is killed, and
            // onStartCommand then runs with a null intent.
            return START_STICKY
        }

        // Load config parameters
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Each read falls back to the current Params value, so a missing key keeps the default;
        // each key must be stored with the type read here.
        Params.minMsWaitAfterSend = prefs.getInt("MinMsWaitAfterSend", Params.minMsWaitAfterSend)
        Params.maxMsWaitAfterSend = prefs.getInt("MaxMsWaitAfterSend", Params.maxMsWaitAfterSend)
        Params.sentIntentMsTimeout = prefs.getLong("SentIntentMsTimeout", Params.sentIntentMsTimeout)
        Params.delSmsoutOlderThanXDays = prefs.getInt("DelSmsoutOlderThanXDays", Params.delSmsoutOlderThanXDays)
        Params.delSmsinOlderThanXDays = prefs.getInt("DelSmsinOlderThanXDays", Params.delSmsinOlderThanXDays)
        // A null regexValid leaves lstregex null as well, and validateNumber then accepts every
        // non-empty number.
        Params.regexValid = prefs.getString("RegexValid", Params.regexValid)
        // Several patterns are stored in one string joined by "£"; each piece compiles to one
        // Regex, and validateNumber accepts a number that fully matches any of them.
        lstregex = Params.regexValid?.split("£")?.map { Regex(it) }
        // The digest provider reads Params.pwd on every request, so the value loaded here applies
        // without rebuilding the server.
        Params.pwd = prefs.getString("Pwd", Params.pwd)
        var regs=PreferenceManager.getDefaultSharedPreferences(this).getString("RegName", null)
        var verif=PreferenceManager.getDefaultSharedPreferences(this).getString("RegVerif", null)
        try {
            // fullversion becomes true only when both RegName and RegVerif are non-empty and the
            // hex of Utils.hmacMd5(RegName) equals RegVerif exactly; any other case leaves it as
            // it was, and this code never sets it back to false.
            if(regs.isNullOrEmpty() ||verif.isNullOrEmpty())
            {
            }
            else if(Utils.toHex(Utils.hmacMd5(regs))==verif)
            {
                fullversion=true
            }
        } catch (e: Exception) {
            // An exception from the check is logged, and startup goes on with the current
            // fullversion.
            AppLog.w(TAG, "Registration check failed", e)
        }
        // Decides below whether the restart alarm and worker are armed or cancelled.
        Params.autoRestart = prefs.getBoolean("AutoRestart", Params.autoRestart)
        Params.retryDelayMinutes = prefs.getInt("RetryDelayMinutes", Params.retryDelayMinutes)
        AppLog.i(TAG, "onStartCommand: MinWait=${Params.minMsWaitAfterSend}, MaxWait=${Params.maxMsWaitAfterSend}, Timeout=${Params.sentIntentMsTimeout}, AutoRestart=${Params.autoRestart}, RetryDelay=${Params.retryDelayMinutes}")

        // start server in separated therad
        startServer()

        // 4. Launch/cancel the AlarmManager / WorkManager based on the AutoRestart preference
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, SmsBroadcastReceiver::class.java).apply {
            action = ACTION_RESTART
        }
        // The fixed request code with FLAG_UPDATE_CURRENT gives every start the same PendingIntent
        // identity, so a new alarm replaces the previous one and cancel() below matches it.
        pendingIntentCheckService = PendingIntent.getBroadcast(
            this,
            Params.REQUEST_CODE_ALARM,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The exact alarm and the periodic worker are two separate restart triggers; the worker is
        // enqueued even when exact alarms are not permitted.
        if (Params.autoRestart) {
            if (alarmManager.canScheduleExactAlarms()) {
                val rightNow = System.currentTimeMillis()
                val wtoalarm = rightNow + Params.MSCHECKSERVICEALARM
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    wtoalarm,
                    pendingIntentCheckService
                )
            }
            // set the periodic worker too
            enqueueServiceCheckWorker()
        } else {
            // AutoRestart disabled: cancel the restart alarm and the periodic worker
            alarmManager.cancel(pendingIntentCheckService)
            // Cancelling by the unique name drops the worker that enqueueServiceCheckWorker
            // registered.
            WorkManager.getInstance(this).cancelUniqueWork(ServiceCheckWorker.WORK_NAME)
        }

        // 5. Return start_sticky
        initialized = true
        // initialized is set only after every setup step above has run.
        return START_STICKY
    }

    // Periodic check worker: used for android doze mode
    internal fun enqueueServiceCheckWorker() {
        // The period is SECCHECKSERVICEWORKER seconds; WorkManager raises any period below 15
        // minutes to 15 minutes.
        val workRequest = PeriodicWorkRequestBuilder<ServiceCheckWorker>(
            Params.SECCHECKSERVICEWORKER, TimeUnit.SECONDS
        ).build()

        // KEEP leaves an existing enqueued worker as it is, so repeated calls do not restart its
        // schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            ServiceCheckWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP, // Don't reset timer if it's already running
            workRequest
        )
    }

    // Guards against concurrent startServer() calls (e.g. rapid onStartCommand)
    private val startServerLock = Any()

    // --- SERVER SETUP ---
    private fun startServer() {
        // The whole setup runs under startServerLock, so the lock guards receiver registration and
        // loop launch as well; the server thread takes the same lock later only to publish its
        // engine.
        synchronized(startServerLock) {
        // Ensure no stale server instance is left behind (prevents port conflict)
        if (server != null) {
            // A leftover engine is stopped with zero grace and timeout so that port 8080 can be
            // bound again by the new one.
            AppLog.w(TAG, "startServer: stale server found, stopping it before starting a new one")
            try { server?.stop(gracePeriodMillis = 0L, timeoutMillis = 0L) } catch (e: Exception) {
                AppLog.w(TAG, "startServer: failed to stop stale server", e)
            }
            server = null
        }
        AppLog.i(TAG, "Starting server...")
        smsreceiver = SentSMSReceiver()
        IntentFilter().apply {
            // The scheme and path here must stay in step with the Uri that sendSmsWithStatus puts
            // on each part's sent intent, or part results will not reach this receiver.
            addAction(ACTION_SMS_SENT)
            // Scope the dynamic receiver by data too.
            addDataScheme("app")
            addDataPath("net.quatavik.android.sendsmsapi", PatternMatcher.PATTERN_LITERAL)
            // On Android 13 and later the receiver is not exported, so only broadcasts from this
            // app, such as its own sent PendingIntents, reach it.
            smsreceiver.also { receiver ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // RECEIVER_NOT_EXPORTED: results only come from this app's own PendingIntents
                    registerReceiver(receiver, this, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(receiver, this)
                }
            }
        }
        // The Wi-Fi lock and the wakelock refresher start before any send loop is launched.
        acquireWakeLock()

        // Starting Netty inside a thread to avoid blocking main thread lifecycle
        val serverThread = Thread {
            // Any exception while building or starting the engine is only logged and leaves server
            // unset; the SMS loops below are started regardless.
            try {
                val engine = embeddedServer(Netty, port = 8080) {
                    install(CachingHeaders) {
                        // Only image/x-icon responses get a max-age of 365*24*60*60 = 31,536,000
                        // seconds; returning null gives all other content no caching options from
                        // this plugin.
                        options { _, content ->
                            val contentType = content.contentType?.withoutParameters()
                            if (contentType == ContentType.Image.XIcon) {
                                CachingOptions(CacheControl.MaxAge(maxAgeSeconds = 365 * 24 * 60 * 60))
                            } else {
                                null
                            }
                        }
                    }
                    install(Mustache) {
                        // Mustache templates are resolved under the "templates" resource path.
                        mustacheFactory = DefaultMustacheFactory("templates")
                    }
                    install(Authentication) {
                        digest {
                            // Named digest provider used by authenticate("myDigestAuth")
                            this@install.digest("myDigestAuth") {
                                realm = myRealm
                                // Returns MD5 of "user:realm:pwd" for whatever user name the
                                // client sends, so the password is the only value checked, and the
                                // user name only enters the hash.
                                digestProvider { userName, digestRealm ->
                                    getMd5Digest("$userName:$digestRealm:${Params.pwd}")
                                }
                            }
                        }
                    }
                    // Builds the route tree inside the service, so handlers can reach its members
                    // and SIM managers.
                    configureRouting()
                }
                // wait = false returns right after start, so this thread can go on to publish the
                // engine.
                engine.start(wait = false)
                // If another startServer call has already published an engine, this one is stopped
                // rather than replacing it, so server never points to more than one engine.
                synchronized(startServerLock) {
                    if (server == null) {
                        server = engine
                    } else {
                        // Race: another thread already assigned a server; stop this one
                        AppLog.w(TAG, "startServer: race detected, stopping freshly-started engine")
                        try { engine.stop(gracePeriodMillis = 0L, timeoutMillis = 0L) } catch (_: Exception) {}
                    }
                }
                AppLog.i(TAG, "Ktor server started on port 8080")
            } catch (e: Exception) {
                AppLog.e(TAG, "Failed to start Ktor server", e)
            }
        }
        serverThread.name = "KtorServerThread"
        serverThread.start()

        // db is assigned here before the loops below read it, and AppLog.init hands the same
        // database to the logger.
        db = SmsDatabase.getInstance(this)
        AppLog.init(db)
        AppLog.i(TAG, "Service started")

        // SIM managers for DB sending
        val sdTelManag = arrayOfNulls<TelephonyManager>(2)
        val sdSmsManager = arrayOfNulls<SmsManager>(2)
        // Each manager is bound to the slot's active subscription, or is null when the slot has no
        // active subscription.
        sdTelManag[0] = getTelephonyManagerForSlot(this, 0)
        sdTelManag[1] = getTelephonyManagerForSlot(this, 1)
        sdSmsManager[0] = getSmsManagerForSlot(this, 0)
        sdSmsManager[1] = getSmsManagerForSlot(this, 1)
        AppLog.i(TAG, "SIM slot 0: tel=${sdTelManag[0] != null}, sms=${sdSmsManager[0] != null}")
        AppLog.i(TAG, "SIM slot 1: tel=${sdTelManag[1] != null}, sms=${sdSmsManager[1] != null}")
        // Housekeeping runs on slot 0 when both of its managers exist, otherwise on slot 1; with
        // only a SIM in slot 1 it is 1, and with no SIM at all it is also 1 but no loop runs, so
        // neither cleanup nor retry happens.
        housekeepingGsmId = if (sdTelManag[0] != null && sdSmsManager[0] != null) 0 else 1

        // Start a parallel coroutine for each SIM card
        sdTelManag[0]?.let {
            // A loop starts only for a slot where both the telephony and the SMS manager exist.
            sdSmsManager[0]?.let { it1 ->
                startDatabaseReadingLoop(
                    it, it1, 0
                )
            }
        }
        sdTelManag[1]?.let {
            sdSmsManager[1]?.let { it1 ->
                startDatabaseReadingLoop(
                    it, it1, 1
                )
            }
        }

        // Self-test SMS cron loop (fires selftestsms rules by cron expression)
        startSelfTestSmsLoop()
        }
    }

    // For ForegroundService and android doze
    private fun acquireWakeLock() {
        AppLog.i(TAG, "Acquiring the wakelock")
        val wifiManager = getSystemService(WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, this.javaClass.canonicalName)
        // Not reference counted, so the single release in stopWakeLock frees the lock however many
        // times it was acquired.
        wifiLock.setReferenceCounted(false)
        wifiLock.acquire() // release in stopWakeLock()

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Created here but not acquired; the repeating job does the first acquire.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.javaClass.canonicalName).apply {
            setReferenceCounted(false)
        }
        // Create and start repeating job
        wakeLockJob = startRepeatingWakelockJob(120.minutes.inWholeMilliseconds)
    }

    /**
     * With the 120-minute interval from acquireWakeLock, the lock is re-acquired every 7,200,000
     * ms for 7,199,000 ms, so it lapses just before the next pass and no acquire is ever left
     * without a timeout.
     */
    private fun startRepeatingWakelockJob(timeInterval: Long): Job {
        return serviceScope.launch {
            while (isActive) {
                // do work first
                try {
                    // On the first pass the lock is not held yet; a failed release is only logged
                    // and the acquire still follows.
                    wakeLock.release()
                } catch (e: Exception) {
                    Log.d(TAG, "ignore: cannot release the wakelock", e)
                }
                Log.d(TAG, "Acquiring the wakelock again")
                // then add (timeInterval - 1 second) milliseconds to not release
                // and reacquire at the same time
                wakeLock.acquire(timeInterval - 1.seconds.inWholeMilliseconds)
                // delay is cancellable, so cancelling wakeLockJob ends the loop here.
                delay(timeInterval)
            }
        }
    }

    /**
     * Each step catches its own errors, so a failure in one release does not skip the others.
     */
    private fun stopWakeLock() {
        AppLog.i(TAG, "stopWakeLock")
        if (::wifiLock.isInitialized) {
            try {
                if (wifiLock.isHeld) {
                    wifiLock.release()
                }
            } catch (e: Exception) {
                AppLog.w(TAG, "stopWakeLock: failed to release wifiLock", e)
            }
        }
        try {
            // The job is cancelled before the wakelock is released so it does not acquire the lock
            // again on a later pass.
            wakeLockJob?.cancel()
        } catch (e: Exception) {
            AppLog.w(TAG, "stopWakeLock: failed to cancel job: ${e.message}", e)
        }
        wakeLockJob = null
        if (::wakeLock.isInitialized) {
            try {
                if (wakeLock.isHeld) {
                    wakeLock.release()
                }
            } catch (e: Exception) {
                AppLog.w(TAG, "stopWakeLock: failed to release wakelock", e)
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        AppLog.w(TAG, "onTaskRemoved - app swiped from recents")
        // Ensure the service restarts itself after "recent" app swipe
        if (Params.autoRestart) {
            // 5000 ms later the restart broadcast fires; setNextAlarm reads the alarm manager and
            // pending intent set during the first full onStartCommand.
            setNextAlarm(5000)
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Teardown order: send loops, shared scope, server, locks, receiver, logger, then the flag and
     * the restart alarm.
     */
    override fun onDestroy() {
        AppLog.i(TAG, "onDestroy")
        // Cancelling a slot scope stops its send loop and also any pending status writes that
        // updateStatusAndReleaseLock launched there.
        try { if (serviceScopeLoopDB[0].isActive) serviceScopeLoopDB[0].cancel() } catch (e: Exception) {
            AppLog.w(TAG, "onDestroy: failed to cancel serviceScopeLoopDB[0]", e)
        }
        try { if (serviceScopeLoopDB[1].isActive) serviceScopeLoopDB[1].cancel() } catch (e: Exception) {
            AppLog.w(TAG, "onDestroy: failed to cancel serviceScopeLoopDB[1]", e)
        }
        // Stops the wakelock refresher and the self-test cron loop.
        try { serviceScope.cancel() } catch (e: Exception) {
            AppLog.w(TAG, "onDestroy: failed to cancel serviceScope", e)
        }
        synchronized(startServerLock) {
            try {
                // Gives in-flight requests up to 2000 ms to finish and forces the stop after 5000
                // ms in total.
                server?.stop(gracePeriodMillis = 2000, timeoutMillis = 5000)
            } catch (e: Exception) {
                AppLog.w(TAG, "onDestroy: failed to stop Ktor server", e)
            }
            server = null
        }
        // stopWakeLock() itself catches its own sub-errors; wrap the call so a
        // single failure can't abort the rest of onDestroy.
        try { stopWakeLock() } catch (e: Exception) {
            AppLog.w(TAG, "onDestroy: stopWakeLock threw", e)
        }
        if (::smsreceiver.isInitialized) {
            try { unregisterReceiver(smsreceiver) } catch (e: Exception) {
                AppLog.w(TAG, "onDestroy: failed to unregister smsreceiver", e)
            }
        }
        try { AppLog.shutdown() } catch (e: Exception) {
            // ignore
        }
        // Cleared so that a later onStartCommand on this instance runs the full setup again.
        initialized = false
        super.onDestroy()
        // Schedule next alarm AFTER super.onDestroy() but wrap in its own try/catch
        // so nothing prevents the alarm from being set.
        if (Params.autoRestart && ::alarmManager.isInitialized && ::pendingIntentCheckService.isInitialized) {
            try {
                // 15,000 ms after teardown the restart broadcast fires.
                setNextAlarm(15000) //set a next alarm for 15s
            } catch (e: Exception) {
                AppLog.w(TAG, "onDestroy: failed to set next alarm", e)
            }
        }
    }

    /**
     * Both alarmManager and pendingIntentCheckService must already be initialized by
     * onStartCommand before this is called.
     */
    internal fun setNextAlarm(inmillis: Long) {
        if (alarmManager.canScheduleExactAlarms()) {
            val rightNow = System.currentTimeMillis()
            // e.g. inmillis 15000 at time T schedules the broadcast at T + 15000 ms, wall clock.
            val wtoalarm = rightNow + inmillis
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wtoalarm,pendingIntentCheckService)
            Log.d(TAG, "Next alarm set in ${inmillis}ms")
        } else {
            // Without the exact-alarm permission, no alarm is set and only this warning remains.
            AppLog.w(TAG, "Cannot schedule exact alarm (permission missing)")
        }
    }

    /**
     * Assigned in startServer; every loop and helper that queries the database reads this
     * instance.
     */
    internal lateinit var db: SmsDatabase
    /**
     * Set by the registration check in onStartCommand; while false, each slot's send loop stops
     * after 100 sent SMS.
     */
    @Volatile internal var fullversion = false
    /**
     * Compiled from Params.regexValid in onStartCommand; validateNumber reads it.
     */
    internal var lstregex: List<Regex>? = null
    // Used to periodically check/restart the service
    internal lateinit var alarmManager: AlarmManager

    // LOOPS FOR SENDING SMS (2 SIM)
    private fun startDatabaseReadingLoop(telmanag: TelephonyManager, smsmanag: SmsManager, gsmId: Int) {
        // One iteration: daily purge and retry reset on housekeepingGsmId only, multipart
        // eviction, readiness check, fetch of a batch, then messages sent one at a time with a
        // random pause between them, from minMsWaitAfterSend to maxMsWaitAfterSend inclusive
        // because of the +1 on the exclusive bound.
        AppLog.i(TAG, "Starting DB reading loop for gsmId=$gsmId")
        serviceScopeLoopDB[gsmId].launch {
            // Declared var so the error handler below can replace both DAOs.
            var loopDaoOut = db.SmsOutDao()
            var loopDaoIn = db.SmsInDao()
            while (isActive) {
                try {
                // Delete old SMS (out) according to parameter
                if (gsmId == housekeepingGsmId && Date() >= nextSmsClean) // only one time for all 2 GSM ids
                {
                    // nextSmsClean starts at the instance creation time, so the first pass purges
                    // at once; a day count below 1 turns that purge off, and e.g. 30 days gives a
                    // cutoff of now minus 2,592,000,000 ms.
                    if (Params.delSmsoutOlderThanXDays >= 1) {
                        val targetDate: Date = Date(Date().time - Params.delSmsoutOlderThanXDays.days.inWholeMilliseconds)
                        AppLog.i(TAG, "Delete out rows older than $targetDate")
                        loopDaoOut.deleteOldRows(targetDate)
                    }
                    if (Params.delSmsinOlderThanXDays >= 1) {
                        val targetDate: Date = Date(Date().time - Params.delSmsinOlderThanXDays.days.inWholeMilliseconds)
                        AppLog.i(TAG, "Delete in rows older than $targetDate")
                        loopDaoIn.deleteOldRows(targetDate)
                    }
                    // Always purge log rows older than 7 days
                    val logPurgeDate: Date = Date(Date().time - 7.days.inWholeMilliseconds)
                    AppLog.i(TAG, "Delete log rows older than $logPurgeDate")
                    // Log rows are purged at a fixed 7-day age, whatever the SMS settings are.
                    AppLog.deleteOldLogs(logPurgeDate)
                    // The next purge is due 24 h of wall-clock time from now, so at most one purge
                    // per day among both loops.
                    nextSmsClean = Date(Date().time + (1.days.inWholeMilliseconds))
                }

                // Reset FAILED/EXPIRED SMS older than retryDelayMinutes back to WAITING (only one time for all 2 GSM ids)
                if (gsmId == housekeepingGsmId && Params.retryDelayMinutes > 0) {
                    // Runs on every pass, not daily; with retryDelayMinutes = 10, retryCutoff is
                    // 10 minutes ago and expiredCutoff is 30 minutes ago, and retryFailedSms
                    // decides how each is used.
                    val retryCutoff = Date(Date().time - Params.retryDelayMinutes.minutes.inWholeMilliseconds)
                    val expiredCutoff = Date(Date().time - (Params.retryDelayMinutes * 3).minutes.inWholeMilliseconds)
                    val retried = loopDaoOut.retryFailedSms(1, retryCutoff, expiredCutoff)
                    if (retried > 0) {
                        AppLog.i(TAG, "Retried $retried failed SMS (reset to WAITING)")
                    }
                }

                // Evict stale multipart tracking entries (>10 min old)
                run {
                    val now = System.currentTimeMillis()
                    // Eviction runs at most once every 10 minutes, dropping trackers created over
                    // 10 minutes ago so that SMS whose parts never all report do not stay in the
                    // map.
                    if (now >= nextMultipartEvict) {
                        val cutoff = now - 10.minutes.inWholeMilliseconds
                        if (multipartTracking.entries.removeAll { it.value.createdAt < cutoff }) {
                            Log.d(TAG, "Evicted stale multipartTracking entries")
                        }
                        nextMultipartEvict = now + 10.minutes.inWholeMilliseconds
                    }
                }

                // Check SIM state, airplane mode, service availability
                // Skip until all prerequisites are verified
                val messages = if (!enabled) {
                    // While sending is disabled, no rows are read and each pass just waits
                    // DELAYBETWEENSELECT.
                    null
                } else {
                    val simState = telmanag.simState
                    val airplaneOn = isAirplaneModeOn(this@HttpService)
                    val serviceAvailable = isServiceAvailable(telmanag)
                    Log.d(TAG, "Get out msg? gsmid: ${gsmId}, simstate: $simState, airplane: $airplaneOn, service: $serviceAvailable")
                    // Rows are read only with the SIM ready, airplane mode off and a signal level
                    // of at least 1 with a network operator; otherwise the same idle wait applies.
                    if (simState == TelephonyManager.SIM_STATE_READY && !airplaneOn && serviceAvailable) {
                        // The batch is fixed once read, so rows queued later wait for the next
                        // select.
                        loopDaoOut.getSmsToSend(gsmId)
                    } else {
                        null
                    }
                }
                // A null result and an empty batch both take the idle wait.
                if (messages.isNullOrEmpty()) {
                // Add a delay to wait DELAYBETWEENSELECT if there are no message in BDD to send
                    delay(Params.DELAYBETWEENSELECT)
                    continue
                }
                // Send MSG
                for (message in messages) {
                    // The counter is kept in memory on this service instance; cancel() here
                    // cancels this loop's own coroutine, so after the break the while condition
                    // fails and the loop ends.
                    if (!fullversion && nbSmsSent.get(gsmId) >= 100) {
                        AppLog.w(TAG, "Free limit reached (100) on gsmId=$gsmId, stopping send loop")
                        cancel()
                        break
                    }
                    // Disabling stops the batch before the next message; the rows left unsent keep
                    // their status and are read again later.
                    if (!enabled) {
                        Log.i(TAG, "Sending disabled, breaking out of send loop gsmId=$gsmId")
                        break
                    }
                    // The flag is consumed (reset to false) and the rest of the batch is dropped
                    // so the next pass does a fresh select.
                    if (forcenewselect[gsmId]) {
                        forcenewselect[gsmId] = false
                        break
                    }
                    AppLog.d(TAG, "Sending... gsmid: ${gsmId}, smsid: ${message.id}")
                    // Check if the message has expired
                    val lim = message.dteLim
                    // A row past its dteLim becomes EXPIRED without being sent, and skips the
                    // pause between sends as well.
                    if (lim != null && Date() > lim) {
                        Log.i(TAG, "SMS expired: smsid=${message.id}, gsmId=$gsmId, dteLim=$lim")
                        loopDaoOut.updateStatus(message.id, "EXPIRED")
                        continue
                    }
                    // "DUMMY" numbers never reach the radio: the row is marked SENT at once and
                    // counted like a success.
                    if (message.number == "DUMMY") {
                        loopDaoOut.updateStatus(message.id, "SENT") // dummy sms has always SENT status

                        // Increment smsSend counter directly (skip the full updateStatusAndReleaseLock
                        // + multipart tracking overhead that's there for real SMS)
                        nbSmsSent.incrementAndGet(gsmId)
                        consecutiveErrors.set(gsmId, 0)
                    } else {
                        // The row is marked in progress before the radio call, and its status is
                        // overwritten twice more: by the returned result, then by the broadcast.
                        loopDaoOut.updateStatus(message.id, "SENDING")
                        val result = sendSmsWithStatus(this@HttpService,message.id, message.number, message.msg, smsmanag, message.gsmId)
                        AppLog.d(TAG, "Sending status gsmid: ${gsmId}, smsid: ${message.id}, result: $result")
                        loopDaoOut.updateStatus(message.id, result)
                        // WAITINGSTATUS means the parts were handed to SmsManager; the loop then
                        // blocks until this id's final status is published, and on timeout the row
                        // keeps WAITINGSTATUS and the loop moves on.
                        if (result != "WAITINGSTATUS") // means exception before sending sms
                        {
                            // A failed hand-off counts toward consecutiveErrors, which isSimStuck
                            // compares with CONSECUTIVE_ERROR_THRESHOLD.
                            consecutiveErrors.incrementAndGet(gsmId)
                            AppLog.w(TAG, "Exception sending gsmid: ${gsmId}, smsid: ${message.id}, consecutiveErrors: ${consecutiveErrors.get(gsmId)}")
                        } else {
                            // if sending has started, the final status is set by the broadcast
                            // --> wait for the change of lastStatusSmsId and do not send another msg meanwhile
                            waitForChangeOrTimeout(lastStatusSmsId[gsmId], Params.sentIntentMsTimeout, message.id)
                        }
                    }
                    // wait between each SMS
                    delay(Random.nextInt(Params.minMsWaitAfterSend, Params.maxMsWaitAfterSend + 1).toLong()) //wait between min and max
                } //for
                } catch (e: CancellationException) {
                    // Must re-throw cancellation for normal coroutine shutdown
                    throw e
                } catch (e: Exception) {
                    // Any other error drops the rest of the batch, waits 5000 ms and goes on with
                    // the next while pass.
                    AppLog.e(TAG, "Error in DB reading loop gsmId=$gsmId, restarting loop iteration...", e)
                    delay(5000)
                    // re-acquire DAOs in case database reopened
                    try {
                        loopDaoOut = db.SmsOutDao()
                        loopDaoIn = db.SmsInDao()
                    } catch (retryEx: Exception) {
                        AppLog.e(TAG, "Failed to re-acquire DAOs gsmId=$gsmId", retryEx)
                    }
                }
            } //while true
        } //serviceScopeLoopDB
    }

    /**
     * True when smsIdFlow reaches targetValue within timeout ms, false on timeout.
     */
    private suspend fun waitForChangeOrTimeout(smsIdFlow: MutableStateFlow<Long>, timeout: Long,targetValue : Long): Boolean {
        // A timeout makes withTimeoutOrNull return null, which maps to false.
        return withTimeoutOrNull(timeout) {
            // StateFlow hands over its current value first, so if the final status for targetValue
            // was published before the wait began, this returns at once.
            smsIdFlow.first { it == targetValue }
            true
        } ?: false
    }


    /**
     * Inserts a self-test SMS for this rule, one row per SIM slot (1 row if no 2nd SIM).
     */
    internal suspend fun fireSelfTestSms(rule: SelfTestSms, trigger: String) {
        val number = rule.number
        val pingHost = rule.pingHost
        // An invalid number is still inserted, as REJECTED, so it is recorded but never sent.
        val valid = validateNumber(number)
        // The status body is built once and shared by the rows of every slot.
        val body = buildSelfTestStatus(pingHost)
        // One row per slot with an active subscription, or one row for slot 0 when there is none.
        val slots = (0..1).filter { getTelephonyManagerForSlot(this, it) != null }.ifEmpty { listOf(0) }
        val dao = db.SmsOutDao()
        val now = Date()
        // 300,000 ms = 5 minutes; the send loop marks the row EXPIRED if it is not picked up
        // before then.
        val dteLim = Date(now.time + 300_000L)  // skip if not sent within 5 minutes
        for (slot in slots) {
            dao.insertItem(
                SmsOut(
                    number = number,
                    msg = body,
                    dteCre = now,
                    gsmId = slot,
                    priority = 1,
                    status = if (valid) "WAITING" else "REJECTED",
                    dteLim = dteLim,
                )
            )
        }
        AppLog.i(TAG, "SelfTestSms fired ($trigger) id=${rule.id}, number=$number, slots=$slots, valid=$valid, dteLim=$dteLim")
    }

    /**
     * Self-test SMS scheduler: on each minute boundary, fire the auto status rules whose cron
     * expression matches the current minute.
     */
    private fun startSelfTestSmsLoop() {
        AppLog.i(TAG, "Starting SelfTestSms cron loop")
        // Each pass checks every enabled rule, then sleeps until the next minute boundary, so each
        // rule is checked about once a minute.
        serviceScope.launch {
            while (isActive) {
                try {
                    val now = java.time.LocalDateTime.now()
                    // minuteKey is epoch ms divided by 60,000; e.g. 120,500 ms gives key 2, and
                    // every time in that minute gives the same key.
                    val minuteKey = System.currentTimeMillis() / 60_000L
                    
                    val dao = db.SelfTestSmsDao()
                    
                    val rules = dao.getEnabled()
                    
                    for (rule in rules) {
                        try {
                            if (CronUtil.matches(rule.cron, now)) {
                                val lastFired = selfTestSmsLastFired[rule.id]
                                // The key is stored before firing, so even if fireSelfTestSms
                                // throws, the rule does not fire twice in the same minute.
                                if (lastFired == null || lastFired != minuteKey) {
                                    selfTestSmsLastFired[rule.id] = minuteKey
                                    fireSelfTestSms(rule, "cron")
                                }
                            }
                        } catch (e: Exception) {
                            // A bad cron expression or a failed insert skips only that rule.
                            AppLog.w(TAG, "SelfTestSms evaluation failed for id=${rule.id}, cron='${rule.cron}'", e)
                        }
                    }
                } catch (e: CancellationException) {
                    throw e 
                } catch (e: Exception) {
                    AppLog.e(TAG, "Error in SelfTestSms loop", e)
                }
                
                // delay until the next minute boundary
                val nowMillis = System.currentTimeMillis()
                // e.g. with now % 60,000 = 45,250 the delay is 14,750 ms; exactly on a boundary it
                // is a full 60,000 ms.
                val nextMinuteDelay = 60_000L - (nowMillis % 60_000L)
                delay(nextMinuteDelay)
            }
        }
    }

    /**
     * Builds a compact self-test status message: battery, uptime, ping result,
     * local server health and last send request time.
     */
    private suspend fun buildSelfTestStatus(pingHost: String?): String {
        // -1 stands for a battery level that could not be read.
        val bat = try { getBatteryLevel(this) } catch (e: Exception) { -1 }
        // Measured from startTimeMillis, the elapsedRealtime when this service instance was
        // created.
        val up = getUptimeFormat(startTimeMillis)
        val ping = if (pingHost.isNullOrBlank()) "skip" else
            try {
                withContext(Dispatchers.IO) {
                    // isReachable waits up to 3000 ms; a host that cannot be resolved throws and
                    // gives ERR.
                    if (InetAddress.getByName(pingHost).isReachable(3000)) "OK" else "KO"
                }
            } catch (e: Exception) { "ERR" }
        // Yields OK, KO(HTTPcode) or ERR.
        val health = try { withContext(Dispatchers.IO) { fetchLocalHealthz() } } catch (e: Exception) { "ERR" }
        // "-" until an API send request has recorded a time; otherwise month-day hour:minute in
        // the device time zone.
        val sendAt = if (lastSendSmsApiTime == 0L) "-" else SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH).format(Date(lastSendSmsApiTime))

        // ERROR is prefixed only when ping or server starts with KO or ERR; "skip" and "OK" never
        // trigger it.
        val hasError = listOf(ping, health).any { it.startsWith("KO") || it.startsWith("ERR") }
        // e.g. "SendSMSApi * bat:87% * up:0:01:02:03 * ping:OK * server:OK * lastSendReq:-".
        return "${if (hasError) "ERROR " else ""}SendSMSApi * bat:$bat% * up:$up * ping:$ping * server:$health * lastSendReq:$sendAt"
    }

    /**
     * Validates a ping host: only plain IPv4 literals are accepted.
     */
    internal fun isValidIpv4(value: String): Boolean = IPV4_REGEX.matches(value)

    /**
     * Self-check of the local HTTP server (started internally), kept separate from the ping result because
     * the server can be down while the carrier/network ping is ok.
     */
    private fun fetchLocalHealthz(): String {
        return try {
            // Calls this app's own /healthz over loopback without credentials, which works because
            // that route is outside the authenticate block.
            val conn = URL("http://127.0.0.1:8080/healthz").openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            conn.useCaches = false
            val code = conn.responseCode
            // Close the response stream so the HttpURLConnection can be recycled
            try {
                // The body is read from inputStream on 200 and from errorStream otherwise; each is
                // closed without being read.
                if (code == 200) conn.inputStream?.close() else conn.errorStream?.close()
            } catch (_: Exception) { /* ignore */ }
            if (code == 200) "OK" else "KO(HTTP$code)"
        } catch (e: Exception) {
            AppLog.w(TAG, "SelfTest /healthz check failed", e)
            "ERR"
        }
    }

    // --- KTOR ROUTING ---
    private fun Application.configureRouting() {
        // SIM managers are looked up once when the server starts, so routes do not see SIM changes
        // made afterwards.
        val telmanags = arrayOfNulls<TelephonyManager>(2)
        telmanags[0] = getTelephonyManagerForSlot(this@HttpService, 0)
        telmanags[1] = getTelephonyManagerForSlot(this@HttpService, 1)

        // /healthz is placed outside authenticate, so it answers without digest credentials.
        routing {
        // Public: healthcheck (no auth)
        get("/healthz") { handleHealthz(telmanags) }

        // Auth-protected routes
        authenticate("myDigestAuth") {

        get("/") { handleRoot(telmanags) }

        // API v1 routes
        get("api/v1/status") { handleStatus(telmanags) }
        get("api/v1/start") { handleStart() }
        get("api/v1/stop") { handleStop() }
        get("api/v1/abort") { handleAbort() }
        get("api/v1/retryfailed") { handleRetryFailed() }
        get("api/v1/senddummy") { handleSendDummy() }
        get("api/v1/setprm") { handleSetPrm() }
        get("api/v1/getsmsout") { handleGetSmsOut() }
        get("api/v1/getsmsin") { handleGetSmsIn() }
        get("/api/v1/sendsms") { handleSendSms() }
        get("/api/v1/getsmsstatus") { handleGetSmsStatus() }
        get("/api/v1/logs") { handleLogs() }
        get("/api/v1/validatenumber") { handleValidateNumber() }
        get("/api/v1/setpwd") { handleSetPwd() }
        // CSV import is the only POST route; it gets the SIM managers for round-robin slot choice.
        post("/api/v1/importcsv") { handleImportCsv(telmanags) }
        staticResources("js", "files/js") {
            cacheControl { listOf(CacheControl.MaxAge(maxAgeSeconds = 15 * 60)) }
        }

        // GET page routes (web admin UI)
        get("/sendsms.html") { handleSendSmsPage(telmanags) }
        get("/importcsv.html") { handleImportCsvPage(telmanags) }
        get("/logs.html") { handleLogsPage() }
        get("/selftestsms.html") { handleSelfTestSmsPage() }

        // Self-test sms status schedule management API
        get("api/v1/getselftestsms") { handleGetSelfTestSms() }
        get("api/v1/addselftestsms") { handleAddSelfTestSms() }
        get("api/v1/setselftestsms") { handleSetSelfTestSms() }
        get("api/v1/runselftestsms") { handleRunSelfTestSms() }
        get("api/v1/delselftestsms") { handleDelSelfTestSms() }

        // Second static route : files/xxx ---> /xxx
        staticResources("", "files") {}

        get("api/v1/stopservice") { handleStopService() }
        // Registration (full version)
        get("api/v1/register") { handleRegister() }
        }
    }
    }

    // CSV import: each line is "number<TAB>msg".
    // gsmId null = round-robin across the valid SIMs, otherwise the given SIM only.
    internal suspend fun parseTabSeparatedStream(inputStream: ByteReadChannel,gsmId : Int?,telmanags : Array<TelephonyManager?>) {
        val daoTmp = db.SmsOutDao()
        // The whole body is read into memory on the IO dispatcher before any row is inserted;
        // readUTF8Line returns null at end of stream.
        val lines = withContext(Dispatchers.IO) {
            val result = mutableListOf<String>()
            while (true) {
                val line = inputStream.readUTF8Line() ?: break
                result.add(line)
            }
            result
        }
        AppLog.i(TAG, "CSV import: parsing ${lines.size} lines, gsmId=${gsmId ?: "round-robin"}")
        for (line in lines) {
            val parts = line.split("\t")
            // Lines without a tab are skipped without any log entry.
            if (parts.size >= 2) {
                val number = parts[0]
                // The fields after the first are joined again, so tabs inside the message survive:
                // "123\thello\tworld" gives number "123" and msg "hello\tworld".
                val msg = parts.drop(1).joinToString("\t")
                // In round-robin mode each line draws its own slot, so consecutive lines alternate
                // when both SIMs exist.
                val actualGsmId = gsmId ?: getNextGsmId(telmanags)
                // Numbers that fail validateNumber are still inserted, as REJECTED.
                daoTmp.insertItem(SmsOut(number=number, msg=msg, dteCre=Date(), gsmId=actualGsmId, status=if(validateNumber(parts[0])) "WAITING" else "REJECTED"))
            } 
        } 
    }

    private fun getNextGsmId(telmanags: Array<TelephonyManager?>): Int {
        // Slot 1 missing gives 0, slot 0 missing gives 1, both missing also gives 0, and both
        // present alternates through the counter.
        return if (telmanags[1] == null) 0 else if (telmanags[0] == null) 1 else {
            //round robin
            RoundRobinCounter() % 2
        }
    }

    /**
     * One counter shared by the whole process; getAndIncrement returns 0, 1, 2, … so % 2 yields 0,
     * 1, 0, 1.
     */
    object RoundRobinCounter {
        private val x = AtomicInteger(0)
        operator fun invoke(): Int {
            return x.getAndIncrement()
        }
    }

    // True when no regex is configured, otherwise True ONLY if number matches.
    internal fun validateNumber(num : String?): Boolean {
        try {
            // Order matters: an empty number is rejected before the no-regex case would accept it,
            // and "DUMMY" passes only once a regex is configured.
            if (num.isNullOrEmpty()) return false
            if (Params.regexValid.isNullOrEmpty()) return true
            if (num=="DUMMY") return true
            // lstregex should be always filled if regexValid is itself filled; this is just to prevent any crashes,
            // if a bug appears, in any case, user will see it in tests and will have to fill it
            return (lstregex ?: return true).any { it.matches(num) }
        } catch (e: Exception) {
            // An exception from matching counts as invalid.
            AppLog.w(TAG, "Regex validation error for number '$num'", e)
            return false
        }
    }

    internal fun getBatteryLevel(context: Context): Int {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Percent charge, 0 to 100.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    internal fun getPhoneCarrier(context: Context, gsmId: Int): String {
        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // The slot must have an active subscription here; the carrier name is read straight from
        // its info.
        return subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(gsmId).carrierName.toString()
    }

    // Available system memory in MB
    internal fun getAvailableMemory(context: Context): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // Bytes to MB by integer division: 1,610,612,736 bytes gives 1536.
        return memoryInfo.availMem / 1024L / 1024L
    }

    // (used, max) Java heap of the app in MB
    internal fun getAppHeapMemoryMB(): Pair<Long, Long> {
        val runtime = Runtime.getRuntime()
        // Used heap is allocated minus free; max is the heap limit the runtime will grow to.
        val usedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L
        val maxMB = runtime.maxMemory() / 1024L / 1024L
        return usedMB to maxMB
    }

    internal fun getNativeHeapAllocatedMB(): Long {
        return Debug.getNativeHeapAllocatedSize() / 1024L / 1024L
    }

    // Elapsed time since lastTime as d:hh:mm:ss
    internal fun getUptimeFormat(lastTime: Long?): String {
        // null gives "never"; otherwise e.g. elapsed 90,061,000 ms is 1 day, 1 h, 1 min, 1 s,
        // formatted "1:01:01:01".
        if (lastTime == null) return "never"
        val elapsed = SystemClock.elapsedRealtime() - lastTime
        val days = TimeUnit.MILLISECONDS.toDays(elapsed)
        val hours = TimeUnit.MILLISECONDS.toHours(elapsed) % 24L
        val mins = TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60L
        val secs = TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60L
        return String.format(Locale.ENGLISH, "%d:%02d:%02d:%02d", days, hours, mins, secs)
    }

    // (SIM status text, signal level)
    internal fun checkSIMStatusAndStrength(telmanag: TelephonyManager?): Pair<String?, Int?> {
        // Without a manager for the slot, both values are null.
        if (telmanag == null) return null to null
        return when (telmanag.simState) {
            TelephonyManager.SIM_STATE_ABSENT -> "no SIM card" to null
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> "locked, requires PIN" to null
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> "locked, requires PUK" to null
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "network locked" to null
            // Only the ready state can carry a signal level, and only when signal strength is
            // available; the operator check decides between registered and not.
            TelephonyManager.SIM_STATE_READY -> {
                if (isAirplaneModeOn(this)) {
                    "radio off (airplane mode)" to null
                } else {
                    val signalStrength = telmanag.signalStrength
                    if (signalStrength == null) {
                        "no service" to null
                    } else if (!telmanag.networkOperator.isNullOrEmpty()) {
                        "ready" to signalStrength.level
                    } else {
                        "not registered on network" to signalStrength.level
                    }
                }
            }
            TelephonyManager.SIM_STATE_NOT_READY -> "not ready" to null
            TelephonyManager.SIM_STATE_PERM_DISABLED -> "permanently disabled" to null
            else -> "unknown SIM state" to null
        }
    }

    // Label of the default SMS app
    internal fun getDefaultSmsAppPackageName(context: Context): String {
        var packageNameSms: String? = null
        try {
            val roleManager = getSystemService(RoleManager::class.java)
            // If this app holds the SMS role, its own package is reported; otherwise the system
            // default SMS package is used.
            packageNameSms = if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)
                && roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                packageName
            } else {
                Telephony.Sms.getDefaultSmsPackage(context)
            }
        } catch (e: Exception) {
        }
        // No package, or an exception above, gives the "unknown" string resource.
        return packageNameSms?.let {
            try {
                // The package is turned into its user-visible label; a package that is not
                // installed falls back to "unknown".
                val applicationInfo = packageManager.getApplicationInfo(it, 0)
                packageManager.getApplicationLabel(applicationInfo).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                getString(R.string.unknown)
            }
        } ?: getString(R.string.unknown)
    }

    fun getTelephonyManagerForSlot(context: Context, slotId: Int): TelephonyManager? {
        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // null when the slot has no active subscription, which also keeps that slot's send loop
        // from starting and its route manager null.
        val subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId) ?: return null
        return context.getSystemService(TelephonyManager::class.java)
            .createForSubscriptionId(subscriptionInfo.subscriptionId)
    }

    fun getSmsManagerForSlot(context: Context, slotId: Int): SmsManager? {
        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // Same lookup as the telephony manager, so both managers of one slot are bound to the same
        // subscription.
        val subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId) ?: return null
        return context.getSystemService(SmsManager::class.java)
            .createForSubscriptionId(subscriptionInfo.subscriptionId)
    }

    internal fun isDeviceCharging(context: Context): Boolean {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return batteryManager.isCharging
    }

    // A SIM is considered stuck after 5 consecutive send errors
    internal fun isSimStuck(telmanag: TelephonyManager?, gsmId: Int): Boolean {
        // A slot without a telephony manager is never reported stuck, whatever its error count.
        return telmanag != null && consecutiveErrors.get(gsmId) >= Params.CONSECUTIVE_ERROR_THRESHOLD
    }

    internal fun isDbOk(): Boolean {
        return try {
            // Any read failure, including an unopened database, yields false.
            db.openHelper.readableDatabase.query("SELECT 1").use { it.moveToFirst() }
        } catch (e: Exception) {
            false
        }
    }

    private fun isAirplaneModeOn(context: Context): Boolean {
        // Airplane mode counts as on for any non-zero setting; a missing setting defaults to 0,
        // off.
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    // Signal level >= 1 and registered on a network operator
    private fun isServiceAvailable(telmanag: TelephonyManager?): Boolean {
        if (telmanag == null) return false
        try {
            val signalStrength = telmanag.signalStrength ?: return false
            // Signal level ranges from 0 to 4, so 0 (no usable signal) or an empty operator means
            // no service.
            if (signalStrength.level >= 1 && !telmanag.networkOperator.isNullOrEmpty()) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    // Sends the SMS (multipart if needed); the final status comes back through SentSMSReceiver
    private fun sendSmsWithStatus(context: Context, smsId: Long, phoneNumber: String, message: String,
                                  smsManager: SmsManager, gsmId: Int): String {
        // divideMessage splits by the encoding's per-part limit; short text gives a single part.
        val parts = smsManager.divideMessage(message)
        Log.i(TAG, "SMS to $phoneNumber split into ${parts.size} parts (smsId=$smsId, gsmId=$gsmId)")
        val sentIntents = ArrayList<PendingIntent>()
        // Request codes run from 1 to the part count; the smsId in the Uri fragment makes intents
        // of different SMS distinct, because PendingIntent matching compares data but not extras.
        for (partNumber in 1..parts.size) {
            sentIntents.add(
                PendingIntent.getBroadcast(
                    context,
                    partNumber,
                    Intent(
                        ACTION_SMS_SENT,
                        Uri.fromParts("app", "net.quatavik.android.sendsmsapi", smsId.toString())
                    )
                        .setPackage(context.packageName)
                        .putExtra(EXTRA_TOTAL_PARTS, parts.size)
                        .putExtra(EXTRA_PART_NUMBER, partNumber)
                        .putExtra(EXTRA_GSM_ID, gsmId),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        return try {
            // No delivery intents are passed, so only the sent result of each part comes back.
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null)
            "WAITINGSTATUS"
        } catch (e: Exception) {
            // On EXCEPTION no part broadcast will arrive, so the send loop does not wait.
            AppLog.e(TAG, "Exception sending SMS to $phoneNumber", e)
            "EXCEPTION"
        }
    }

    /**
     * The first part result creates a tracker with totalParts; a non-null result from recordPart
     * is taken as final and removes the entry, and trackers that never complete are dropped by the
     * send loop's 10-minute eviction.
     */
    fun recordPartResult(smsId: Long, totalParts: Int, errorMessage: String?): String? {
        val tracking = multipartTracking.computeIfAbsent(smsId) { MultipartTracker(totalParts) }
        val result = tracking.recordPart(errorMessage)
        if (result != null) multipartTracking.remove(smsId)
        return result
    }

    /**
     * The id is published before the database write, so the waiting send loop resumes at once; the
     * write runs asynchronously in the slot's scope and may finish after the loop has moved on.
     */
    fun updateStatusAndReleaseLock(gsmId: Int, smsId: Long, result: String) {
        // Tell the DB reading loop's waitForChangeOrTimeout to stop waiting.
        lastStatusSmsId[gsmId].value = smsId
        serviceScopeLoopDB[gsmId].launch {
            db.SmsOutDao().updateStatus(smsId, result)
        }
        // Any result other than "SENT" counts as an error toward isSimStuck.
        if (result == "SENT") {
            nbSmsSent.incrementAndGet(gsmId)
            consecutiveErrors.set(gsmId, 0)
            Log.d(TAG, "SMS sent OK gsmid=$gsmId, smsid=$smsId")
        } else {
            consecutiveErrors.incrementAndGet(gsmId)
            AppLog.w(TAG, "Send error via broadcast gsmid: $gsmId, smsid: $smsId, result: $result, consecutiveErrors: ${consecutiveErrors.get(gsmId)}")
        }
    }

    //Create notification
    private fun createNotification(): Notification {
        // Must use CHANNEL_ID, the channel created at the start of onStartCommand.
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Send Sms Api is Running")
            .setContentText("Tap to return to app")
            .setSmallIcon(R.drawable.business_messages_24dp_f3f3f3_fill0_wght400_grad0_opsz24)
        
        // Add a PendingIntent so users can reopen the activity from the notification
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; the PendingIntent is immutable.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        
        return builder.build()
    }
}
