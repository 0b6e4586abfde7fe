/*
 * Runs one counter read using the activity's gate length, then passes either the result or the
 * error to the main thread for display.
 */
package com.evsabex.timing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun countOnceJob(activity: MainActivity, d: ExviDevice) {
                try {
                    val r = d.runCounter(activity.gateCycles())
                    withContext(Dispatchers.Main) { countOnceShow(activity, r) }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { countOnceFailure(activity, e) }
                }
            }
