package com.example.tuma_mobile

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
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
        plugin.onMethodCall(MethodCall("getSimCards", null), direct)
        assertEquals(2, (direct.await().value as List<*>).size)
    }
}
