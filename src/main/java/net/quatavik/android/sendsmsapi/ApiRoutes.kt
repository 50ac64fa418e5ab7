/*
 * Turns the query parameters of HTTP requests into reads and writes on HttpService state and its
 * DAOs, and answers with plain text or JSON. Handlers that read parameters run inside answer. The
 * parsing helpers can then throw BadParameter from any depth, and the request ends with that
 * exception's status and one-line message instead of a body. Handlers parse their parameters
 * before they write anything. Being extensions with HttpService as context receiver, they reach
 * db, enabled, the SIM counters and the service's own methods directly.
 */
package net.quatavik.android.sendsmsapi

import android.telephony.TelephonyManager
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

// Handlers of the /healthz and /api/v1 routes of HttpService.configureRouting().
// GET query parameters; a missing or malformed one answers 400 with one line naming it, an
// unknown id 404. Rows go out through gsonWithDate, other answers through gson.

private const val TAG = "ApiRoutes"

/**
 * Carries the text and status of a refused request. The status defaults to 400, and callers pass
 * 404 for an unknown row, 409 for an ambiguous extid and 403 for a failed registration. It is
 * thrown only from code that runs inside answer.
 */
private class BadParameter(message: String, val status: HttpStatusCode = HttpStatusCode.BadRequest) : Exception(message)

/** Runs [block], answering a [BadParameter] with its status and one line of text. */
private suspend fun RoutingContext.answer(block: suspend () -> Unit) {
    /**
     * Only BadParameter is caught here; any other exception goes on to the caller.
     */
    try {
        block()
    } catch (e: BadParameter) {
        // Every BadParameter built in this file has a message, so the elvis only satisfies the
        // nullable type.
        call.respondText(e.message ?: "", status = e.status)
    }
}

/**
 * Pass withDates for bodies holding row Date fields. Anything else is serialized by gson, and the
 * text goes out as JSON with status 200.
 */
private suspend fun RoutingContext.respondJson(body: Any?, withDates: Boolean = false) =
    call.respondText((if (withDates) gsonWithDate else gson).toJson(body), ContentType.Application.Json)

/**
 * Returns the first value of the parameter, or null when it is absent. A bare "?x=" gives the
 * empty string, which required treats as missing.
 */
private fun RoutingContext.optional(name: String): String? = call.request.queryParameters[name]

private fun RoutingContext.required(name: String): String =
    optional(name)?.takeIf { it.isNotEmpty() } ?: throw BadParameter("missing parameter: $name")

/**
 * Absent gives null, but a present value that is not a Long throws 400. An empty value counts as
 * present, so "?id=" is an error, not a missing id.
 */
private fun RoutingContext.optionalLong(name: String): Long? =
    optional(name)?.let { it.toLongOrNull() ?: throw BadParameter("bad parameter: $name") }

private fun RoutingContext.optionalInt(name: String): Int? =
    optional(name)?.let { it.toIntOrNull() ?: throw BadParameter("bad parameter: $name") }

/**
 * toBooleanStrictOrNull accepts exactly "true" or "false", so "True", "1" or "yes" answer 400.
 */
private fun RoutingContext.optionalBoolean(name: String): Boolean? =
    optional(name)?.let { it.toBooleanStrictOrNull() ?: throw BadParameter("bad parameter: $name") }

/** A SIM slot: 0 or 1. */
private fun RoutingContext.optionalGsmId(name: String = "gsmid"): Int? =
    optionalInt(name)?.also { if (it !in 0..1) throw BadParameter("bad parameter: $name") }

/** A date in the pattern of gsonWithDate, in the device's zone. */
private fun RoutingContext.optionalDate(name: String): Date? = optional(name)?.let {
    // A new SimpleDateFormat is built per call because instances are not thread-safe. With
    // leniency off, month 13 or day 31 of a 30-day month is refused instead of rolling over, and a
    // word such as "tomorrow" throws ParseException.
    try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply { isLenient = false }.parse(it)
    } catch (e: ParseException) {
        throw BadParameter("bad parameter: $name")
    }
}

/**
 * An absent date answers "missing parameter", while a malformed one already answered "bad
 * parameter" inside optionalDate.
 */
private fun RoutingContext.requiredDate(name: String): Date = optionalDate(name) ?: throw BadParameter("missing parameter: $name")

// ── Health and status ────────────────────────────────────────────────────────

