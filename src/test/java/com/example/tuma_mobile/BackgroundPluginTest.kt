/*
 * Tests BackgroundPlugin added alone to the stub FlutterActivity's engine, so nothing else serves
 * the channel. Each test gets a fresh activity that has already been through onCreate, and the
 * plugin is added afterwards.
 */
package com.example.tuma_mobile

import android.Manifest
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** BackgroundPlugin registered alone, on a host activity of its own. */
@RunWith(RobolectricTestRunner::class)
class BackgroundPluginTest {
    private val controller = Robolectric.buildActivity(FlutterActivity::class.java).setup()
    /**
     * The engine already has the activity, so the stub registry attaches the plugin to it right
     * after attaching it to the engine.
     */
    private val activity = controller.get().apply { flutterEngine!!.plugins.add(BackgroundPlugin()) }

    @Test
    fun servesSendSmsAndGetSimCardsOnItsTaskQueue() {
        activity.sendsFromSlot1()
        // Runs work queued on the main thread before the toast text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SMS sent from SIM 2", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("SIM 0", "SIM 1"), (activity.call("getSimCards").value as List<*>).map { (it as Map<*, *>)["displayName"] })
    }

    @Test
    fun deniesWithoutPermissions() {
        assertEquals("PERMISSION_DENIED", activity.call("getSimCards").code)
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), lastRequestedPermissions(activity))
        assertEquals("PERMISSION_DENIED", activity.call("sendSMS", mapOf("phoneNumber" to "1", "message" to "m")).code)
    }

    @Test
    fun detachingFromTheEngineClearsItsHandler() {
        // Destroying the activity detaches every plugin, after which the messenger has no handler
        // for the channel.
        controller.destroy()
        assertEquals("notImplemented", activity.call("getSimCards").code)
    }
}
