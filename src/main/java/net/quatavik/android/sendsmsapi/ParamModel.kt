package net.quatavik.android.sendsmsapi

/**
 * Snapshot of the configurable parameters.
 */
data class ParamModel(
    val minMsWaitAfterSend: Int,
    val maxMsWaitAfterSend: Int,
    val sentIntentMsTimeout: Long,
    val delSmsoutOlderThanXDays: Int,
    val delSmsinOlderThanXDays: Int,
    val autoStartOnBoot: Boolean,
    val regex: String?,
    val autoRestart: Boolean,
    val autoRestartPerm: String?,
    val retryDelayMinutes: Int,
)