context(HttpService)
/**
 * Reads no parameters, so it is not wrapped in answer. Both slots are checked for stuck even when
 * the database is down, but a database failure wins: with both problems, the reply names only the
 * database. Example: database fine and slot 1 stuck gives 503 "SIM stuck: gsmid 1".
 */
internal suspend fun RoutingContext.handleHealthz(telmanags: Array<TelephonyManager?>) {
    val stuck = (0..1).filter { isSimStuck(telmanags[it], it) }
    when {
        !isDbOk() -> call.respondText("database not available", status = HttpStatusCode.ServiceUnavailable)
        stuck.isNotEmpty() -> call.respondText("SIM stuck: gsmid ${stuck.joinToString(",")}", status = HttpStatusCode.ServiceUnavailable)
        else -> call.respondText("OK")
    }
}

context(HttpService)
internal suspend fun RoutingContext.handleStatus(telmanags: Array<TelephonyManager?>) {
    // The sim list always has two entries in slot order 0 then 1, and a slot without a manager
    // still appears, with disp "none".
    respondJson(mapOf("status" to statusModel(), "sim" to listOf(simModel(telmanags, 0), simModel(telmanags, 1))))
}

context(HttpService)
internal suspend fun RoutingContext.handleStart() {
    // Only flips the flag and answers its new value as JSON true; it does not touch the queue.
    enabled = true
    AppLog.i(TAG, "Sending enabled")
    respondJson(enabled)
}

context(HttpService)
internal suspend fun RoutingContext.handleStop() {
    enabled = false
    AppLog.i(TAG, "Sending disabled")
    respondJson(enabled)
}

context(HttpService)
internal suspend fun RoutingContext.handleStopService() {
    AppLog.i(TAG, "Service stop requested")
    respondJson("OK")
    // The reply is written first; stopSelf comes last so the caller gets "OK" before the service
    // is asked to stop.
    stopSelf()
}

// ── SMS queue ────────────────────────────────────────────────────────────────

context(HttpService)
/**
 * Defaults are slot 0, priority 2, no deadline and no extid. A number that fails validateNumber is
 * still stored, as REJECTED, so the caller gets an id to look up. The reply is the row read back
 * after insert, carrying its database-assigned id.
 */
internal suspend fun RoutingContext.handleSendSms() = answer {
    val number = required("number")
    val msg = required("msg")
    val gsmId = optionalGsmId() ?: 0
    val priority = optionalInt("priority") ?: 2
    val dteLim = optionalDate("dtelim")
    val extId = optional("extid")
    val dao = db.SmsOutDao()
    val id = dao.insertItem(
        SmsOut(extId = extId, number = number, msg = msg, dteLim = dteLim, dteCre = Date(), gsmId = gsmId,
            priority = priority, status = if (validateNumber(number)) "WAITING" else "REJECTED")
    )
    // Set only after the insert, so a request refused with 400 leaves the timestamp unchanged.
    lastSendSmsApiTime = System.currentTimeMillis()
    respondJson(dao.getFromId(id), withDates = true)
}

context(HttpService)
/**
 * id wins when both id and extid are given, and a malformed id answers 400 without trying extid.
 * Without id, extid is required. No row answers 404, exactly one is returned, and two or more
 * answer 409 because the key is ambiguous.
 */
internal suspend fun RoutingContext.handleGetSmsStatus() = answer {
    val dao = db.SmsOutDao()
    val id = optionalLong("id")
    val row = if (id != null) {
        dao.getFromId(id)
    } else {
        val rows = dao.getFromExtId(required("extid"))
        if (rows.size > 1) throw BadParameter("extid held by several rows", HttpStatusCode.Conflict)
        rows.firstOrNull()
    }
    respondJson(row ?: throw BadParameter("unknown sms", HttpStatusCode.NotFound), withDates = true)
}

context(HttpService)
internal suspend fun RoutingContext.handleSendDummy() = answer {
    val dao = db.SmsOutDao()
    // The dummy row skips validateNumber and takes status and priority from the SmsOut defaults;
    // gsmid is parsed before the insert runs.
    val id = dao.insertItem(SmsOut(number = "DUMMY", msg = "DUMMY", dteCre = Date(), gsmId = optionalGsmId() ?: 0))
    respondJson(dao.getFromId(id), withDates = true)
}

context(HttpService)
/**
 * Rows are chosen either by an ids list or by a fromid..toid range, and ids wins when both are
 * given. gsmid goes to the DAO as is, null when absent. With newgsmid present, the variants that
 * also move the requeued rows to that slot are used. The reply is the count the DAO returns.
 */
