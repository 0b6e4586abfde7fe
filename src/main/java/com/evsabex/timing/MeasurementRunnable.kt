package com.evsabex.timing

/**
 * Wraps one goMainActivity call and its arguments as a Runnable.
 */
class MeasurementRunnable(
    val value: Double,
    val activity: MainActivity,
    val values: DoubleArray,
    val correlator: Correlator,
    val stats: StreamStats,
) : Runnable {
    override fun run() {
        goMainActivity(value, activity, values, correlator, stats)
    }
}
