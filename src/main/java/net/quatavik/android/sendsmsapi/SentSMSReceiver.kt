/*
 * Handles the broadcast sent for each part of an outgoing SMS and passes that part's outcome to
 * HttpService. It reads gsmId, the total part count and the part number from extras, and it reads
 * the message id from the fragment of the intent's data URI. It then maps resultCode to null on
 * success or to an ERR text on failure. That value goes to HttpService.recordPartResult, and
 * updateStatusAndReleaseLock runs only when that call returns a status.
 */
package net.quatavik.android.sendsmsapi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager

class SentSMSReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "SentSMSReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Drops a null intent and any action other than ACTION_SMS_SENT.
        if (intent == null || intent.action != ACTION_SMS_SENT) return
        val gsmId = intent.getIntExtra(EXTRA_GSM_ID, -1)
        // The message id travels in the URI fragment, so data ending in #42 gives smsId 42; a
        // missing or non-numeric fragment is logged and the broadcast is dropped.
        val smsId = intent.data?.fragment?.toLongOrNull() ?: run {
            AppLog.w(TAG, "could not extract smsId from intent data: ${intent.data}")
            return
        }
        // totalParts falls back to 1 when the extra is absent; partNumber falls back to -1 and is
        // used only in the log line.
        val totalParts = intent.getIntExtra(EXTRA_TOTAL_PARTS, 1)
        val partNumber = intent.getIntExtra(EXTRA_PART_NUMBER, -1)

        // gsmId is -1 only when its extra is missing, and smsId is -1 only when the fragment is
        // literally -1.
        if (gsmId == -1 || smsId == -1L) {
            AppLog.w(TAG, "missing gsmId=$gsmId extra for smsId=$smsId")
            return
        }

        // null means the part was sent successfully
        val resultString = when (resultCode) {
            Activity.RESULT_OK -> null
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "ERR: Generic failure"
            SmsManager.RESULT_ERROR_RADIO_OFF -> "ERR: Radio off"
            SmsManager.RESULT_ERROR_NULL_PDU -> "ERR: Null PDU"
            SmsManager.RESULT_ERROR_NO_SERVICE -> "ERR: No service"
            SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "ERR: Limit exceeded"
            6 -> "ERR: FDN check failure"
            7 -> "ERR: Short code not allowed"
            8 -> "ERR: Short code never allowed"
            9 -> "ERR: Radio not available"
            10 -> "ERR: Network reject"
            11 -> "ERR: Invalid arguments"
            12 -> "ERR: Invalid state"
            13 -> "ERR: No memory"
            14 -> "ERR: Invalid SMS format"
            15 -> "ERR: System error"
            16 -> "ERR: Modem error"
            17 -> "ERR: Network error"
            18 -> "ERR: Encoding error"
            19 -> "ERR: Invalid SMSC address"
            20 -> "ERR: Operation not allowed"
            21 -> "ERR: Internal error"
            22 -> "ERR: No resources"
            23 -> "ERR: Cancelled"
            24 -> "ERR: Request not supported"
            25 -> "ERR: No Bluetooth service"
            26 -> "ERR: Invalid Bluetooth address"
            27 -> "ERR: Bluetooth disconnected"
            28 -> "ERR: Unexpected event stop sending"
            29 -> "ERR: SMS blocked during emergency"
            30 -> "ERR: SMS send retry failed"
            31 -> "ERR: Remote exception"
            32 -> "ERR: No default SMS app"
            100 -> "ERR: RIL radio not available"
            101 -> "ERR: RIL SMS send fail retry"
            102 -> "ERR: RIL network reject"
            103 -> "ERR: RIL invalid state"
            104 -> "ERR: RIL invalid arguments"
            105 -> "ERR: RIL no memory"
            106 -> "ERR: RIL request rate limited"
            107 -> "ERR: RIL invalid SMS format"
            108 -> "ERR: RIL system error"
            109 -> "ERR: RIL encoding error"
            110 -> "ERR: RIL invalid SMSC address"
            111 -> "ERR: RIL modem error"
            112 -> "ERR: RIL network error"
            113 -> "ERR: RIL internal error"
            114 -> "ERR: RIL request not supported"
            115 -> "ERR: RIL invalid modem state"
            116 -> "ERR: RIL network not ready"
            117 -> "ERR: RIL operation not allowed"
            118 -> "ERR: RIL no resources"
            119 -> "ERR: RIL cancelled"
            120 -> "ERR: RIL SIM absent"
            122 -> "ERR: RIL access barred"
            123 -> "ERR: RIL blocked due to call"
            else -> "ERR: Unknown error (code $resultCode)"
        }

        // SENT is used only for logging, since recordPartResult receives resultString, where null
        // stands for success.
        val result = resultString ?: "SENT"
        AppLog.d(
            TAG, "Sent event:" +
                    " gsmid: $gsmId," +
                    " smsid: $smsId," +
                    " part: $partNumber/$totalParts," +
                    " result: $result"
        )
        
        // Record the result for this part
        val service = context as? HttpService
        // Only the HttpService instance itself can record results; any other context logs an
        // error, and this part's result is not recorded.
        if (service == null) {
            AppLog.e(TAG, "Context is not HttpService, cannot update status for smsId=$smsId")
            return
        }
        val finalStatus = service.recordPartResult(smsId, totalParts, resultString)
        // A null return skips the update; only a non-null status is passed, together with gsmId,
        // to updateStatusAndReleaseLock.
        if (finalStatus != null) {
            service.updateStatusAndReleaseLock(gsmId, smsId, finalStatus)
        }
    }
}
