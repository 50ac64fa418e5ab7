/*
 * Shared constants and JSON helpers: action and extra strings for SMS-sent and restart intents,
 * plus two Gson instances, one default and one with a fixed date pattern.
 */
package net.quatavik.android.sendsmsapi

import com.google.gson.Gson
import com.google.gson.GsonBuilder

const val ACTION_SMS_SENT = "net.quatavik.android.sendsmsapi.action.SMS_SENT"

// ── Intent actions and extras ───────────────────────────────────────────────

const val EXTRA_GSM_ID = "net.quatavik.android.sendsmsapi.extra.EXTRA_GSM_ID"
const val ACTION_RESTART = "net.quatavik.android.sendsmsapi.action.RESTART"
const val EXTRA_PART_NUMBER = "net.quatavik.android.sendsmsapi.extra.PART_NUMBER"
const val EXTRA_TOTAL_PARTS = "net.quatavik.android.sendsmsapi.extra.TOTAL_PARTS"

// ── Utilities ────────────────────────────────────────────────────────────────

internal val gson = Gson()
/**
 * The pattern has no zone or milliseconds, so dates use the default time zone at second precision.
 */
internal val gsonWithDate: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
