package com.evsabex.timing

import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.DataInputStream
import java.net.Socket
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.DeviceStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * One controller per test instance; stop() destroys it after each test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun set(id: Int, value: String) = activity.findViewById<EditText>(id)!!.setText(value)
    private fun tap(id: Int) = activity.findViewById<View>(id)!!.performClick()
    /**
     * The message passed to assertTrue is the expected line, so a failure names what never
     * appeared.
     */
    private fun logged(line: String) = assertTrue(line, idleUntil { text(R.id.logText).contains(line) })

    /**
     * The device is attached before setup so that Connect finds it.
     */
    private fun start(vendorId: Int = 1027) {
        plugIn(vendorId)
        activity = controller.setup().get()
    }

    private fun connect() {
        start()
        tap(R.id.connectButton)
        assertTrue(idleUntil { text(R.id.statusText).startsWith("Connected") })
    }

    /**
     * Destroying runs onDestroy, which closes the relay's server socket so the next test can bind
     * the same port.
     */
    @After
    fun stop() {
        controller.destroy()
    }

    @Test
    fun startShowsEveryViewAndNoDevice() {
        start()
        // Looks up every id declared in R.id by reflection and requires a view for each.
        for (f in R.id::class.java.fields) assertNotNull(f.name, activity.findViewById(f.getInt(null)))
        assertEquals("No device connected", text(R.id.statusText))
        val attached = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(activity.packageName)
        // The manifest must route USB-attach intents to MainActivity and to nothing else.
        assertEquals(MainActivity::class.java.name, activity.packageManager.queryIntentActivities(attached, 0).single().activityInfo.name)
    }

    @Test
    fun connectShowsTheIdentity() {
        connect()
        assertEquals("Connected: StandIn TAG4 SN SI000001", text(R.id.statusText))
        assertEquals("Reconnect", text(R.id.connectButton))
    }

    @Test
    fun connectFailsWhenNoDriverMatches() {
        // No serial driver knows this vendor id, so connecting fails with that message.
        start(vendorId = 0x1234)
        tap(R.id.connectButton)
        assertTrue(idleUntil { text(R.id.statusText) == "Connect failed: no serial driver matched the device" })
    }

    @Test
    fun countOnceFollowsTheGate() {
        connect()
        set(R.id.gateEdit, "0.2")
        tap(R.id.countOnceButton)
        assertTrue(idleUntil { text(R.id.resultsText).contains("total") })
        val total = Regex("total (\\d+) in 0.2 s").find(text(R.id.resultsText))!!.groupValues[1].toDouble()
        // All channel rates plus channel 0's echoes, over 0.2 s, with 10% tolerance.
        val expected = (DeviceStandIn.RATES_HZ.sum() + DeviceStandIn.RATES_HZ[0] * DeviceStandIn.ECHO_SHARE) * 0.2
        assertEquals(expected, total, expected * 0.1)
    }

    @Test
    fun liveCountsUntilTappedAgain() {
        connect()
        tap(R.id.liveToggleButton)
        assertTrue(idleUntil { text(R.id.resultsText).contains("total") })
        tap(R.id.liveToggleButton)
        assertEquals("Start live", text(R.id.liveToggleButton))
        // Waits out a reading already under way, clears the text, then requires a full second with
        // no new result.
        idleUntil(400) { false } // a reading under way may still land
        activity.resultsText.text = ""
        idleUntil(1000) { false }
        assertEquals("", text(R.id.resultsText))
    }

    @Test
    fun coincidenceCountsTheEchoesAndRefusesOneChannel() {
        connect()
        tap(R.id.coincOnceButton)
        assertTrue(idleUntil { text(R.id.resultsText).contains("coincidences") })
        val coincidences = Regex("coincidences (\\d+)").find(text(R.id.resultsText))!!.groupValues[1].toInt()
        assertEquals(1000.0, coincidences.toDouble(), 150.0) // half of channel 0's 2000 events in 0.1 s
        // 30000000 cycles is 0.1 s at the 300 MHz count clock.
        assertTrue(text(R.id.resultsText).contains("window 4 cycles, period 30000000 cycles\nstatus 0x0000000A"))

        set(R.id.maskEdit, "1")
        tap(R.id.coincOnceButton)
        // Mask 1 selects channel 0 only.
        logged("coincidence error: mask must select >= 2 channels")
    }

    @Test
    fun thresholdsLogTheAppliedVoltsAndRefuseThreeValues() {
        connect()
        set(R.id.thresholdsEdit, "-0.5, 0, 0.5, 3")
        tap(R.id.applyThresholdsButton)
        // 3 V is clamped and logged as 2.5 V.
        logged("thresholds: -0.500 V, 0.000 V, 0.500 V, 2.500 V")
        set(R.id.thresholdsEdit, "-0.5, 0, 0.5")
        tap(R.id.applyThresholdsButton)
        // "Failed requirement." is Kotlin's default require message, raised here for a three-value
        // list.
        logged("threshold error: Failed requirement.")
    }

    @Test
    fun settingsAreApplied() {
        connect()
        activity.findViewById<Spinner>(R.id.clockSpinner)!!.setSelection(2)
        activity.findViewById<CheckBox>(R.id.ppsCheck)!!.isChecked = true
        set(R.id.offsetsEdit, "10, -20, 0, 5")
        tap(R.id.applySettingsButton)
        logged("settings applied: clock=2 pps=true outOff=false deadtime=26 ns offsets=10.0,-20.0,0.0,5.0 ps")
    }

    @Test
    fun streamShowsStatsCorrelatesAndRecords() {
        connect()
        activity.findViewById<CheckBox>(R.id.recordCheck)!!.isChecked = true
        tap(R.id.streamToggleButton)
        // Waits for both a stats line and more than 300 correlated pairs.
        assertTrue(idleUntil { text(R.id.resultsText).startsWith("stream") && activity.correlator.pairs > 300 })
        tap(R.id.streamToggleButton)
        logged("stream stopped")
        assertEquals("Start stream", text(R.id.streamToggleButton))

        // Channel 1 repeats channel 0 ECHO_DELAY_PS later: delay A - B = -5000 ps, bin (-5000 + 10000) / 100.
        val histogram = activity.correlator.snapshot()
        assertEquals(50, histogram.indices.maxByOrNull { histogram[it] })
        val record = activity.filesDir.listFiles()!!.single().readBytes()
        // The recording must hold only whole 8-byte words.
        assertTrue(record.size > 800 && record.size % 8 == 0)
        assertTagWords(record)
    }

    @Test
    fun relaySendsTheStreamToAClient() {
        connect()
        tap(R.id.relayToggleButton)
        Socket("localhost", RelayServer.PORT).use { client ->
            assertTrue(idleUntil { text(R.id.relayStatus) == "relay listening on port ${RelayServer.PORT}, 1 client(s)" })
            set(R.id.maskEdit, "5")
            tap(R.id.streamToggleButton)
            val received = ByteArray(800)
            client.soTimeout = 10_000
            // 800 bytes is 100 tag words.
            DataInputStream(client.getInputStream()).readFully(received)
            assertTagWords(received, channels = setOf(0, 2))
            tap(R.id.streamToggleButton)
            logged("stream stopped")
        }
        // Switched off after the stream has stopped, so the relay's server socket closes.
        tap(R.id.relayToggleButton)
        assertEquals("relay off", text(R.id.relayStatus))
    }

    private fun assertTagWords(b: ByteArray, channels: Set<Int> = setOf(0, 1, 2, 3)) {
        val words = ByteBuffer.wrap(b)
        while (words.remaining() >= 8) {
            val w = words.long
            // A tag word has bit 63 clear and its channel in bits 62-61.
            assertTrue(w ushr 63 == 0L && (w ushr 61).toInt() and 3 in channels)
        }
    }
}
