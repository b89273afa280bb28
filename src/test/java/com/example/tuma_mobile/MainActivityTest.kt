/*
 * Tests MainActivity's channel answers through the stub engine: battery level, SIM card maps, SMS
 * sending, the permission prompt and each error code. Every test starts from a fresh activity
 * whose onCreate registered both MainActivity's handler and BackgroundPlugin on one engine.
 * Shadows for battery, subscriptions and permissions are set before the calls that read them,
 * since permissions granted later change the next answer.
 */
package com.example.tuma_mobile

import android.Manifest
import android.os.BatteryManager
import android.telephony.SubscriptionManager
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs onCreate, so handlers are registered before any test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsWithBackgroundPluginAttachedAndAnswersOnTheChannel() {
        // MainActivity's handler holds the channel: the plugin does not serve requestSmsPermissions.
        assertEquals(true, activity.call("requestSmsPermissions").value)
        // The plugin got the activity: served directly, it lists the SIMs.
        val plugin = activity.flutterEngine!!.plugins.get(BackgroundPlugin::class.java) as BackgroundPlugin
        grantSmsAndPhone()
        insertTwoSims(activity)
        val direct = Reply()
        // Calling onMethodCall directly skips the messenger; await still waits in case the plugin
        // answers on another thread.
        plugin.onMethodCall(MethodCall("getSimCards", null), direct)
        assertEquals(2, (direct.await().value as List<*>).size)
    }

    @Test
    fun getBatteryLevelGivesTheDevicesLevel() {
        shadowOf(activity.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        assertEquals(57, activity.call("getBatteryLevel").value)
    }

    @Test
    fun sendSmsGoesOutThroughTheChosenSlot() {
        activity.sendsFromSlot1()
        assertEquals("SMS sent from SIM 2", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun getSimCardsGivesAMapPerSim() {
        grantSmsAndPhone()
        insertTwoSims(activity)
        val cards = activity.call("getSimCards").value as List<*>
        // Slot 0's map carries the values insertTwoSims gave it, including its number.
        assertEquals(
            mapOf(
                "carrierName" to "Carrier 0", "displayName" to "SIM 0", "iccId" to "892540000", "mcc" to "639",
                "mnc" to "0", "number" to "+254700000000", "countryIso" to "ke"
            ),
            cards[0]
        )
        // Slot 1 was built without a number, so its map holds "Unknown" instead.
        assertEquals("Unknown", (cards[1] as Map<*, *>)["number"])
    }

    @Test
    fun requestSmsPermissionsPromptsAndAlwaysAnswers() {
        assertEquals(true, activity.call("requestSmsPermissions").value)
        // Only SEND_SMS is requested, not READ_PHONE_STATE.
        assertEquals(listOf(Manifest.permission.SEND_SMS), lastRequestedPermissions(activity))
        grantSmsAndPhone()
        // Once both permissions are granted, the same call answers false, still with a reply.
        assertEquals(false, activity.call("requestSmsPermissions").value)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // This is any method name the handler does not know.
        assertEquals("notImplemented", activity.call("getBatteryHealth").code)
    }

    @Test
    fun errorPaths() {
        // No capacity is set on the BatteryManager shadow in this test.
        assertEquals("UNAVAILABLE", activity.call("getBatteryLevel").code)
        // The message argument is missing.
        assertEquals("INVALID_ARGUMENTS", activity.call("sendSMS", mapOf("phoneNumber" to "+254711111111")).code)

        assertEquals("PERMISSION_DENIED", activity.call("getSimCards").code)
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), lastRequestedPermissions(activity))
        val denied = activity.call("sendSMS", mapOf("phoneNumber" to "1", "message" to "m"))
        assertEquals("PERMISSION_DENIED", denied.code)
        // The denied send is answered exactly once, and nothing goes out on subscription 10.
        assertEquals(1, denied.answers)
        assertNull(lastTextFrom(10))

        // From here both permissions are granted, but insertTwoSims never ran, so no SIM is
        // present.
        grantSmsAndPhone()
        // No SIM in slot 1: nothing is sent, the user is told, and the call gets an error.
        assertEquals("SIM_NOT_FOUND", activity.call("sendSMS", mapOf("phoneNumber" to "1", "message" to "m", "simSlot" to 1)).code)
        assertEquals("SIM slot 1 not found!", ShadowToast.getTextOfLatestToast())
        // No active SIM at all: the system gives no list.
        shadowOf(activity.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(null)
        // No simSlot is given here.
        assertEquals("SIM_NOT_FOUND", activity.call("sendSMS", mapOf("phoneNumber" to "1", "message" to "m")).code)
    }
}
