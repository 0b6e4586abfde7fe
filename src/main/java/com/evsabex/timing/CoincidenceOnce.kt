/*
 * Runs one coincidence measurement using the activity's current gate length, then shows the
 * result, or logs the error, on the main thread.
 */
package com.evsabex.timing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun coincidenceOnce(d: ExviDevice, activity: MainActivity, windowCycles: Long, mask: Int) {
    try {
        val r: CoincidenceResult = d.runCoincidence(activity.gateCycles(), windowCycles, mask)
        withContext(Dispatchers.Main) { activity.showCoincidence(r) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { activity.log("coincidence error: " + e.message) }
    }
}
