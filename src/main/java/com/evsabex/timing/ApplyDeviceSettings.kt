/*
 * Sends clock-reference, dead-time and per-channel offset settings to the device in that order,
 * then logs the outcome on the main thread. An exception skips the later steps and is logged
 * instead.
 */
package com.evsabex.timing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyDeviceSettings(
    d: ExviDevice,
    source: Int,
    pps: Boolean,
    outOff: Boolean,
    deadNs: Long,
    offsets: DoubleArray,
    activity: MainActivity,
) {
    try {
        d.setRefclkConfig(source, pps, outOff)
        // Nanoseconds to clock cycles (x0.3), rounded to nearest
        val cycles: Long = ((deadNs * 3) + 5) / 10
        val acked: Long = d.setInputDeadtimeCycles(0xF, cycles)
        for (ch in 0..3) {
            d.setHwCoincidenceOffsetPs(ch, offsets[ch].toInt())
        }
        withContext(Dispatchers.Main) {
            activity.log(
                "settings applied: clock=" + source + " pps=" + pps + " outOff=" + outOff
                        + " deadtime=" + (acked * 10 / 3) + " ns offsets=" + offsets.joinToString(",") + " ps"
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            activity.log("settings error: " + e.message)
        }
    }
}
