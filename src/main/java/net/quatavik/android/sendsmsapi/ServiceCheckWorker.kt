/*
 * Runs as a WorkManager job that checks whether HttpService appears among the running services
 * and, if it does not, starts it again as a foreground service. A failed start is only logged.
 */
package net.quatavik.android.sendsmsapi

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters

class ServiceCheckWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "ServiceCheckWorker"
        const val WORK_NAME = "ServiceCheckWork"
    }

    override fun doWork(): Result {
        if (!isForegroundServiceRunning()) {
            AppLog.w(TAG, "HttpService not running, restarting...")
            try {
                val serviceIntent = Intent(applicationContext, HttpService::class.java)
                // An exception from this call is caught and logged, so doWork still returns
                // normally.
                applicationContext.startForegroundService(serviceIntent)
            } catch (e: Exception) {
                AppLog.e(TAG, "Failed to restart HttpService", e)
            }
        } else {
            AppLog.d(TAG, "HttpService is running, nothing to do")
        }

        // Success is returned even when the restart failed, so WorkManager does not retry this
        // run.
        return Result.success()
    }

    private fun isForegroundServiceRunning(): Boolean {
        val manager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The check compares the fully qualified class name of HttpService, and Int.MAX_VALUE asks
        // for as many running services as the system will report.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (HttpService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
