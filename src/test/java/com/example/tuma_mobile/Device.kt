/*
 * Shared helpers for the Robolectric tests. Reply records one channel answer and lets the test
 * block until it comes, and call sends a method through the engine's messenger as the Dart side
 * would, then waits. The other functions grant permissions, insert SIMs and read what the shadows
 * recorded. sendsFromSlot1 joins them into one scenario that the plugin and activity tests both
 * reuse. Waiting matters because a handler may answer on a background task queue after
 * invokeMethod returns.
 */
package com.example.tuma_mobile

import android.Manifest
import android.app.Activity
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The answer that one channel call gets: a value, an error code, or "notImplemented"; answers counts them. */
class Reply : MethodChannel.Result {
    /**
     * Released by the first answer; later answers still overwrite value or code and raise answers,
     * which lets a test check that a call was answered once.
     */
    private val answered = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var answers = 0

    override fun success(result: Any?) {
        value = result
        answers++
        answered.countDown()
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        answers++
        answered.countDown()
    }

    /**
     * Recorded as an error with code "notImplemented", so tests read it from code.
     */
    override fun notImplemented() = error("notImplemented", null, null)

    /**
     * Fails the test after 5 seconds without an answer instead of hanging, and returns this Reply
     * for chaining.
     */
    fun await(): Reply = apply { assertTrue("no answer", answered.await(5, TimeUnit.SECONDS)) }
}

/** Makes a call on the app's channel the way the Dart side does, and waits for its answer. */
fun FlutterActivity.call(method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod("samples.flutter.dev/battery", method, arguments, reply)
    return reply.await()
}

fun grantSmsAndPhone() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)

/** SIMs in slots 0 (subscription 10, with a number) and 1 (subscription 11, without one). */
fun insertTwoSims(activity: Activity) {
    // Slot 0 becomes subscription 10 with ICC id "892540000", and slot 1 becomes subscription 11
    // with "892540001" and no number.
    val sims = listOf(0, 1).map { slot ->
        SubscriptionInfoBuilder.newBuilder().setId(10 + slot).setSimSlotIndex(slot).setCarrierName("Carrier $slot")
            .setDisplayName("SIM $slot").setIccId("89254000$slot").setMcc("639").setMnc("0$slot")
            .setNumber(if (slot == 0) "+254700000000" else null).setCountryIso("ke").buildSubscriptionInfo()
    }
    shadowOf(activity.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(*sims.toTypedArray())
}

/**
 * Null when nothing was sent through that subscription's SmsManager.
 */
fun lastTextFrom(subscriptionId: Int) =
    shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscriptionId)).lastSentTextMessageParams

/**
 * Empty when no permission request was made.
 */
fun lastRequestedPermissions(activity: Activity): List<String> =
    shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList() ?: emptyList()

/** With two SIMs and both permissions, sendSMS on slot 1 goes out through slot 1's subscription alone. */
fun FlutterActivity.sendsFromSlot1() {
    grantSmsAndPhone()
    insertTwoSims(this)
    val reply = call("sendSMS", mapOf("phoneNumber" to "+254711111111", "message" to "Habari", "simSlot" to 1))
    // Slot index 1 appears to the user as SIM 2.
    assertEquals("SMS sent successfully from SIM 2", reply.value)
    assertEquals("+254711111111", lastTextFrom(11).destinationAddress)
    assertEquals("Habari", lastTextFrom(11).text)
    assertNull(lastTextFrom(10))
}
