package com.evsabex.timing

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONException

/**
 * Runs the device's tag stream on a background thread.
 *
 * Lifecycle: SET_STREAM_IF (best effort) → START_STREAM → sync-FIFO mode →
 * timed bulk reads (100 ms timeout) until [stop] is requested. Teardown then
 * leaves sync-FIFO, drains the port and sends STOP_STREAM three times.
 *
 * Stream format: big-endian u64 words; tag words have bit 63 clear, bits 61–62
 * carry the channel and the low 44 bits the time. Decoding starts once an
 * 8-byte offset with a run of [LOCK_RUN_WORDS] consecutive tag words is found;
 * from that offset on the bytes are decoded, recorded and relayed.
 */
class StreamEngine(
    private val device: ExviDevice,
    private val listener: Listener,
) {
    interface Listener {
        /** Emitted from the stream thread at most every STATS_INTERVAL_MS. */
        @Throws(JSONException::class)
        fun onStreamStats(stats: StreamStats)
        /** Stream finished after teardown; [error] is null on a clean stop. */
        fun onStreamStopped(error: String?)
    }

    /** Receives channel and time of every tag word. */
    @Volatile var correlator: Correlator? = null

    /** When set, the aligned stream bytes are published to the relay
     *  (the same bytes the recorder writes). */
    @Volatile var relay: RelayServer? = null

    @Volatile private var stopRequested = false
    private var thread: Thread? = null

    val running: Boolean get() = thread?.isAlive == true

    private val ftdi = FtdiControl(device.connection, 0)

    /**
     * Low 44 bits of a tag word hold the time; the channel bits 61–62 and flag bit 63 are cleared.
     */
    private val psTimeMask: Long = 0x0000_0FFF_FFFF_FFFFL

    fun start(channelMask: Int, recordFile: File?) {
        check(!running) { "stream already running" }
        stopRequested = false
        // Only the four low channel bits are kept, so the mask always fits the single command
        // byte.
        thread = Thread({ run(channelMask and 0xF, recordFile) }, "exvi-stream").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    fun stop() {
        stopRequested = true
    }

    private fun run(mask: Int, recordFile: File?) {
        val buf = ByteArray(READ_BUF)
        val carry = ByteArray(16) // partial word carried over between reads
        var carryLen = 0
        var recorder: BufferedOutputStream? = null
        var recorded = 0L
        var syncMode = false
        var error: String? = null
        var locked = false
        val tagCounts = LongArray(4)
        var totalBytes = 0L
        var windowBytes = 0L
        var windowTags = 0L
        var nonTagWords = 0L

        // Tag words (bit 63 = 0) feed the per-channel counters and the
        // correlator; all other words are counted separately.
        fun handleWord(w: Long) {
            if (w ushr 63 == 0L) {
                // Two bits give channels 0..3, so tagCounts[ch] never goes out of range.
                val ch = ((w ushr 61) and 0x3).toInt()
                tagCounts[ch]++
                windowTags++
                correlator?.feed(ch, psTimeMask and w)
            } else {
                nonTagWords++
            }
        }

        // Decodes data[offset, offset + len): completes a carried partial word
        // first and carries a trailing partial word over to the next call.
        fun decodeWords(data: ByteArray, offset: Int, len: Int) {
            var i = offset
            val end = offset + len
            // After this call carryLen is always at most 7, because the trailing loop only runs
            // when fewer than 8 bytes remain.
            if (carryLen > 0) {
                while (carryLen < 8 && i < end) {
                    carry[carryLen++] = data[i++]
                }
                if (carryLen == 8) {
                    handleWord(beWord(carry, 0))
                    carryLen = 0
                }
            }
            // Once locked, every later call continues on the same 8-byte grid, so alignment holds
            // across reads.
            while (i + 8 <= end) {
                handleWord(beWord(data, i))
                i += 8
            }
            while (i < end) {
                carry[carryLen++] = data[i++]
            }
        }

        try {
            // Best-effort: a rejected interface select does not stop the stream.
            try {
                device.command(CMD_SET_STREAM_IF, byteArrayOf(STREAM_IF_USB_BIT.toByte()), 250)
            } catch (_: ExviException) {
                // Non-fatal.
            }
            device.command(CMD_START_STREAM, byteArrayOf(mask.toByte()), expectReply = false)
            Thread.sleep(2) // post-cmd settle
            // syncMode is set only after this succeeds, so teardown leaves sync-FIFO only if it
            // was entered.
            ftdi.enterSyncFifo()
            syncMode = true

            // Opened after sync-FIFO is entered; if opening fails, the catch records the error and
            // teardown still restores the port.
            recorder = recordFile?.let { BufferedOutputStream(FileOutputStream(it), 1 shl 20) }

            var lastStatsT = System.currentTimeMillis()
            var accumAlign = ByteArray(0) // bytes accumulated until the lock offset is found

            // stop() is noticed within about one 100 ms read timeout.
            while (!stopRequested) {
                val n = try {
                    device.port.read(buf, 100)
                } catch (e: Exception) {
                    throw ExviException("stream read failed: ${e.message}")
                }
                if (n > 0) {
                    totalBytes += n
                    windowBytes += n

                    if (!locked) {
                        accumAlign += buf.copyOfRange(0, n)
                        // Needs 520 bytes: 64 words (512 bytes) plus 8, so every parity 0..7 can
                        // hold a full run.
                        if (accumAlign.size >= LOCK_RUN_WORDS * 8 + 8) {
                            val off = findAlignment(accumAlign)
                            if (off >= 0) {
                                locked = true
                                // Bytes before the lock offset are dropped and never decoded,
                                // recorded or relayed.
                                decodeWords(accumAlign, off, accumAlign.size - off)
                                recorder?.let {
                                    it.write(accumAlign, off, accumAlign.size - off)
                                    recorded += accumAlign.size - off
                                }
                                relay?.publishStream(accumAlign, off, accumAlign.size - off)
                                accumAlign = ByteArray(0)
                            } else if (accumAlign.size > 64 * 1024) {
                                // Never lockable: keep only the tail so the scratch
                                // buffer can't grow without bound.
                                accumAlign = accumAlign.copyOfRange(accumAlign.size - 4096, accumAlign.size)
                            }
                        }
                    } else {
                        decodeWords(buf, 0, n)
                        recorder?.let {
                            it.write(buf, 0, n)
                            recorded += n
                        }
                        relay?.publishStream(buf, 0, n)
                    }
                }

                val now = System.currentTimeMillis()
                if (now - lastStatsT >= STATS_INTERVAL_MS) {
                    val dt = (now - lastStatsT) / 1000.0
                    // A JSONException thrown here ends the stream through the outer catch, with
                    // its message as the error.
                    listener.onStreamStats(
                        StreamStats(
                            totalBytes = totalBytes,
                            mbPerSec = windowBytes / dt / 1e6,
                            tagCounts = tagCounts.copyOf(),
                            tagsPerSec = windowTags / dt,
                            nonTagWords = nonTagWords,
                            locked = locked,
                            recordedBytes = recorded,
                        )
                    )
                    windowBytes = 0
                    windowTags = 0
                    lastStatsT = now
                }
            }
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        } finally {
            // Teardown: flush/close the recorder first, then leave sync-FIFO and
            // stop the stream. A cleanup failure is reported only if no earlier
            // error was recorded.
            try {
                // Closed before port cleanup, so the recording is complete even if the stop
                // sequence fails; a failed flush still closes the file.
                try { recorder?.flush() } finally { recorder?.close() }
            } catch (e: Exception) {
                if (error == null) error = "recording failed: ${e.message}"
            }
            try {
                if (syncMode) {
                    ftdi.exitSyncFifo()
                    Thread.sleep(75)
                    ftdi.setLatencyTimer(2)
                }
                drainQuiet(30)
                // Each attempt is followed by a short drain; three sends tolerate a lost or
                // rejected command.
                repeat(3) {
                    try {
                        device.command(CMD_STOP_STREAM_NR, expectReply = false)
                    } catch (_: Exception) {
                        // Ignored; the remaining attempts still run.
                    }
                    drainQuiet(2)
                    Thread.sleep(1)
                }
                drainQuiet(120)
            } catch (e: Exception) {
                if (error == null) error = "stream stop cleanup failed: ${e.message}"
            }
            // Always called on the stream thread, whether the stream ended cleanly or with an
            // error.
            listener.onStreamStopped(error)
        }
    }

    private fun beWord(b: ByteArray, i: Int): Long =
        ((b[i].toLong() and 0xFF) shl 56) or
            ((b[i + 1].toLong() and 0xFF) shl 48) or
            ((b[i + 2].toLong() and 0xFF) shl 40) or
            ((b[i + 3].toLong() and 0xFF) shl 32) or
            ((b[i + 4].toLong() and 0xFF) shl 24) or
            ((b[i + 5].toLong() and 0xFF) shl 16) or
            ((b[i + 6].toLong() and 0xFF) shl 8) or
            (b[i + 7].toLong() and 0xFF)

    /**
     * Returns only after quietMs pass with no data; read errors count as no data.
     */
    private fun drainQuiet(quietMs: Long) {
        val junk = ByteArray(4096)
        var lastData = System.currentTimeMillis()
        while (System.currentTimeMillis() - lastData < quietMs) {
            val n = try {
                device.port.read(junk, 10)
            } catch (_: Exception) {
                0
            }
            if (n > 0) lastData = System.currentTimeMillis()
        }
    }

    /**
     * Find the 8-byte offset parity (0..7) whose 8-byte words contain a
     * contiguous run of ≥ [LOCK_RUN_WORDS] tag words, or -1.
     */
    private fun findAlignment(data: ByteArray): Int {
        for (parity in 0 until 8) {
            var run = 0
            var best = 0
            var i = parity
            while (i + 8 <= data.size) {
                val tag = beWord(data, i) ushr 63 == 0L
                if (tag) {
                    run++
                    if (run > best) best = run
                } else {
                    run = 0
                }
                i += 8
            }
            // The first parity with a long enough run wins, even if a later one has a longer run.
            if (best >= LOCK_RUN_WORDS) return parity
        }
        return -1
    }

    companion object {
        private const val CMD_START_STREAM = 0x12
        private const val CMD_STOP_STREAM_NR = 0x14          // NoReply variant
        private const val CMD_SET_STREAM_IF = 0x15

        private const val STREAM_IF_USB_BIT = 1
        private const val READ_BUF = 16 * 1024
        private const val STATS_INTERVAL_MS = 500L

        private const val LOCK_RUN_WORDS = 64
    }
}
