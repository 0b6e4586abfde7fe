/*
 * Reads the counter over and over until its scope is cancelled, posting each result or error to
 * the main thread.
 */
package com.evsabex.timing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.toggleLiveJob(activity: MainActivity, d: ExviDevice) {
                // The loop ends once the scope is cancelled, because isActive is checked before
                // each read.
                while (isActive) {
                    try {
                        // Gate cycles are fetched on every pass, so a changed setting applies to
                        // the next read.
                        val r = d.runCounter(activity.gateCycles())
                        withContext(Dispatchers.Main) { toggleLiveShow(activity, r) }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) { toggleLiveFailure(activity, e) }
                        // pause briefly after a failed read before retrying
                        delay(500)
                    }
                }
            }
