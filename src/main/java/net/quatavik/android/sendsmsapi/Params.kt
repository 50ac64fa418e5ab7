package net.quatavik.android.sendsmsapi

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

object Params {
    /** Timeout for the sent intent [milliseconds] */
    @Volatile
    var sentIntentMsTimeout: Long = 60 * 1000

    /** Min time between SMS during one batch [milliseconds] */
    @Volatile
    var minMsWaitAfterSend: Int = 4 * 1000

    /** Max time between SMS during one batch [milliseconds] */
    @Volatile
    var maxMsWaitAfterSend: Int = 5 * 1000

    /** Max number of "free" SMS */
    const val FREELIMIT = 100L

    /** Request code alarm manager alarm */
    const val REQUEST_CODE_ALARM = 6472

    /** Regex used for validation. */
    @Volatile
    var regexValid: String? = null

    /** ms between select on database */
    val DELAYBETWEENSELECT: Long = 2.seconds.inWholeMilliseconds

    const val TRUESEND = true

    /** Admin password. */
    @Volatile
    var pwd: String? = "admin"

    /** If Auto restart is enabled */
    @Volatile
    var autoRestart: Boolean = false

    /** Time between 2 checks to see if service is alive with alarm [milliseconds] */
    val MSCHECKSERVICEALARM: Long = 5.minutes.inWholeMilliseconds

    /** Time between 2 checks to see if service is alive with PeriodicWorkRequest [seconds] */
    val SECCHECKSERVICEWORKER: Long = 1789.seconds.inWholeSeconds

    /** Minimum required signal strength for SMS sending */
    const val MINSIGNALSTRENGTH = 1

    /** Threshold of consecutive errors */
    const val CONSECUTIVE_ERROR_THRESHOLD = 5

    /** Days to keep SMSOUT records */
    @Volatile
    var delSmsoutOlderThanXDays: Int = 30

    /** Days to keep SMSIN records */
    @Volatile
    var delSmsinOlderThanXDays: Int = 30

    /** Retry delay in minutes */
    @Volatile
    var retryDelayMinutes: Int = 0
}
