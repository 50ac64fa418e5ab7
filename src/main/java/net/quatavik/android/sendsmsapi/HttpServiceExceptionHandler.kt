/*
 * Logs any uncaught coroutine failure through AppLog under tag HttpService and does not rethrow
 * it. The caller supplies the context key, normally CoroutineExceptionHandler.Key.
 */
package net.quatavik.android.sendsmsapi

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

// ── Coroutine exception handler ──────────────────────────────────────────────

class HttpServiceExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        AppLog.e("HttpService", "Coroutine error", exception)
    }
}
