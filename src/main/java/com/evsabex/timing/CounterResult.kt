/*
 * Holds per-channel counts for one counter gate and derives the total and the gate length in
 * seconds.
 */
package com.evsabex.timing

data class CounterResult(val ch: LongArray, val periodCycles: Long) {
    val total: Long get() = ch.sum()
    /**
     * Assumes a 300 MHz cycle clock, so 150,000,000 cycles gives 0.5 s.
     */
    val periodSeconds: Double get() = periodCycles.toDouble() / 300_000_000L
}
