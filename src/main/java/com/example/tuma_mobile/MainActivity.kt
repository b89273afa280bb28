package com.example.tuma_mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val CHANNEL = "samples.flutter.dev/battery"
    private val SMS_PERMISSION_CODE = 101

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Order matters: the plugin registers its handler here. The handler set below uses the
        // same channel name on the same messenger, so it replaces the plugin's handler for that
        // channel.
        flutterEngine.plugins.add(BackgroundPlugin())

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method == "getBatteryLevel") {
                    val batteryLevel = getBatteryLevel()

                    // A device that can't report the capacity gives Int.MIN_VALUE; every other
                    // value is passed back as the level.
                    if (batteryLevel != Int.MIN_VALUE) {
                        result.success(batteryLevel)
                    } else {
                        result.error("UNAVAILABLE", "Battery level not available.", null)
                    }
                } else if (call.method == "sendSMS") {
                    val phoneNumber = call.argument<String>("phoneNumber")
                    val message = call.argument<String>("message")
                    // simSlot is 0-based to match simSlotIndex. Replies show it plus 1, so slot 1
                    // is reported as "SIM 2".
                    val simSlot = call.argument<Int>("simSlot") ?: 0 // Default to SIM 0 if not provided

                    if (phoneNumber == null || message == null) {
                        result.error("INVALID_ARGUMENTS", "Phone number or message is null", null)
                        return@setMethodCallHandler
                    }
                    // Check and request permissions if needed
                    if (!checkSmsPermission()) {
                        // The permission dialog is asynchronous, so this call answers with an
                        // error now, and the caller retries after the user grants; a missing phone
                        // permission is asked for on that retry.
                        requestSmsPermission()
                        result.error("PERMISSION_DENIED", "SMS permission not granted", null)
                    } else if (!checkPhonePermission()) {
                        requestPhonePermission()
                        result.error("PERMISSION_DENIED", "Phone permission not granted", null)
                    }

                    // Send SMS if permissions are granted
                    if (checkSmsPermission() && checkPhonePermission()) {
                        if (sendSMS(phoneNumber, message, simSlot)) {
                            result.success("SMS sent successfully from SIM ${simSlot + 1}")
                        } else {
                            result.error("SIM_NOT_FOUND", "SIM slot $simSlot not found", null)
                        }
                    }
                } else if (call.method == "getSimCards") {
                    if (checkPhonePermission()) {
                        result.success(getSimCards())
                    } else {
                        requestPhonePermission()
                        result.error("PERMISSION_DENIED", "Phone permission not granted", null)
                    }

                } // Request SMS permission if it is not granted yet
                else if (call.method == "requestSmsPermissions") {
                    // true means the prompt was shown, not that SEND_SMS was granted; the decision
                    // arrives later in the activity's permission callback.
                    if (!checkSmsPermission()) {
                        requestSmsPermission()
                        result.success(true)
                    } else {
                        // Already granted: no prompt was shown.
                        result.success(false)
                    }
                }
                else {
                    result.notImplemented()
                }
            }
    }

    // Method to get battery level
    private fun getBatteryLevel(): Int {
        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a whole-number percentage, for
        // example 57 for 57%.
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    private fun checkSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestSmsPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), SMS_PERMISSION_CODE)
    }

    // SIM card permissions
    private fun checkPhonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPhonePermission() {
        // Shares code 101 with the SEND_SMS request, so the permission result cannot be told apart
        // by request code.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_PHONE_STATE),
            SMS_PERMISSION_CODE
        )
    }

    private fun sendSMS(phoneNumber: String, message: String, simSlot: Int): Boolean {
        val subscriptionManager = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        val subscriptionList = subscriptionManager.activeSubscriptionInfoList

        // The first active subscription in the requested slot sends the message. If no slot
        // matches, or there is no active SIM, the user sees a toast, nothing is sent and false
        // comes back.
        for (subInfo in subscriptionList.orEmpty()) {
            if (subInfo.simSlotIndex == simSlot) {
                val smsManager = SmsManager.getSmsManagerForSubscriptionId(subInfo.subscriptionId)
                // No sent or delivery intents are passed, so failures are not reported to the
                // caller.
                smsManager.sendTextMessage(phoneNumber, null, message, null, null)
                Toast.makeText(this, "SMS sent from SIM ${simSlot + 1}", Toast.LENGTH_SHORT).show()
                return true
            }
        }
        Toast.makeText(this, "SIM slot $simSlot not found!", Toast.LENGTH_SHORT).show()
        return false
    }


    /**
     * Returns the same map shape as BackgroundPlugin.getSimCards: string values, "Unknown" for a
     * missing number, and an empty list when there are no active subscriptions.
     */
    private fun getSimCards(): List<Map<String, String>> {
        val simInfoList = mutableListOf<Map<String, String>>()
        val subscriptionManager =
            getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        val activeSubscriptions = subscriptionManager.activeSubscriptionInfoList

        // Ensure activeSubscriptions is not null
        activeSubscriptions?.forEach { subInfo: SubscriptionInfo ->
            val simDetails = mapOf(
                "carrierName" to subInfo.carrierName.toString(),
                "displayName" to subInfo.displayName.toString(),
                "iccId" to subInfo.iccId,
                "mcc" to subInfo.mcc.toString(),
                "mnc" to subInfo.mnc.toString(),
                "number" to (subInfo.number ?: "Unknown"), // Handle null case
                "countryIso" to subInfo.countryIso // Country code (e.g., 'KE' for Kenya)
            )
            simInfoList.add(simDetails)
        }

        return simInfoList
    }
}
