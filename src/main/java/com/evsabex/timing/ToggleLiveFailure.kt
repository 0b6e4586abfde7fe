/*
 * Logs a failed read from the live counting loop.
 */
package com.evsabex.timing

suspend fun toggleLiveFailure(activity: MainActivity, e: Exception) {
                        activity.log("live error: ${e.message}")
                    }