internal suspend fun RoutingContext.handleRetryFailed() = answer {
    val gsmId = optionalGsmId()
    val newGsmId = optionalGsmId("newgsmid")
    // Each comma piece is trimmed, so "5, 6" works. An empty piece from "1,,2" or a trailing comma
    // fails toLongOrNull and answers 400, and so does "1,x".
    val ids = optional("ids")?.split(",")?.map { it.trim().toLongOrNull() ?: throw BadParameter("bad parameter: ids") }
    val dao = db.SmsOutDao()
    val count = if (ids != null) {
        if (newGsmId == null) dao.retryFailedByIds(ids, gsmId) else dao.retryFailedByIdsAndUpdateGsm(ids, newGsmId, gsmId)
    } else {
        // toid is checked only once fromid exists, so a request with neither asks for "ids or
        // fromid".
        val fromId = optionalLong("fromid") ?: throw BadParameter("missing parameter: ids or fromid")
        val toId = optionalLong("toid") ?: throw BadParameter("missing parameter: toid")
        if (newGsmId == null) dao.retryFailedByIdRange(fromId, toId, gsmId)
        else dao.retryFailedByIdRangeAndUpdateGsm(fromId, toId, newGsmId, gsmId)
    }
    AppLog.i(TAG, "Retry failed: $count rows requeued")
    respondJson(count)
}

context(HttpService)
internal suspend fun RoutingContext.handleAbort() = answer {
    val dao = db.SmsOutDao()
    // Without gsmid both slots 0 and 1 are aborted. Each aborted slot also gets its forcenewselect
    // entry set to true.
    for (gsmId in optionalGsmId()?.let { listOf(it) } ?: listOf(0, 1)) {
        dao.abortWaiting(gsmId)
        forcenewselect[gsmId] = true
    }
    respondJson("OK")
}

context(HttpService)
internal suspend fun RoutingContext.handleGetSmsOut() = answer {
    // Both bounds are required, and gsmid is passed as null when absent.
    respondJson(db.SmsOutDao().getSms(requiredDate("dtefrom"), requiredDate("dteto"), optionalGsmId()), withDates = true)
}

context(HttpService)
internal suspend fun RoutingContext.handleGetSmsIn() = answer {
    respondJson(db.SmsInDao().getSms(requiredDate("dtefrom"), requiredDate("dteto"), optionalGsmId()), withDates = true)
}

context(HttpService)
internal suspend fun RoutingContext.handleImportCsv(telmanags: Array<TelephonyManager?>) = answer {
    // The body is read from the request channel, and "OK" is sent only after the whole stream has
    // been parsed. gsmid goes to the parser as null when absent.
    parseTabSeparatedStream(call.receiveChannel(), optionalGsmId(), telmanags)
    respondJson("OK")
}

context(HttpService)
internal suspend fun RoutingContext.handleValidateNumber() = answer {
    // The answer is a bare JSON boolean, "true" or "false".
    respondJson(validateNumber(required("number")))
}

// ── Settings, password, registration ─────────────────────────────────────────

context(HttpService)
/**
 * Every setting is optional: an absent one keeps both its stored preference and its Params value.
 * The reply is the full ParamModel built after the change, so the caller sees the effective
 * values, not only the ones it sent.
 */
