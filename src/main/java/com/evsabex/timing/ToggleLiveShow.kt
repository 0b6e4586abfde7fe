/*
 * Hands each live count result to the activity's counter display.
 */
package com.evsabex.timing

suspend fun toggleLiveShow(activity: MainActivity, r: CounterResult) {
                        activity.showCounter(r)
                    }
