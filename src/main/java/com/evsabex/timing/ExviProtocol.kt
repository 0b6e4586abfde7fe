package com.evsabex.timing

import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Frame layout and value encodings of the device's command/reply protocol.
 */
object ExviProtocol {

    /** The command byte, then [payload] right-aligned in 8 bytes (zero padded on the left). */
    fun makeFrame(cmd: Int, payload: ByteArray): ByteArray {
        val frame = ByteArray(9)
        frame[0] = cmd.toByte()
        payload.copyInto(frame, 9 - payload.size)
        return frame
    }

    /** Id byte that starts the reply to [cmd]. */
    fun rid(cmd: Int): Int = cmd or 0x80

    /** Reply bytes as ASCII, NUL padding dropped. */
    fun parseAscii(b: ByteArray): String = String(b, Charsets.US_ASCII).replace("\u0000", "").trim()

    /** Low 32 bits of [v], big-endian. */
    fun packU32Be(v: Long): ByteArray = ByteBuffer.allocate(4).putInt(v.toInt()).array()

    /** Last 4 bytes of [b] as an unsigned big-endian value. */
    fun unpackU32BeTail(b: ByteArray): Long = ByteBuffer.wrap(b, b.size - 4, 4).int.toLong() and 0xFFFFFFFFL

    /** 16-bit DAC code, linear from -2.5 V (0) to +2.5 V (65535), rounded and clamped. */
    fun thresholdVoltageToCode(volts: Double): Int = ((volts + 2.5) / 5.0 * 65535).roundToInt().coerceIn(0, 65535)

    fun thresholdCodeToVoltage(code: Int): Double = code * 5.0 / 65535 - 2.5
}
