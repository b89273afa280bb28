/*
 * Wraps the platform telephony service for per-slot SIM queries. The private telephonyManager
 * getter fetches the system service on first use and caches it in manager, and simCount,
 * getSimState and getSimId all read through it.
 */
package com.dratetia.sms_advanced.telephony

import android.content.Context
import java.lang.reflect.InvocationTargetException

@Suppress("DEPRECATION")
class TelephonyManager(
        private val context: Context
) {
    private var manager: android.telephony.TelephonyManager? = null

    val simCount: Int
        get() = telephonyManager.phoneCount

    fun getSimState(slotId: Int): Int {
        // Stays 0 when reflection finds no getSimState(int), cannot access it, the invoked call
        // throws, or it returns null. The exception is only printed, so callers cannot tell a
        // failure from a real 0.
        var state = 0
        try {
            val getSimState = telephonyManager.javaClass.getMethod("getSimState", Int::class.java)
            val simState = getSimState.invoke(telephonyManager, slotId)
            if (simState != null) {
                state = simState as Int
            }
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }

        return state
    }

    private val telephonyManager: android.telephony.TelephonyManager
        get() {
            if (manager == null) {
                manager = context.getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager
            }
            return manager!!
        }

    /** The device id of the slot, or null where the platform reports none (an empty slot). */
    fun getSimId(slotId: Int): String? {
        return telephonyManager.getDeviceId(slotId)
    }
}
