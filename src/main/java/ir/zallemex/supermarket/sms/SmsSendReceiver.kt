/*
 * Sends one text, split into parts, to one phone number and turns the platform's sent and delivery
 * broadcasts into calls on a SmsResultListener. Each sendSms call stores the number in dest,
 * builds actions by appending it to SMS_SENT and SMS_DELIVERED, and registers this same receiver
 * for both. onReceive reacts only to actions built from the latest dest. Callers set the listener
 * before sending and call unregister when finished.
 */
package ir.zallemex.supermarket.sms

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.PopUps

/**
 * Sends SMS through [SmsManager] and reports send and delivery results.
 */
open class SmsSendReceiver : BroadcastReceiver() {
    private var resultListener: SmsResultListener? = null
    private val sentAction = "SMS_SENT"
    private val deliveredAction = "SMS_DELIVERED"
    /**
     * Overwritten by each send, so a result for an earlier number that arrives after a later send
     * matches neither branch in onReceive and is dropped.
     */
    private var dest: String = ""

    /** Notifies the listener on the UI thread before a message is sent. */
    private fun notifyListenerOnUi() {
        if (resultListener != null) {
            resultListener!!.onUiReady()
        }
    }

    /** Checks whether the device has telephony support. */
    fun hasTelephony(activity: Activity): Boolean {
        val MF: PackageManager = activity.packageManager
        return MF.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    /** Sends an SMS to the given phone number. */
    fun sendSms(activity: Activity, phoneNumber: String, message: String?) {
        dest = phoneNumber
        // onUiReady fires before the checks below, so it also fires when sending stops early.
        activity.runOnUiThread { notifyListenerOnUi() }

        if (!hasTelephony(activity)) {
            PopUps.showDefaultPopUp(
                activity, activity.getString(R.string.warning),
                activity.getString(R.string.no_device_telephony)
            )

            return
        }

        // Returns without any listener callback when permission is lacking.
        if (!AppUtils.hasSmsPermission(activity)) {
            return
        }

        // Marks the intents immutable from API 23 on, since recent platform versions require every
        // PendingIntent to state its mutability.
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // Request code 0 is shared, but the phone number in the action makes each number's intent
        // distinct; setPackage limits the broadcast to this app.
        val sentPI = PendingIntent.getBroadcast(
            activity, 0,
            Intent(sentAction + phoneNumber).setPackage(activity.packageName), piFlags
        )
        val deliveredPI = PendingIntent.getBroadcast(
            activity, 0,
            Intent(deliveredAction + phoneNumber).setPackage(activity.packageName), piFlags
        )

        registerPrivate(activity, IntentFilter(sentAction + phoneNumber))
        registerPrivate(activity, IntentFilter(deliveredAction + phoneNumber))

        val smsManager = SmsManager.getDefault()
        // Splits the text into parts that each fit in one SMS.
        val messages = smsManager.divideMessage(message)

        val sentIntentList: MutableCollection<PendingIntent?> = ArrayList()
        sentIntentList.add(sentPI)

        val deliveredIntentList: MutableCollection<PendingIntent?> = ArrayList()
        deliveredIntentList.add(deliveredPI)

        smsManager.sendMultipartTextMessage(phoneNumber, null, messages, sentIntentList as ArrayList<PendingIntent?>?, deliveredIntentList as ArrayList<PendingIntent?>?)
    }

    /** Registers this receiver so that it is not reachable by other apps where the platform allows it. */
    private fun registerPrivate(activity: Activity, filter: IntentFilter) {
        // From API 33 registration can exclude other apps; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(this, filter)
        }
    }

    /** Sets a callback listener for SMS results. */
    fun setResultListener(smsResult: SmsResultListener) {
        resultListener = smsResult
    }

    /** Unregisters the receiver from the activity context. */
    fun unregister(activity: Activity) {
        // unregisterReceiver throws when the receiver is not registered, so the exception is
        // caught and repeated calls return quietly.
        try {
            activity.unregisterReceiver(this)
        } catch (e: Exception) {
        }
    }

    /** Handles SMS send and delivery status. */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == sentAction + dest) {
            // resultCode is the code the platform attaches to the sent broadcast; codes not listed
            // trigger no callback.
            when (resultCode) {
                Activity.RESULT_OK -> resultListener?.onSendSuccess()
                SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_RADIO_OFF, SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_NULL_PDU -> resultListener?.onSendFailure()
            }
        } else if (intent.action == deliveredAction + dest) {
            when (resultCode) {
                Activity.RESULT_OK -> resultListener?.onDelivered()
                Activity.RESULT_CANCELED -> resultListener?.onDeliveryFailure()
            }
        }
    }

    /** Callback interface for SMS send and delivery results. */
    interface SmsResultListener {
        fun onUiReady()
        fun onDelivered()
        fun onDeliveryFailure()
        fun onSendFailure()
        fun onSendSuccess()
    }
}
