package net.quatavik.android.sendsmsapi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MmsBroadcastReceiver : BroadcastReceiver() {
	/**
	 * Both arguments are nullable and unused, so every delivery is accepted and ignored.
	 */
	override fun onReceive(context: Context?, intent: Intent?) {
		// Intentionally empty. Defining this receiver makes the app eligible
		// to be set as the default MMS app.
	}
}
