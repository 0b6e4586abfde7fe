package com.evsabex.timing

/**
 * tagCounts is an array, so the generated equals and hashCode compare it by reference.
 */
data class StreamStats(
    val totalBytes: Long,
    val mbPerSec: Double,
    val tagCounts: LongArray,     // cumulative per CH0..CH3
    val tagsPerSec: Double,       // tag words per second over the last interval
    val nonTagWords: Long,        // words with bit 63 set
    val locked: Boolean,          // stream word alignment found
    val recordedBytes: Long,
)
