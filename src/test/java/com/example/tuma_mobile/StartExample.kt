/*
 * Runs the app once through its main channel calls and prints each answer for a person to read;
 * nothing is asserted. The order carries the story: requestSmsPermissions runs before
 * grantSmsAndPhone so the prompt is recorded, and SIMs are inserted before getSimCards and
 * sendSMS. The Android TelephonyManager shadow is set up last, only for the sms_advanced wrapper,
 * whose phone count, states and ids come from that shadow rather than from insertTwoSims.
 */
package com.example.tuma_mobile

import android.os.BatteryManager
import android.telephony.TelephonyManager as AndroidTelephonyManager
import com.dratetia.sms_advanced.telephony.TelephonyManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches the app on a device with a battery at 80% and SIMs in slots 0 and 1, and
 * makes the Dart side's calls; the user grants SEND_SMS and READ_PHONE_STATE at the prompt. Not
 * part of the test run: `mvn -B -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        insertTwoSims(activity)
        println("requestSmsPermissions -> ${activity.call("requestSmsPermissions").value}; prompt for ${lastRequestedPermissions(activity)}")
        grantSmsAndPhone() // the user accepts

        // Prints 80, the capacity set on the shadow above.
        println("getBatteryLevel -> ${activity.call("getBatteryLevel").value}")
        println("getSimCards -> ${activity.call("getSimCards").value}")
        val arguments = mapOf("phoneNumber" to "+254711111111", "message" to "Habari", "simSlot" to 1)
        println("sendSMS $arguments -> ${activity.call("sendSMS", arguments).value}")
        // Slot 1 is subscription 11, as insertTwoSims numbers them.
        val sms = lastTextFrom(11)
        println("  device: subscription 11 sent \"${sms.text}\" to ${sms.destinationAddress}; toast \"${ShadowToast.getTextOfLatestToast()}\"")

        val device = shadowOf(activity.getSystemService(AndroidTelephonyManager::class.java))
        device.setPhoneCount(2)
        // Both slots are ready, with device ids "356938035643800" and "356938035643801".
        listOf(0, 1).forEach { device.setSimState(it, AndroidTelephonyManager.SIM_STATE_READY); device.setDeviceId(it, "35693803564380$it") }
        val sims = TelephonyManager(activity)
        println("sms_advanced TelephonyManager: simCount ${sims.simCount}; " +
            listOf(0, 1).joinToString { "slot $it state ${sims.getSimState(it)} id ${sims.getSimId(it)}" })
    }
}
