package com.evsabex.timing

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamTest {
    @Test
    fun correlatorUnwrapsAt2To44() {
        val c = Correlator(0, 1, 10, 1000)
        c.feed(0, (1L shl 44) - 100)
        c.feed(1, 50) // 150 ps after the channel-0 tag, past the wrap
        assertEquals(1, c.pairs)
        assertEquals(1, c.snapshot()[(-150 + 1000) / 10])
    }

    @Test
    fun correlatorSkipsPairsOutsideTheRangeAndBoundsItsBuffer() {
        val c = Correlator(0, 1, 10, 1000)
        c.feed(1, 0)
        c.feed(0, 1000) // delay +range: past the last bin
        c.feed(1, 2001) // 1001 ps after the channel-0 tag: dropped
        assertEquals(0, c.pairs)

        val big = Correlator(0, 1, 1000, 1_000_000)
        repeat(8192 + 10) { big.feed(0, it.toLong()) }
        assertEquals(10, big.droppedTags)
    }

    private class Collector : StreamEngine.Listener {
        @Volatile var stats: StreamStats? = null
        @Volatile var error: String? = null
        val stopped = CountDownLatch(1)
        override fun onStreamStats(stats: StreamStats) { this.stats = stats }
        override fun onStreamStopped(error: String?) { this.error = error; stopped.countDown() }
    }

    @Test
    fun streamLocksAtAByteOffsetAndCarriesWordsAcrossReads() {
        // Three stray bytes, then 100 tag words on channels 0..3 in turn, handed out 37 bytes a read.
        // Bytes 5-7 of each word have bit 7 set, so the offsets 0-2 before the right one see no tags.
        val words = ByteBuffer.allocate(800)
        repeat(100) { words.putLong(((it % 4).toLong() shl 61) or (it.toLong() shl 24) or 0x808080) }
        val port = ScriptPort(chunk = 37) { if (it[0].toInt() == 0x12) bytes(0xFF, 0xFF, 0xFF) + words.array() else echo(it) }
        val listener = Collector()
        val engine = StreamEngine(ExviDevice(port, FakeConnection()), listener)
        engine.start(0xF, null)
        while (listener.stats == null) Thread.sleep(10)
        engine.stop()
        assertTrue(listener.stopped.await(5, TimeUnit.SECONDS))
        assertEquals(null, listener.error)
        assertArrayEquals(longArrayOf(25, 25, 25, 25), listener.stats!!.tagCounts)
        assertEquals(0, listener.stats!!.nonTagWords)
    }

    @Test
    fun aRecordingThatCannotBeFlushedEndsTheStreamWithAnError() {
        // /dev/full buffers the recorded words and fails their flush at stop, as a full storage does.
        val words = ByteBuffer.allocate(800)
        repeat(100) { words.putLong(it.toLong() shl 24) }
        val listener = Collector()
        val engine = StreamEngine(ExviDevice(ScriptPort { if (it[0].toInt() == 0x12) words.array() else echo(it) }, FakeConnection()), listener)
        engine.start(0xF, File("/dev/full"))
        while (listener.stats?.recordedBytes != 800L) Thread.sleep(10)
        engine.stop()
        assertTrue(listener.stopped.await(5, TimeUnit.SECONDS))
        assertTrue(listener.error, listener.error!!.startsWith("recording failed: "))
    }

    @Test
    fun aFailedBitModeTransferEndsTheStreamWithItsError() {
        val listener = Collector()
        StreamEngine(ExviDevice(ScriptPort(answer = ::echo), FakeConnection(-1)), listener).start(0xF, null)
        assertTrue(listener.stopped.await(5, TimeUnit.SECONDS))
        assertEquals("FTDI control request 0x0B failed", listener.error)
    }
}