internal suspend fun RoutingContext.handleSetPrm() = answer {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this@HttpService)
    // Everything is parsed before anything is saved, so a bad value changes nothing.
    val minWait = optionalInt("MinMsWaitAfterSend")
    val maxWait = optionalInt("MaxMsWaitAfterSend")
    val timeout = optionalLong("SentIntentMsTimeout")
    val delOut = optionalInt("DelSmsoutOlderThanXDays")
    val delIn = optionalInt("DelSmsinOlderThanXDays")
    val regex = optional("RegexValid")
    // RegexValid holds several patterns joined by £, e.g. "^06.*£^07.*" gives two regexes. One
    // invalid piece rejects the whole request, since PatternSyntaxException is an
    // IllegalArgumentException.
    val regexList = try {
        regex?.split("£")?.map { Regex(it) }
    } catch (e: IllegalArgumentException) {
        throw BadParameter("bad parameter: RegexValid")
    }
    val autoRestart = optionalBoolean("AutoRestart")
    val retryDelay = optionalInt("RetryDelayMinutes")
    val autoStartOnBoot = optionalBoolean("AutoStartOnBoot")
    val editor = prefs.edit()
    // Each value goes to the preferences editor and to the in-memory Params together.
    // AutoStartOnBoot has no Params field, so the reply reads it back from prefs.
    minWait?.let { editor.putInt("MinMsWaitAfterSend", it); Params.minMsWaitAfterSend = it }
    maxWait?.let { editor.putInt("MaxMsWaitAfterSend", it); Params.maxMsWaitAfterSend = it }
    timeout?.let { editor.putLong("SentIntentMsTimeout", it); Params.sentIntentMsTimeout = it }
    delOut?.let { editor.putInt("DelSmsoutOlderThanXDays", it); Params.delSmsoutOlderThanXDays = it }
    delIn?.let { editor.putInt("DelSmsinOlderThanXDays", it); Params.delSmsinOlderThanXDays = it }
    // lstregex is replaced by the list compiled above, so the matcher list and the saved text stay
    // in step.
    regex?.let { editor.putString("RegexValid", it); Params.regexValid = it; lstregex = regexList }
    retryDelay?.let { editor.putInt("RetryDelayMinutes", it); Params.retryDelayMinutes = it }
    autoStartOnBoot?.let { editor.putBoolean("AutoStartOnBoot", it) }
    autoRestart?.let { editor.putBoolean("AutoRestart", it); Params.autoRestart = it }
    // apply updates the in-memory preferences at once and writes to disk later, so the
    // prefs.getBoolean in the reply already sees the new value.
    editor.apply()
    // As onStartCommand does: arm the alarm and the worker, or cancel both.
    if (autoRestart == true) {
        // An AutoRestart left out of the request is null and matches neither branch, so the alarm
        // and worker stay as they are.
        setNextAlarm(Params.MSCHECKSERVICEALARM)
        enqueueServiceCheckWorker()
    } else if (autoRestart == false) {
        alarmManager.cancel(pendingIntentCheckService)
        WorkManager.getInstance(this@HttpService).cancelUniqueWork(ServiceCheckWorker.WORK_NAME)
    }
    // Only the parameter names are logged, never their values.
    AppLog.i(TAG, "Parameters set: ${call.request.queryParameters.names().joinToString(",")}")
    respondJson(
        ParamModel(
            minMsWaitAfterSend = Params.minMsWaitAfterSend,
            maxMsWaitAfterSend = Params.maxMsWaitAfterSend,
            sentIntentMsTimeout = Params.sentIntentMsTimeout,
            delSmsoutOlderThanXDays = Params.delSmsoutOlderThanXDays,
            delSmsinOlderThanXDays = Params.delSmsinOlderThanXDays,
            autoStartOnBoot = prefs.getBoolean("AutoStartOnBoot", false),
            regex = Params.regexValid,
            autoRestart = Params.autoRestart,
            autoRestartPerm = alarmManager.canScheduleExactAlarms().toString(),
            retryDelayMinutes = Params.retryDelayMinutes,
        )
    )
}

context(HttpService)
internal suspend fun RoutingContext.handleSetPwd() = answer {
    // An empty pwd counts as missing and answers 400, so this route cannot set an empty password.
    // The preference and Params.pwd are both updated.
    val pwd = required("pwd")
    PreferenceManager.getDefaultSharedPreferences(this@HttpService).edit().putString("Pwd", pwd).apply()
    Params.pwd = pwd
    AppLog.i(TAG, "Password changed")
    respondJson("OK")
}

context(HttpService)
/**
 * The code must equal the lowercase hex of hmacMd5(name). An exception during the check answers
 * 403 with its message, and so does a mismatch. Only a match saves both strings and sets
 * fullversion.
 */
internal suspend fun RoutingContext.handleRegister() = answer {
    val name = required("name")
    val code = required("code")
    // The check of onStartCommand.
    val valid = try {
        Utils.toHex(Utils.hmacMd5(name)) == code
    } catch (e: Exception) {
        AppLog.w(TAG, "Registration check failed", e)
        throw BadParameter("registration check failed: ${e.message}", HttpStatusCode.Forbidden)
    }
    if (!valid) throw BadParameter("invalid registration code", HttpStatusCode.Forbidden)
    PreferenceManager.getDefaultSharedPreferences(this@HttpService).edit()
        .putString("RegName", name).putString("RegVerif", code).apply()
    fullversion = true
    respondJson("OK")
}

// ── Logs ─────────────────────────────────────────────────────────────────────

