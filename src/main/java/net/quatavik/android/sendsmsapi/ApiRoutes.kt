package net.quatavik.android.sendsmsapi

import android.telephony.TelephonyManager
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

context(HttpService)
internal suspend fun RoutingContext.handleHealthz(telmanags: Array<TelephonyManager?>) {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleStatus(telmanags: Array<TelephonyManager?>) {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleStart() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleStop() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleAbort() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleRetryFailed() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleSendDummy() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleSetPrm() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleGetSmsOut() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleGetSmsIn() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleSendSms() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleGetSmsStatus() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleLogs() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleValidateNumber() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleSetPwd() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleImportCsv(telmanags: Array<TelephonyManager?>) {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleGetSelfTestSms() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleAddSelfTestSms() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleSetSelfTestSms() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleRunSelfTestSms() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleDelSelfTestSms() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleStopService() {
    call.respond(HttpStatusCode.NotImplemented)
}

context(HttpService)
internal suspend fun RoutingContext.handleRegister() {
    call.respond(HttpStatusCode.NotImplemented)
}

