/*
 * Logs a failed single count with its exception message.
 */
package com.evsabex.timing

suspend fun countOnceFailure(activity: MainActivity, e: Exception) {
                    activity.log("count error: ${e.message}")
                }
