package net.quatavik.android.sendsmsapi

import android.telephony.TelephonyManager
import io.ktor.server.mustache.MustacheContent
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Web admin pages: Mustache templates from classpath templates/, scripts from files/js/.

/** "block" for a slot with a SIM, "none" otherwise (CSS display of that slot's choice). */
private fun slotDisplay(telmanags: Array<TelephonyManager?>, gsmId: Int): String =
    if (telmanags[gsmId] != null) "block" else "none"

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
    val model = mapOf("form" to SmsFormDisplay(slotDisplay(telmanags, 0), slotDisplay(telmanags, 1)))
    call.respond(MustacheContent("sendsms.mustache", model))
}

context(HttpService)
internal suspend fun RoutingContext.handleImportCsvPage(telmanags: Array<TelephonyManager?>) {
    val model = mapOf("form" to SmsFormDisplay(slotDisplay(telmanags, 0), slotDisplay(telmanags, 1)))
    call.respond(MustacheContent("importcsv.mustache", model))
}

context(HttpService)
internal suspend fun RoutingContext.handleLogsPage() {
    call.respond(MustacheContent("logs.mustache", emptyMap<String, Any>()))
}

context(HttpService)
internal suspend fun RoutingContext.handleSelfTestSmsPage() {
    call.respond(MustacheContent("selftestsms.mustache", emptyMap<String, Any>()))
}
