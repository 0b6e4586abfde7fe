package com.evsabex.timing

import android.hardware.usb.UsbDeviceConnection

/**
 * FTDI vendor control transfers on the open connection; [index] is the chip's interface (0 = A).
 */
class FtdiControl(private val connection: UsbDeviceConnection, private val index: Int) {

    fun enterSyncFifo() = setBitMode(0x40)

    fun exitSyncFifo() = setBitMode(0x00)

    fun setLatencyTimer(ms: Int) = transfer(SIO_SET_LATENCY_TIMER, ms)

    // Low byte of the value is the pin direction mask, high byte the mode.
    private fun setBitMode(mode: Int) = transfer(SIO_SET_BITMODE, (mode shl 8) or 0xFF)

    private fun transfer(request: Int, value: Int) {
        val r = connection.controlTransfer(0x40, request, value, index + 1, null, 0, 1000)
        if (r < 0) throw ExviException("FTDI control request 0x%02X failed".format(request))
    }

    companion object {
        private const val SIO_SET_LATENCY_TIMER = 0x09
        private const val SIO_SET_BITMODE = 0x0B
    }
}
