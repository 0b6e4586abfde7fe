package com.evsabex.timing

/**
 * Host-side start/stop pair tracker. Builds a histogram of delays between tags on
 * [chA] and [chB] in picoseconds; each channel keeps a bounded buffer of recent tags
 * that the other channel is matched against.
 */
class Correlator(private val chA: Int, private val chB: Int, private val binPs: Long, private val rangePs: Long) {

    /**
     * For example, a range of 10000 ps with 100 ps bins gives 200 bins. The clamp can make the
     * histogram cover less or more than ±range.
     */
    private val nBins = ((2 * rangePs) / binPs).toInt().coerceIn(16, 4096)
    private val histogram = LongArray(nBins)
    private val bufA = ArrayDeque<Long>()
    private val bufB = ArrayDeque<Long>()
    private var epoch = 0L
    private var lastRaw = -1L
    private val wrap = 1L shl 44
    var pairs = 0L; private set
    var droppedTags = 0L; private set

    /** Feed one tag. Raw timestamps wrap at 2^44 ps and are unwrapped into a running epoch. */
    @Synchronized
    fun feed(channel: Int, rawPs: Long) {
        // A drop of more than half the wrap (2^43 ps) is taken as a rollover. For example, raw 10
        // after raw 2^44-5 adds 2^44 to the epoch. Smaller backward steps are treated as
        // out-of-order tags.
        if (lastRaw >= 0 && rawPs < lastRaw - (wrap shr 1)) epoch += wrap
        lastRaw = rawPs
        val t = epoch + rawPs

        val (mine, other, sign) = when (channel) {
            chA -> Triple(bufA, bufB, +1)
            chB -> Triple(bufB, bufA, -1)
            else -> return
        }
        // drop opposite-buffer events that can no longer match (delay < -range)
        while (other.isNotEmpty() && other.first() < t - rangePs) other.removeFirst()
        for (to in other) {
            val d = sign * (t - to)
            // A delay of -range maps to bin 0. A delay of exactly +range maps to 2*range/binPs,
            // which is past the last index and skipped.
            val bin = ((d + rangePs) / binPs).toInt()
            if (bin in histogram.indices) { histogram[bin]++; pairs++ }
        }
        // Once full, the oldest tag is discarded so that memory stays bounded.
        if (mine.size >= MAX_BUFFER) { mine.removeFirst(); droppedTags++ }
        mine.addLast(t)
    }

    @Synchronized
    fun snapshot(): LongArray = histogram.copyOf()

    fun binWidthPs() = binPs

    companion object { private const val MAX_BUFFER = 8192 }
}
