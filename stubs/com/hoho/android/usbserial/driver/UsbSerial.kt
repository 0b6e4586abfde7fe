/*
 * Stand-in for the usb-serial driver library (com.hoho.android.usbserial), which no registry
 * here serves: only the members this app calls. Its prober drives FTDI devices (vendor id 1027,
 * the one res/xml/device_filter names) with one port wired to the device stand-in
 * (standin.StandInPort), and answers null for any other device.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import standin.StandInPort

class UsbSerialProber {
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        if (device.vendorId == FTDI_VENDOR_ID) UsbSerialDriver(listOf(StandInPort())) else null

    companion object {
        private const val FTDI_VENDOR_ID = 1027

        fun getDefaultProber() = UsbSerialProber()
    }
}

class UsbSerialDriver(val ports: List<UsbSerialPort>)

/** A serial port; the line settings are no-ops unless a port needs them. */
interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection) {}
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {}
    fun setDTR(value: Boolean) {}
    fun setRTS(value: Boolean) {}
    fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {}
    /** Waits up to [timeoutMs] for bytes; returns how many were copied into [dest], 0 if none came. */
    fun read(dest: ByteArray, timeoutMs: Int): Int
    fun write(src: ByteArray, timeoutMs: Int)
    fun close() {}

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
