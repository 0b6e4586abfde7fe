/*
 * Tests ExviDevice against ScriptPort, which queues a scripted reply for each frame written and
 * serves those bytes back on reads, and FakeConnection, whose FTDI control transfers return a
 * fixed result. The checks cover the exact frame bytes sent, reply matching, timeouts, DAC retries
 * and ack checks, and engine-mode refusal.
 */
package com.evsabex.timing

import android.hardware.usb.UsbDeviceConnection
import com.hoho.android.usbserial.driver.UsbSerialPort
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A port written in the test: [answer] gives the bytes that come back for each frame written; reads hand out at most [chunk] bytes. */
class ScriptPort(private val chunk: Int = 4096, private val answer: (ByteArray) -> ByteArray) : UsbSerialPort {
    /**
     * Every frame written, in order, for byte-level checks.
     */
    val frames = ArrayList<ByteArray>()
    private var input = ByteArray(0)

    @Synchronized
    override fun read(dest: ByteArray, timeoutMs: Int): Int {
        // Returns 0 at once when nothing is queued; timeoutMs is ignored.
        val n = minOf(dest.size, input.size, chunk)
        input.copyInto(dest, 0, 0, n)
        input = input.copyOfRange(n, input.size)
        return n
    }

    @Synchronized
    override fun write(src: ByteArray, timeoutMs: Int) {
        frames += src
        // Replies pile up after whatever is still unread, so stray bytes stay ahead of them.
        input += answer(src)
    }
}

/** A connection whose control transfers all return [result]. */
class FakeConnection(private val result: Int = 0) : UsbDeviceConnection(null) {
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) = result
}

/**
 * A well-formed reply: the command's id with bit 7 set, then the frame's 8 payload bytes.
 */
fun echo(frame: ByteArray) = byteArrayOf((frame[0].toInt() or 0x80).toByte()) + frame.copyOfRange(1, 9)

fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

class ExviDeviceTest {
    private fun device(answer: (ByteArray) -> ByteArray) = ScriptPort(answer = answer).let { it to ExviDevice(it, FakeConnection()) }

    @Test
    fun commandFindsItsReplyPastStrayBytesAndTimesOutWithoutOne() {
        // The two stray bytes come before the reply, which command must skip. Payload 1, 2, 3
        // comes back right-aligned in 8 bytes.
        val (port, d) = device { bytes(0x12, 0x34) + echo(it) }
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 1, 2, 3), d.command(1, bytes(1, 2, 3)))
        assertArrayEquals(bytes(1, 0, 0, 0, 0, 0, 1, 2, 3), port.frames[0])

        val (_, silent) = device { ByteArray(0) }
        val e = assertThrows(ExviException::class.java) { silent.command(1, timeoutMs = 50) }
        // The message names the expected reply id, 0x01 | 0x80.
        assertEquals("timeout waiting for reply 0x81", e.message)
    }

    @Test
    fun setThresholdsChecksEachAckRetriesOnceAndReturnsQuantizedVolts() {
        val (port, d) = device(::echo)
        val applied = d.setThresholds(doubleArrayOf(-2.5, 0.0, 1.0, 9.0))
        // 0.0 V is 32767.5, rounded to code 32768, which reads back as 3.8147e-5 V. 9.0 V clamps
        // to 65535, which reads back as 2.5 V.
        assertArrayEquals(doubleArrayOf(-2.5, 3.8147e-5, 1.0000381, 2.5), applied, 1e-6)
        // Channel 3 uses address 0x0B; 1.0 V is code 45875 (0xB333).
        assertArrayEquals(bytes(96, 0, 0, 0, 0, 0, 0x0B, 0xFF, 0xFF), port.frames[3])
        // Channel 2's frame ends with byte 0x06, then the code high byte first.
        assertArrayEquals(bytes(0x06, 0xB3, 0x33), port.frames[2].copyOfRange(6, 9))

        var dacWrites = 0
        // Only the first DAC write (command 96) goes unanswered; five frames means one repeat plus
        // the four channel writes.
        val (retried, flaky) = device { if (it[0].toInt() == 96 && ++dacWrites == 1) ByteArray(0) else echo(it) }
        flaky.setThresholds(DoubleArray(4))
        assertEquals(5, retried.frames.size)

        // Zeroing the reply's last byte makes channel 0's ack differ from its code; after two
        // frames no later channel is written.
        val (wrong, mismatched) = device { echo(it).also { r -> r[8] = 0 } }
        val e = assertThrows(ExviException::class.java) { mismatched.setThresholds(doubleArrayOf(1.0, 0.0, 0.0, 0.0)) }
        assertTrue(e.message!!.startsWith("DAC ack mismatch ch0"))
        assertEquals(2, wrong.frames.size)
    }

    @Test
    fun settingsPayloads() {
        val (port, d) = device(::echo)
        d.setRefclkConfig(1, ppsOutput = true, outputDisabled = false)
        d.setHwCoincidenceOffsetPs(2, -1)
        // Source 1 with PPS output on gives 0x05 in the last byte.
        assertArrayEquals(bytes(117, 0, 0, 0, 0, 0, 0, 0, 0x05), port.frames[0])
        // -1 ps for channel 2 is written as the 32-bit two's complement 0xFFFFFFFF after the
        // channel byte.
        assertArrayEquals(bytes(119, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0), port.frames[1])
    }

    @Test
    fun runCoincidenceRefusesAnEngineNotInMode2() {
        // Slot 16: done (bit 1), mode 1 in bits 3:2.
        val (_, d) = device { if (it[0].toInt() == 84 && it[8].toInt() == 16) echo(bytes(84, 0, 0, 0, 0, 0, 0, 0, 0b0110)) else echo(it) }
        // Arguments as passed: 3000, 4 and mask 3, which selects channels 0 and 1.
        val e = assertThrows(ExviException::class.java) { d.runCoincidence(3000, 4, 3) }
        assertEquals("hardware coincidence engine not active in this FPGA build", e.message)
    }
}
