/*
 * Gathers process, device and per-SIM figures from HttpService state and helper functions into
 * StatusModel and SimModel values. statusModel reads no request input. A failure while reading the
 * battery shows as the localized unknown text instead of failing the whole model. simModel reads
 * the waiting count from the database on the calling thread, and derives its flags from the slot's
 * manager and signal reading.
 */
package net.quatavik.android.sendsmsapi

import android.telephony.TelephonyManager

// Builds the status and per-SIM models shown by api/v1/status and the home page.

internal fun HttpService.statusModel(): StatusModel {
    // getAppHeapMemoryMB returns a pair, split here into used and maximum heap.
    val (heapUsed, heapMax) = getAppHeapMemoryMB()
    // Gives e.g. "57%" or "57% (charging)".
    val bat = try {
        "${getBatteryLevel(this)}%" + if (isDeviceCharging(this)) " (charging)" else ""
    } catch (e: Exception) {
        getString(R.string.unknown)
    }
    return StatusModel(
        ver = Utils.getVersionName(this),
        verCode = Utils.getVersionCode(this),
        bat = bat,
        mem = getAvailableMemory(this),
        appHeapUsed = heapUsed,
        appHeapMax = heapMax,
        nativeHeapMB = getNativeHeapAllocatedMB(),
        phoneuptime = getUptimeFormat(0L),
        uptime = getUptimeFormat(startTimeMillis),
        smsapp = getDefaultSmsAppPackageName(this),
        status = enabled,
        wifiLockOn = wifiLock.isHeld.toString(),
        wakeLockOn = wakeLock.isHeld.toString(),
        lastRestartAlarm = getUptimeFormat(SmsBroadcastReceiver.last_action_restart),
    )
}

/** A slot without SIM (no active subscription) is hidden: disp "none". */
internal fun HttpService.simModel(telmanags: Array<TelephonyManager?>, gsmId: Int): SimModel {
    val telmanag = telmanags[gsmId]
    val (status, strength) = checkSIMStatusAndStrength(telmanag)
    // The carrier is looked up only for a slot with a manager, and stays null otherwise.
    val carrier = if (telmanag != null) getPhoneCarrier(this, gsmId) else null
    // Both flags are false for a slot without a manager. A present SIM with no strength reading
    // counts as 0, so it is weak whenever MINSIGNALSTRENGTH is above 0. nbcmt is always null.
    return SimModel(
        carrier = carrier,
        strength = strength,
        status = status,
        nbsms = nbSmsSent.get(gsmId),
        nbwait = db.SmsOutDao().getNbWaitingSms(gsmId),
        disp = if (telmanag != null) "block" else "none",
        nbcmt = null,
        consecErrors = consecutiveErrors.get(gsmId),
        stuck = isSimStuck(telmanag, gsmId),
        statusNotReady = telmanag != null && status != "ready",
        weakSignal = telmanag != null && (strength ?: 0) < Params.MINSIGNALSTRENGTH,
    )
}
