/*
 * Checks that sms_advanced's TelephonyManager, built on an application context, reports the SIM
 * count, each slot's SIM state and each slot's device id as Android's TelephonyManager gives them.
 * The Robolectric shadow of that system service is set up first, then the wrapper is created and
 * queried slot by slot.
 */
package com.dratetia.sms_advanced.telephony

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.telephony.TelephonyManager as AndroidTelephonyManager

@RunWith(RobolectricTestRunner::class)
class TelephonyManagerTest {
    @Test
    fun readsSimCountStateAndIdPerSlot() {
        val context = RuntimeEnvironment.getApplication()
        val device = shadowOf(context.getSystemService(AndroidTelephonyManager::class.java))
        // Two phones make slots 0 and 1; slot 2, queried last, has no device id set.
        device.setPhoneCount(2)
        device.setSimState(0, AndroidTelephonyManager.SIM_STATE_READY)
        device.setSimState(1, AndroidTelephonyManager.SIM_STATE_ABSENT)
        device.setDeviceId(0, "356938035643809")
        device.setDeviceId(1, "356938035643817")

        val manager = TelephonyManager(context)
        assertEquals(2, manager.simCount)
        assertEquals(AndroidTelephonyManager.SIM_STATE_READY, manager.getSimState(0))
        assertEquals(AndroidTelephonyManager.SIM_STATE_ABSENT, manager.getSimState(1))
        assertEquals("356938035643809", manager.getSimId(0))
        assertEquals("356938035643817", manager.getSimId(1))
        // A slot that reports no id gives null.
        assertNull(manager.getSimId(2))
    }
}