context(HttpService)
internal suspend fun RoutingContext.handleLogs() = answer {
    // Levels default to all four letters. Any other token, including lower case or the empty piece
    // left by a trailing comma, answers 400. An empty search counts as none, and the limit
    // defaults to 500. beforeid wins over afterid, and with neither the most recent rows are read.
    // count uses the same levels and search but no id bound or limit, so it can exceed the number
    // of logs returned.
    val levels = optional("levels")?.split(",")?.map { it.trim() } ?: listOf("D", "I", "W", "E")
    if (levels.any { it !in listOf("D", "I", "W", "E") }) throw BadParameter("bad parameter: levels")
    val search = optional("search")?.takeIf { it.isNotEmpty() }
    val limit = optionalInt("limit") ?: 500
    val beforeId = optionalLong("beforeid")
    val afterId = optionalLong("afterid")
    val dao = db.LogEntryDao()
    val logs = when {
        beforeId != null -> dao.getLogsBefore(beforeId, levels, search, limit)
        afterId != null -> dao.getLogs(afterId, levels, search, limit)
        else -> dao.getRecentLogs(levels, search, limit)
    }
    respondJson(mapOf("count" to dao.countFiltered(levels, search), "logs" to logs), withDates = true)
}

// ── Self-test SMS rules ──────────────────────────────────────────────────────

private fun RoutingContext.checkedCron(cron: String): String =
    cron.also { if (!CronUtil.isValid(it)) throw BadParameter("bad parameter: cron") }

context(HttpService)
/**
 * There are three outcomes: absent gives null (keep the old value), empty gives "" (clear it), and
 * anything else must pass isValidIpv4 or answer 400. Callers turn "" into a stored null.
 */
private fun RoutingContext.optionalPingHost(): String? = optional("pinghost")?.let {
    if (it.isEmpty()) "" else it.also { if (!isValidIpv4(it)) throw BadParameter("bad parameter: pinghost") }
}

context(HttpService)
/**
 * A missing or malformed id answers 400, and an id with no row answers 404.
 */
private fun RoutingContext.existingRule(): SelfTestSms =
    db.SelfTestSmsDao().getFromId(optionalLong("id") ?: throw BadParameter("missing parameter: id"))
        ?: throw BadParameter("unknown rule", HttpStatusCode.NotFound)

context(HttpService)
internal suspend fun RoutingContext.handleGetSelfTestSms() = answer {
    respondJson(db.SelfTestSmsDao().getAll())
}

context(HttpService)
/**
 * description defaults to empty and enabled to true. number and cron are required, and cron must
 * pass CronUtil.isValid. The reply is whatever insertItem returns.
 */
internal suspend fun RoutingContext.handleAddSelfTestSms() = answer {
    val rule = SelfTestSms(
        description = optional("description") ?: "",
        number = required("number"),
        cron = checkedCron(required("cron")),
        enabled = optionalBoolean("enabled") ?: true,
        pingHost = optionalPingHost()?.ifEmpty { null },
    )
    respondJson(db.SelfTestSmsDao().insertItem(rule))
}

context(HttpService)
/**
 * Fields left out keep their old values, e.g. "?id=3&enabled=false" changes only enabled. A
 * present but empty number answers 400 instead of clearing it, while an empty pinghost clears the
 * host. The reply is the merged rule, not a fresh read.
 */
internal suspend fun RoutingContext.handleSetSelfTestSms() = answer {
    val old = existingRule()
    val pingHost = optionalPingHost()
    val rule = old.copy(
        description = optional("description") ?: old.description,
        number = optional("number")?.ifEmpty { throw BadParameter("bad parameter: number") } ?: old.number,
        cron = optional("cron")?.let { checkedCron(it) } ?: old.cron,
        enabled = optionalBoolean("enabled") ?: old.enabled,
        pingHost = if (pingHost == null) old.pingHost else pingHost.ifEmpty { null },
    )
    db.SelfTestSmsDao().update(rule)
    respondJson(rule)
}

context(HttpService)
internal suspend fun RoutingContext.handleRunSelfTestSms() = answer {
    // existingRule answers 404 for an unknown id before anything fires. The rule is passed with
    // the text "manual".
    fireSelfTestSms(existingRule(), "manual")
    respondJson("OK")
}

context(HttpService)
internal suspend fun RoutingContext.handleDelSelfTestSms() = answer {
    // The rule is looked up first, so an unknown id answers 404 instead of deleting nothing
    // silently.
    db.SelfTestSmsDao().delete(existingRule().id)
    respondJson("OK")
}
