package com.evsabex.timing

/**
 * Wraps one showStreamStats call and its arguments as a Runnable.
 */
class MeasurementRunnable(
    val elapsedSeconds: Double,
    val activity: MainActivity,
    val rates: DoubleArray,
    val correlator: Correlator,
    val stats: StreamStats,
) : Runnable {
    override fun run() {
        showStreamStats(elapsedSeconds, activity, rates, correlator, stats)
    }
}
