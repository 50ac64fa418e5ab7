/*
 * Immutable data class holding one SIM's carrier, signal strength, status text, counters and three
 * boolean condition flags.
 */
package net.quatavik.android.sendsmsapi

data class SimModel(
    val carrier: String?,
    val strength: Int?,
    val status: String?,
    val nbsms: Long,
    val nbwait: Int,
    val disp: String,
    val nbcmt: String?,
    val consecErrors: Int,
    val stuck: Boolean,
    val statusNotReady: Boolean,
    val weakSignal: Boolean
)
