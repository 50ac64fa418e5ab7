/*
 * Holds one snapshot of device and app status values as a single data class record.
 */
package net.quatavik.android.sendsmsapi

/**
 * Only the last three fields are var, so they can be set after construction.
 */
data class StatusModel(val ver: String?, val verCode: Long, val bat: String, val mem: Long?, val appHeapUsed: Long, val appHeapMax: Long, val nativeHeapMB: Long?, val phoneuptime: String?, val uptime: String?, val smsapp: String?, val status: Boolean, var wifiLockOn: String?, var wakeLockOn: String?, var lastRestartAlarm: String?)
