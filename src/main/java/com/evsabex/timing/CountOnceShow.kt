/*
 * Hands a single count result to the activity's counter display.
 */
package com.evsabex.timing

suspend fun countOnceShow(activity: MainActivity, r: CounterResult) {
                    activity.showCounter(r)
                }
