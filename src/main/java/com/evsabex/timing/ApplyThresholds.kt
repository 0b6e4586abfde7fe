/*
 * Sends threshold voltages to the device and logs the values it returns, to three decimals with
 * Locale.US for a dot separator. Failures are logged on the main thread instead.
 */
package com.evsabex.timing

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyThresholds(d: ExviDevice, volts: DoubleArray, activity: MainActivity) {
    try {
        val applied = d.setThresholds(volts)
        withContext(Dispatchers.Main) {
            activity.log(
                "thresholds: " + applied.joinToString(", ") { v ->
                    String.format(Locale.US, "%.3f V", v)
                }
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            activity.log("threshold error: " + e.message)
        }
    }
}
