package com.evsabex.timing

import android.hardware.usb.UsbDeviceConnection
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException

/**
 * Owns an open USB serial port. All methods are blocking and must be called off the
 * UI thread.
 */
class ExviDevice(val port: UsbSerialPort, val connection: UsbDeviceConnection) {

    /**
     * Scratch buffer reused by every read; only its first n bytes are valid after a call.
     */
    private val readBuf = ByteArray(4096)
    /**
     * Bytes not yet consumed during frame parsing. A port read may return multiple
     * bytes - this queue ensures no data is lost between calls.
     */
    private val pending = ArrayDeque<Byte>()

    @Throws(IOException::class)
    fun open() {
        port.open(connection)
        // Serial settings are 3,000,000 baud, 8 data bits, 1 stop bit and no parity.
        port.setParameters(3_000_000, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        // A port that rejects the control-line calls is not fatal.
        try { port.setDTR(true); port.setRTS(true) } catch (_: Exception) {}
    }

    fun close() {
        try { port.close() } catch (_: Exception) {}
    }

    // Discards stale bytes, both queued locally and still waiting in the port.
    private fun purge() {
        pending.clear()
        try { port.purgeHwBuffers(true, false) } catch (_: Exception) {}
        while (true) {
            // Draining stops at the first 30 ms read that returns nothing; a read error also ends
            // it.
            val n = try { port.read(readBuf, 30) } catch (_: Exception) { 0 }
            if (n <= 0) break
        }
    }

    /**
     * Returns the next byte, or -1 once [deadline] has passed. Used inside [command]
     * while waiting for a reply. A hardware read error throws [ExviException].
     */
    @Throws(ExviException::class)
    private fun readByte(deadline: Long): Int {
        if (pending.isNotEmpty()) return (pending.removeFirst().toInt() and 0xFF)
        while (System.currentTimeMillis() < deadline) {
            val n = try {
                port.read(readBuf, 50)
            } catch (e: Exception) {
                throw ExviException("USB read failed: ${e.message}")
            }
            // A read can return several bytes; the extra bytes stay queued for the following
            // calls.
            if (n > 0) { for (i in 0 until n) pending.addLast(readBuf[i]); return pending.removeFirst().toInt() and 0xFF }
        }
        return -1
    }

    /** Sends cmd + payload and waits for the matching reply frame (or returns a zeroed frame if not expecting one). */
    @Throws(ExviException::class)
    fun command(cmd: Int, payload: ByteArray = ByteArray(0), timeoutMs: Long = 400, expectReply: Boolean = true): ByteArray {
        // Purge stale data left over from earlier timeouts
        purge()
        val frame = ExviProtocol.makeFrame(cmd, payload)
        try {
            port.write(frame, 500)
        } catch (e: Exception) {
            throw ExviException("USB write failed: ${e.message}")
        }
        if (!expectReply) return ByteArray(8) // Zeroed frame when no reply is expected

        // A reply is the id from rid(cmd) followed by 8 bytes. One deadline covers both the resync
        // and the whole frame.
        val want = ExviProtocol.rid(cmd)
        val deadline = System.currentTimeMillis() + timeoutMs
        // resync: discard bytes until our reply id appears (guards against stray free-running bytes)
        while (true) {
            val b = readByte(deadline)
            if (b < 0) throw ExviException("timeout waiting for reply 0x%02X".format(want))
            if (b == want) break
        }
        // the 8 bytes following the reply id
        val reply = ByteArray(8)
        for (i in 0 until 8) {
            val x = readByte(deadline)
            if (x < 0) throw ExviException("timeout inside reply frame")
            reply[i] = x.toByte()
        }
        return reply
    }

    /** Sends a command and ignores a missing or failed reply. */
    private fun commandTolerateTimeout(cmd: Int, timeoutMs: Long) {
        try { command(cmd, timeoutMs = timeoutMs) } catch (_: ExviException) { }
    }

    fun echoOk(): Boolean = try {
        val ping = byteArrayOf(0x5A, 0xC3.toByte(), 0x11, 0x22)
        val r = command(1, ping, 400)
        // The device must echo the 4 ping bytes at the end of its 8-byte reply.
        r.takeLast(4).toByteArray().contentEquals(ping)
    } catch (_: ExviException) { false }

    fun identify(): ExviIdentity {
        val mfg = ExviProtocol.parseAscii(command(65, timeoutMs = 600))
        val cls = ExviProtocol.parseAscii(command(66, timeoutMs = 600))
        val sn = ExviProtocol.parseAscii(command(67, timeoutMs = 600))
        return ExviIdentity(mfg, cls, sn)
    }

    /** Programs the gate length; returns the value the device actually accepted. */
    fun setPeriodCycles(cycles: Long): Long {
        val r = command(80, ExviProtocol.packU32Be(cycles))
        val acc = ExviProtocol.unpackU32BeTail(r)
        // A zero reply is read as "not reported", so the requested value is returned instead.
        return if (acc != 0L) acc else cycles
    }

    fun setWindowCycles(cycles: Long): Long {
        val r = command(81, ExviProtocol.packU32Be(cycles))
        val acc = ExviProtocol.unpackU32BeTail(r)
        return if (acc != 0L) acc else cycles
    }

    fun setCoincidenceMask(mask: Int) {
        // Only bits 0-3 are used, one per channel, and at least two must be set.
        require(Integer.bitCount(mask and 0xF) >= 2) { "mask must select >= 2 channels" }
        command(120, byteArrayOf((mask and 0xF).toByte()))
    }

    fun readMeasSlot(slot: Int, timeoutMs: Long = 400): Long {
        val r = command(84, byteArrayOf(slot.toByte()), timeoutMs)
        return ExviProtocol.unpackU32BeTail(r)
    }

    // Polls the status slot until bit0 (busy) is clear and bit1 (done) is set.
    @Throws(ExviException::class, InterruptedException::class)
    private fun waitMeasDone(timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        var status = 0L
        while (System.currentTimeMillis() < deadline) {
            status = readMeasSlot(16)
            if ((status and 1L) == 0L && (status and 2L) != 0L) return
            Thread.sleep(25)
        }
        throw ExviException("measurement timeout (status=0x%08X)".format(status))
    }

    @Throws(ExviException::class, InterruptedException::class)
    fun runCounter(periodCycles: Long): CounterResult {
        val acc = setPeriodCycles(periodCycles)
        // The start reply is optional; completion is confirmed by polling the status slot.
        commandTolerateTimeout(82, 600)
        // Waits the gate time plus 120 ms before polling. For example, 300_000_000 cycles sleep
        // 1120 ms.
        Thread.sleep(1000L * acc / 300_000_000L + 120)
        waitMeasDone(4000)
        // Slots 0-3 hold the per-channel counts.
        val ch = LongArray(4) { readMeasSlot(it) }
        return CounterResult(ch, acc)
    }

    @Throws(ExviException::class, InterruptedException::class)
    fun runCoincidence(periodCycles: Long, windowCycles: Long, mask: Int): CoincidenceResult {
        val acc = setPeriodCycles(periodCycles)
        // The accepted window is discarded here; the effective window is read back from slot 18.
        setWindowCycles(windowCycles)
        setCoincidenceMask(mask)
        commandTolerateTimeout(83, 600)
        Thread.sleep(1000L * acc / 300_000_000L + 120)
        waitMeasDone(4000)
        val ch = LongArray(4) { readMeasSlot(it) }
        val coinc = readMeasSlot(5)
        val status = readMeasSlot(16)
        val window = readMeasSlot(18)
        // Bits 3:2 of the status word give the engine mode; only mode 2 is accepted.
        val mode = ((status shr 2) and 0x3).toInt()
        if (mode != 2) throw ExviException("hardware coincidence engine not active in this FPGA build")
        return CoincidenceResult(ch, coinc, window, acc, status)
    }

    /**
     * Payload byte: bits[1:0] source, bit2 PPS output, bit3 output disabled.
     */
    fun setRefclkConfig(source: Int, ppsOutput: Boolean, outputDisabled: Boolean) {
        require(source in 0..2)
        // For example, source 1 with PPS output on gives 0x05.
        val v = (source and 3) or (if (ppsOutput) 4 else 0) or (if (outputDisabled) 8 else 0)
        command(117, byteArrayOf(v.toByte()))
    }

    /** Reads the reference clock status word. */
    fun refclkStatusWord(): Long = ExviProtocol.unpackU32BeTail(command(118))

    /** Sets the dead time of the channels in [channelMask]; returns the value the device acknowledged. */
    fun setInputDeadtimeCycles(channelMask: Int, cycles: Long): Long {
        require(channelMask and 0xF != 0)
        val p = ByteArray(8)
        p[0] = (channelMask and 0xF).toByte()
        // Payload layout: byte 0 is the mask, bytes 1-3 are zero and bytes 4-7 are the big-endian
        // cycles.
        ExviProtocol.packU32Be(cycles).copyInto(p, 4)
        return ExviProtocol.unpackU32BeTail(command(121, p))
    }

    /** Sets a channel's hardware coincidence offset in ps, sent as a big-endian 32-bit value. */
    fun setHwCoincidenceOffsetPs(channel: Int, offsetPs: Int) {
        require(channel in 0..3)
        val p = ByteArray(8)
        p[0] = channel.toByte()
        // A negative offset is sent as two's complement, so -1 becomes FF FF FF FF; bytes 5-7 stay
        // zero.
        val u = offsetPs.toLong() and 0xFFFFFFFFL
        p[1] = ((u shr 24) and 0xFF).toByte(); p[2] = ((u shr 16) and 0xFF).toByte()
        p[3] = ((u shr 8) and 0xFF).toByte(); p[4] = (u and 0xFF).toByte()
        command(119, p)
    }

    /**
     * Writes the thresholds of ch0-3. Converts V->DAC code, verifies each ack (one
     * retry), returns the actually applied voltages.
     */
    @Throws(ExviException::class)
    fun setThresholds(volts: DoubleArray): DoubleArray {
        require(volts.size == 4)
        val applied = DoubleArray(4)
        for (ch in 0 until 4) {
            val code = ExviProtocol.thresholdVoltageToCode(volts[ch])
            // Channels 0-2 use address 0x04-0x06, while channel 3 uses 0x0B.
            val op = if (ch == 3) 8 else 4
            val addr = (ch and 0x03) or op
            val hi = ((code shr 8) and 0xFF).toByte()
            val lo = (code and 0xFF).toByte()
            val payload = byteArrayOf(addr.toByte(), hi, lo)
            var ok = false
            var lastErr: ExviException? = null
            for (attempt in 0 until 2) {
                // The retry waits longer, 700 ms instead of 400 ms.
                val t = if (attempt == 0) 400L else 700L
                try {
                    val r = command(96, payload, t)
                    val rAddr = r[5].toInt() and 0xFF
                    // Ack bytes 5-7 must echo the address and the 16-bit code.
                    val rData = ((r[6].toInt() and 0xFF) shl 8) or (r[7].toInt() and 0xFF)
                    if (rAddr == addr && rData == code) { ok = true; break }
                    lastErr = ExviException("DAC ack mismatch ch$ch: sent 0x%02X/0x%04X got 0x%02X/0x%04X".format(addr, code, rAddr, rData))
                } catch (e: ExviException) { lastErr = e }
            }
            if (!ok) throw lastErr ?: ExviException("DAC write failed ch$ch")
            // Converted back from the code, so the returned voltage reflects DAC quantization.
            applied[ch] = ExviProtocol.thresholdCodeToVoltage(code)
        }
        return applied
    }
}
