package com.evsabex.timing

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would (README: `mvn -q test -Dtest=Launch`), with the stand-in device
 * plugged in, taps Connect and prints the status line and the log.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        plugIn(1027)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.connectButton.performClick()
        val status = activity.findViewById<TextView>(R.id.statusText)!!
        idleUntil { status.text.startsWith("Conn") }
        println("status: " + status.text)
        println("log:\n" + activity.findViewById<TextView>(R.id.logText)!!.text)
    }
}

/** Attaches a USB device with [vendorId] (FTDI is 1027), with permission granted. */
fun plugIn(vendorId: Int): UsbDevice {
    val serial = "SI000001"
    val device = UsbDevice.Builder(
        "/dev/bus/usb/001/002", vendorId, 0x6014, 0, 0, 0, "maker", "product", "1.0", arrayOf(), serial,
        false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = serial })
    val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
    return device
}

/** Runs the main looper until [done] or [timeoutMs] passes. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}
