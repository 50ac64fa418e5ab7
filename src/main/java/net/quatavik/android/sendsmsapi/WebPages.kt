package net.quatavik.android.sendsmsapi

import android.telephony.TelephonyManager
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

context(HttpService)
internal suspend fun RoutingContext.handleRoot(telmanags: Array<TelephonyManager?>) {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleSendSmsPage(telmanags: Array<TelephonyManager?>) {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleImportCsvPage(telmanags: Array<TelephonyManager?>) {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleLogsPage() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleSelfTestSmsPage() {
    call.respond(HttpStatusCode.NotImplemented)
}

