/*
 * Connects to a USB serial device: it finds a driver, takes its first port, opens the device, then
 * opens and identifies it, and hands the outcome to the main thread.
 */
package com.evsabex.timing

import android.hardware.usb.UsbDevice
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun connectJob(activity: MainActivity, dev: UsbDevice) {
            try {
                // Each missing driver, port or connection throws, so the outer catch reports it as
                // a failure.
                val driver = UsbSerialProber.getDefaultProber().probeDevice(dev)
                    ?: throw ExviException("no serial driver matched the device")
                val port = driver.ports.firstOrNull()
                    ?: throw ExviException("driver exposes no ports")
                val conn = activity.usbManager.openDevice(dev)
                    ?: throw ExviException("could not open USB device")
                val d = ExviDevice(port, conn)
                val id = try {
                    d.open()
                    d.identify()
                } catch (e: Exception) {
                    // A failed open or handshake releases the port and the connection.
                    d.close()
                    conn.close()
                    throw e
                }
                // The device is stored on the activity only after identify succeeds.
                activity.device = d
                // UI updates switch to the main dispatcher. An error from any step above,
                // including a rethrown handshake error, lands in the outer catch.
                withContext(Dispatchers.Main) { connectSuccess(activity, id) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { connectFailure(activity, e) }
            }
        }
