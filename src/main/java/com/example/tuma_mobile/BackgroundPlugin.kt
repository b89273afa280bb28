/*
 * Exposes SMS sending and SIM listing to Flutter over a method channel whose calls run on a
 * background task queue. onAttachedToEngine registers the handler. onAttachedToActivity supplies
 * the Activity, which serves both as Context and as host for permission prompts. onMethodCall
 * dispatches sendSMS and getSimCards after checking SEND_SMS and READ_PHONE_STATE. A missing
 * permission triggers a system prompt and an immediate PERMISSION_DENIED reply, so Dart must
 * retry. Both operations look up active subscriptions and match a SIM by its slot index.
 */
package com.example.tuma_mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

class BackgroundPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * MainActivity registers its own handler under this same channel name.
     */
    private val CHANNEL = "samples.flutter.dev/battery"
    /**
     * Both the SEND_SMS and the READ_PHONE_STATE requests use this code, so a result callback
     * cannot tell them apart by code.
     */
    private val SMS_PERMISSION_CODE = 101
    private lateinit var channel: MethodChannel
    private var backgroundHandler: Handler? = null
    /**
     * Set only in onAttachedToActivity. Being lateinit, any method call that arrives before an
     * activity attaches throws on first use.
     */
    private lateinit var context: Context
    private lateinit var activity: Activity

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Calls on this channel are delivered off the main thread, which is why sendSMS posts its
        // toasts with runOnUiThread.
        val taskQueue = flutterPluginBinding.binaryMessenger.makeBackgroundTaskQueue()
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            CHANNEL,
            StandardMethodCodec.INSTANCE,
            taskQueue
        )
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "sendSMS") {
            val phoneNumber = call.argument<String>("phoneNumber")
            val message = call.argument<String>("message")
            // Zero-based and compared with SubscriptionInfo.simSlotIndex. Replies add 1 for
            // display, so simSlot 1 is reported as "SIM 2".
            val simSlot = call.argument<Int>("simSlot") ?: 0 // Default to SIM 0 if not provided

            if (phoneNumber == null || message == null) {
                result.error("INVALID_ARGUMENTS", "Phone number or message is null", null)
                return
            }
            // Check and request permissions if needed
            if (!checkSmsPermission()) {
                // requestPermissions only shows the prompt; the grant arrives later through the
                // activity's result callback. This call therefore replies with an error, and the
                // caller must retry once the user accepts; a missing phone permission is asked for
                // on that retry.
                requestSmsPermission()
                result.error("PERMISSION_DENIED", "SMS permission not granted", null)
            } else if (!checkPhonePermission()) {
                requestPhonePermission()
                result.error("PERMISSION_DENIED", "Phone permission not granted", null)
            }

            // Send SMS if permissions are granted
            if (checkSmsPermission() && checkPhonePermission()) {
                // A false result means no active subscription sits in that slot, including the
                // case where no SIM is active at all.
                if (!sendSMS(phoneNumber, message, simSlot)) {
                    result.error("SIM_NOT_FOUND", "SIM slot $simSlot not found", null)
                    return
                }
                result.success("SMS sent successfully from SIM ${simSlot + 1}")
                return
            }
        } else if (call.method == "getSimCards") {
            // Listing subscriptions needs READ_PHONE_STATE. Without it, the prompt is shown and
            // this call fails at once.
            if (checkPhonePermission()) {
                result.success(getSimCards())
            } else {
                requestPhonePermission()
                result.error("PERMISSION_DENIED", "Phone permission not granted", null)
            }
        } else {
            result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Get context and activity
        context = binding.activity
        // context and activity hold the same Activity object.
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // No-op
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // No-op
    }

    override fun onDetachedFromActivity() {
        // No-op
    }

    // Check SMS permissions
    private fun checkSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun requestSmsPermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.SEND_SMS),
            SMS_PERMISSION_CODE
        )
    }

    // SIM card permissions
    private fun checkPhonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun requestPhonePermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.READ_PHONE_STATE),
            SMS_PERMISSION_CODE
        )
    }

    // Send SMS using the selected SIM slot
    private fun sendSMS(phoneNumber: String, message: String, simSlot: Int): Boolean {
        val subscriptionManager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // Read after onMethodCall has confirmed READ_PHONE_STATE. The list can be null, which
        // orEmpty below treats as no SIMs.
        val subscriptions = subscriptionManager.activeSubscriptionInfoList

        // Find the SIM card in the selected slot; false when there is none or no active SIM at all
        for (subInfo in subscriptions.orEmpty()) {
            if (subInfo.simSlotIndex == simSlot) {
                // Binding the SmsManager to the matched subscription sends the message from that
                // SIM rather than from the default one.
                val smsManager = SmsManager.getSmsManagerForSubscriptionId(subInfo.subscriptionId)
                // No sent or delivery intents are passed, so true only means the text was handed
                // to the platform, not that it was delivered.
                smsManager.sendTextMessage(phoneNumber, null, message, null, null)
                activity.runOnUiThread { Toast.makeText(context, "SMS sent from SIM ${simSlot + 1}", Toast.LENGTH_SHORT).show() }
                return true
            }
        }

        // If no SIM found in slot
        activity.runOnUiThread { Toast.makeText(context, "SIM slot $simSlot not found!", Toast.LENGTH_SHORT).show() }
        return false
    }

    /**
     * Builds one string map per active subscription, in the order the platform lists them, and
     * returns an empty list when there are none. A missing phone number becomes "Unknown".
     */
    private fun getSimCards(): List<Map<String, String>> {
        val simInfoList = mutableListOf<Map<String, String>>()
        val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        val activeSubscriptions = subscriptionManager.activeSubscriptionInfoList

        // Ensure activeSubscriptions is not null
        activeSubscriptions?.forEach { subInfo ->
            val simDetails = mapOf(
                "carrierName" to subInfo.carrierName.toString(),
                "displayName" to subInfo.displayName.toString(),
                "iccId" to subInfo.iccId,
                "mcc" to subInfo.mcc.toString(),
                "mnc" to subInfo.mnc.toString(),
                "number" to (subInfo.number ?: "Unknown"),
                "countryIso" to subInfo.countryIso
            )
            // Each map carries carrier and display names, ICCID, MCC, MNC, number and country ISO,
            // all as strings for the Dart side.
            simInfoList.add(simDetails)
        }

        return simInfoList
    }
}
