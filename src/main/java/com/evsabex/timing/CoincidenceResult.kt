/*
 * Carries one coincidence run's results: per-channel counts, coincidence total, window, gate
 * cycles and status word.
 */
package com.evsabex.timing

data class CoincidenceResult(
    val ch: LongArray,
    val coincidences: Long,
    val windowCycles: Long,
    val periodCycles: Long,
    val statusWord: Long,
)
