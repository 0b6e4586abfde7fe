/*
 * Puts a failed connection's exception message into the activity's status line.
 */
package com.evsabex.timing

suspend fun connectFailure(activity: MainActivity, e: Exception) {
                activity.setStatus("Connect failed: ${e.message}")
            }
