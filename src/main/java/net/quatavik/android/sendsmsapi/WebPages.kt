package net.quatavik.android.sendsmsapi

import android.telephony.TelephonyManager
import io.ktor.server.mustache.MustacheContent
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Web admin pages: Mustache templates from classpath templates/, scripts from files/js/.

/** The SIM choice of a form: "block" for a slot with a SIM, "none" otherwise (CSS display). */
private fun smsForm(telmanags: Array<TelephonyManager?>): Map<String, SmsFormDisplay> {
    fun display(gsmId: Int) = if (telmanags[gsmId] != null) "block" else "none"
    return mapOf("form" to SmsFormDisplay(display(0), display(1)))
}

/** Home page: status, one block per SIM slot (hidden without SIM), start/stop, links. */
context(HttpService)
internal suspend fun RoutingContext.handleRoot(telmanags: Array<TelephonyManager?>) {
    // statusModel and simModel read the database: keep that off the server threads.
    val model = withContext(Dispatchers.IO) {
        mapOf(
            "st" to statusModel(),
            "sims" to listOf(0, 1).map { mapOf("slot" to it, "sim" to simModel(telmanags, it)) },
        )
    }
    call.respond(MustacheContent("index.mustache", model))
}

context(HttpService)
internal suspend fun RoutingContext.handleSendSmsPage(telmanags: Array<TelephonyManager?>) {
    call.respond(MustacheContent("sendsms.mustache", smsForm(telmanags)))
}

context(HttpService)
internal suspend fun RoutingContext.handleImportCsvPage(telmanags: Array<TelephonyManager?>) {
    call.respond(MustacheContent("importcsv.mustache", smsForm(telmanags)))
}

context(HttpService)
internal suspend fun RoutingContext.handleLogsPage() {
    call.respond(MustacheContent("logs.mustache", emptyMap<String, Any>()))
}

context(HttpService)
internal suspend fun RoutingContext.handleSelfTestSmsPage() {
    call.respond(MustacheContent("selftestsms.mustache", emptyMap<String, Any>()))
}
