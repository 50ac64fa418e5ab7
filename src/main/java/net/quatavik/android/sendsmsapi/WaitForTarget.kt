package net.quatavik.android.sendsmsapi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends until [flow] holds [targetValue], then returns true.
 */
private suspend fun waitForTarget(flow: MutableStateFlow<Long>, targetValue: Long): Boolean {
    // Never returns false; without a matching value it suspends until cancelled.
    flow.first { it == targetValue }
    return true
}
