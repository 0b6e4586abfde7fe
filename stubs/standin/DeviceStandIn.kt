/*
 * Stand-in for the time-tagging device, which these machines lack: it answers the command frames
 * of ../shared/GUIDE.md ("Protocol choices") and draws its counts, coincidences and stream tags
 * from one seeded event model: per-channel rates, and a share of channel-0 events repeated on
 * channel 1 after ECHO_DELAY_PS. Its stream comes in one burst per 50 ms with quiet between.
 */
package standin

import android.hardware.usb.UsbDeviceConnection
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Arrays
import kotlin.math.ln
import kotlin.random.Random

/** The FTDI port with the device stand-in behind it. */
class StandInPort : UsbSerialPort {
    private val device = DeviceStandIn()
    @Volatile private var open = false

    override fun open(connection: UsbDeviceConnection) { open = true }

    override fun close() { open = false }

    override fun read(dest: ByteArray, timeoutMs: Int): Int {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (!open) throw IOException("port closed")
            val n = device.read(dest)
            if (n > 0 || System.currentTimeMillis() >= end) return n
            Thread.sleep(1)
        }
    }

    override fun write(src: ByteArray, timeoutMs: Int) {
        if (!open) throw IOException("port closed")
        device.write(src)
    }
}

class DeviceStandIn {
    private val random = Random(1)
    private var input = ByteArray(0)
    private var output = ByteArray(0)
    private val slots = LongArray(32)
    private var periodCycles = 0L
    private var windowCycles = 0L
    private var coincidenceMask = 0
    private var streamMask = -1
    private var lastBurstMs = 0L

    // Model clock and each channel's next event, in ps.
    private var nowPs = 0L
    private val nextPs = LongArray(4) { interval(it) }

    @Synchronized
    fun write(bytes: ByteArray) {
        input += bytes
        while (input.size >= 9) {
            handle(input[0].toInt() and 0xFF, input.copyOfRange(1, 9))
            input = input.copyOfRange(9, input.size)
        }
    }

    @Synchronized
    fun read(dest: ByteArray): Int {
        val now = System.currentTimeMillis()
        if (streamMask >= 0 && now - lastBurstMs >= BURST_MS) {
            val tags = advance((now - lastBurstMs) * 1_000_000_000L).filter { (streamMask shr it.second) and 1 == 1 }
            val words = ByteBuffer.allocate(tags.size * 8)
            tags.forEach { (t, ch) -> words.putLong((ch.toLong() shl 61) or (t and TIME_MASK)) }
            output += words.array()
            lastBurstMs = now
        }
        val n = minOf(dest.size, output.size)
        output.copyInto(dest, 0, 0, n)
        output = output.copyOfRange(n, output.size)
        return n
    }

    private fun handle(cmd: Int, payload: ByteArray) {
        val value = ByteBuffer.wrap(payload, 4, 4).int.toLong() and 0xFFFFFFFFL
        when (cmd) {
            0x12 -> { streamMask = payload[7].toInt() and 0xF; lastBurstMs = System.currentTimeMillis() }
            0x14 -> streamMask = -1
            65, 66, 67 -> reply(cmd, listOf("StandIn", "TAG4", "SI000001")[cmd - 65].toByteArray())
            84 -> reply(cmd, ByteBuffer.allocate(4).putInt(slots[payload[7].toInt()].toInt()).array())
            else -> {
                when (cmd) {
                    80 -> periodCycles = value
                    81 -> windowCycles = value
                    120 -> coincidenceMask = payload[7].toInt() and 0xF
                    82, 83 -> measure()
                }
                reply(cmd, payload)
            }
        }
    }

    private fun reply(cmd: Int, data: ByteArray) {
        val frame = ByteArray(9)
        frame[0] = (cmd or 0x80).toByte()
        data.copyInto(frame, 9 - data.size)
        output += frame
    }

    /** One gate of periodCycles: channel counts, coincidences of the mask within the window, status and window. */
    private fun measure() {
        val events = advance(periodCycles * PS_PER_3_CYCLES / 3)
        val times = Array(4) { ch -> events.filter { it.second == ch }.map { it.first }.toLongArray() }
        for (ch in 0..3) slots[ch] = times[ch].size.toLong()
        val chans = (0..3).filter { (coincidenceMask shr it) and 1 == 1 }
        val w = windowCycles * PS_PER_3_CYCLES / 3
        slots[5] = if (chans.size < 2) 0 else times[chans[0]].count { t ->
            chans.drop(1).all { c -> times[c].anyIn(t - w, t + w) }
        }.toLong()
        slots[16] = 0b1010 // done, mode 2 (hardware coincidence)
        slots[18] = windowCycles
    }

    /** Moves the model clock on by [spanPs]; returns the events on the way, (time ps, channel), in time order. */
    private fun advance(spanPs: Long): List<Pair<Long, Int>> {
        val end = nowPs + spanPs
        val events = ArrayList<Pair<Long, Int>>()
        for (ch in 0..3) {
            while (nextPs[ch] < end) {
                events += nextPs[ch] to ch
                if (ch == 0 && random.nextDouble() < ECHO_SHARE) events += (nextPs[ch] + ECHO_DELAY_PS) to 1
                nextPs[ch] += interval(ch)
            }
        }
        nowPs = end
        return events.sortedBy { it.first }
    }

    private fun LongArray.anyIn(lo: Long, hi: Long): Boolean {
        val i = Arrays.binarySearch(this, lo).let { if (it < 0) -it - 1 else it }
        return i < size && this[i] <= hi
    }

    private fun interval(ch: Int): Long = (-ln(1 - random.nextDouble()) * 1e12 / RATES_HZ[ch]).toLong() + 1

    companion object {
        val RATES_HZ = doubleArrayOf(20_000.0, 8_000.0, 5_000.0, 2_000.0)
        const val ECHO_SHARE = 0.5
        const val ECHO_DELAY_PS = 5_000L
        private const val PS_PER_3_CYCLES = 10_000L // 300 MHz: 3 cycles are 10 ns
        private const val BURST_MS = 50L
        private const val TIME_MASK = (1L shl 44) - 1
    }
}
