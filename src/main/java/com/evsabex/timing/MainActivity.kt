/*
 * The screen's activity. onCreate binds the views and gives each control a handler through onTap,
 * which reads the form fields on the main thread and then launches the device work on
 * Dispatchers.IO with the ExviDevice held at tap time. Streaming works differently: toggleStream
 * builds a Correlator and a StreamEngine, and the engine calls onStreamStats from its own thread.
 * There the per-interval rates are computed and posted to the UI thread for showStreamStats. When
 * the relay is on at stream start, it is handed to the engine, and onDestroy shuts down the scope,
 * stream, relay and device.
 */
package com.evsabex.timing

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import java.io.File
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The one screen: each button runs its job off the main thread; results come back through
 * [log], [setStatus], [showCounter], [showCoincidence] and [showStreamStats].
 */
class MainActivity : Activity(), StreamEngine.Listener {
    /**
     * Cancelled in onDestroy, which also cancels any job launched from it; the launches themselves
     * all pick Dispatchers.IO.
     */
    private val scope = MainScope()
    lateinit var usbManager: UsbManager
    /**
     * Volatile so that a device set from an IO job is seen by connected() on the main thread.
     */
    @Volatile var device: ExviDevice? = null
    lateinit var connectButton: Button
    lateinit var resultsText: TextView
    lateinit var rateChart: PlotView
    lateinit var xcorrView: PlotView
    private lateinit var statusText: TextView
    private lateinit var logText: TextView
    private lateinit var liveToggleButton: ToggleButton
    private lateinit var streamToggleButton: ToggleButton
    private lateinit var relayToggleButton: ToggleButton
    /**
     * Held only so that unchecking the live toggle can cancel it.
     */
    private var liveJob: Job? = null
    private var stream: StreamEngine? = null
    private var relay: RelayServer? = null

    // Stream state, read and written on the stream thread once the stream starts.
    lateinit var correlator: Correlator
        private set
    /**
     * Cumulative tag counts from the previous stats report, the baseline for per-interval rates;
     * toggleStream resets it to zeros for each new stream.
     */
    private var lastCounts = LongArray(4)
    private var streamStartMs = 0L
    private var lastStatsMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        usbManager = getSystemService(USB_SERVICE) as UsbManager
        // The !! makes a layout that lacks any of these ids fail here, at creation.
        connectButton = findViewById(R.id.connectButton)!!
        resultsText = findViewById(R.id.resultsText)!!
        rateChart = findViewById(R.id.rateChart)!!
        xcorrView = findViewById(R.id.xcorrView)!!
        statusText = findViewById(R.id.statusText)!!
        logText = findViewById(R.id.logText)!!
        liveToggleButton = findViewById(R.id.liveToggleButton)!!
        streamToggleButton = findViewById(R.id.streamToggleButton)!!
        relayToggleButton = findViewById(R.id.relayToggleButton)!!
        setStatus("No device connected")
        showRelay()

        onTap(R.id.connectButton) { connect() }
        onTap(R.id.countOnceButton) {
            // connected() throws when no device is set; onTap catches that and logs it, so no job
            // is launched.
            val d = connected()
            scope.launch(Dispatchers.IO) { countOnceJob(this@MainActivity, d) }
        }
        onTap(R.id.liveToggleButton) {
            if (liveToggleButton.isChecked) {
                val d = connected()
                liveJob = scope.launch(Dispatchers.IO) { toggleLiveJob(this@MainActivity, d) }
            } else {
                // Cancelling only asks the job to stop; a reading already under way may still show
                // its result.
                liveJob?.cancel()
            }
        }
        onTap(R.id.coincOnceButton) {
            val d = connected()
            // A non-numeric field throws here, before any job starts, and onTap logs it.
            val window = field(R.id.windowEdit).toLong()
            val mask = mask()
            scope.launch(Dispatchers.IO) { coincidenceOnce(d, this@MainActivity, window, mask) }
        }
        onTap(R.id.applyThresholdsButton) {
            val d = connected()
            val volts = numbers(R.id.thresholdsEdit)
            scope.launch(Dispatchers.IO) { applyThresholds(d, volts, this@MainActivity) }
        }
        onTap(R.id.applySettingsButton) {
            val d = connected()
            // The spinner's position, not its text, is passed as the clock source.
            val source = findViewById<Spinner>(R.id.clockSpinner)!!.selectedItemPosition
            val pps = findViewById<CheckBox>(R.id.ppsCheck)!!.isChecked
            val outOff = findViewById<CheckBox>(R.id.clockOutOffCheck)!!.isChecked
            val deadNs = field(R.id.deadtimeEdit).toLong()
            val offsets = numbers(R.id.offsetsEdit)
            scope.launch(Dispatchers.IO) { applyDeviceSettings(d, source, pps, outOff, deadNs, offsets, this@MainActivity) }
        }
        onTap(R.id.streamToggleButton) { toggleStream() }
        onTap(R.id.relayToggleButton) { toggleRelay() }
    }

    /**
     * The scope is cancelled first so no launched job keeps using the device while stream, relay
     * and device are closed.
     */
    override fun onDestroy() {
        scope.cancel()
        stream?.stop()
        relay?.stop()
        device?.close()
        super.onDestroy()
    }

    fun log(message: String) {
        logText.append(message + "\n")
    }

    fun setStatus(message: String) {
        statusText.text = message
    }

    /** gateEdit holds seconds; the device counts 300 MHz cycles. */
    fun gateCycles(): Long = (field(R.id.gateEdit).toDouble() * 300_000_000).roundToLong()

    /**
     * Rates are counts divided by the gate length: for example, 400 counts over 0.2 s gives
     * "2000.0 /s". Each call adds one four-series point to rateChart.
     */
    fun showCounter(r: CounterResult) {
        val rates = DoubleArray(4) { r.ch[it] / r.periodSeconds }
        resultsText.text = (0..3).joinToString("\n") { "CH$it ${r.ch[it]}  " + fmt(rates[it]) + " /s" } +
            "\ntotal ${r.total} in ${r.periodSeconds} s"
        rateChart.add(rates)
    }

    fun showCoincidence(r: CoincidenceResult) {
        // Only the last string literal is formatted, and it holds the sole placeholder, so
        // statusWord prints as eight hex digits.
        resultsText.text = "CH0-3 ${r.ch.joinToString(", ")}\ncoincidences ${r.coincidences}" +
            "\nwindow ${r.windowCycles} cycles, period ${r.periodCycles} cycles\nstatus 0x%08X".format(r.statusWord)
    }

    private fun connect() {
        // Takes whichever attached device the map yields first; with none, the exception is logged
        // by onTap.
        val dev = usbManager.deviceList.values.firstOrNull() ?: throw ExviException("no USB device attached")
        if (!usbManager.hasPermission(dev)) {
            // An explicit package and FLAG_IMMUTABLE keep the PendingIntent acceptable to recent
            // Android versions; nothing here listens for the reply, so the user taps again.
            val intent = Intent("$packageName.USB_PERMISSION").setPackage(packageName)
            usbManager.requestPermission(dev, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            log("USB permission requested: tap Connect again once it is granted")
            return
        }
        // Only reached with permission already granted; the connection itself is opened off the
        // main thread.
        scope.launch(Dispatchers.IO) { connectJob(this@MainActivity, dev) }
    }

    /**
     * Unchecking only asks the engine to stop. The button is set back off by onStreamStopped, and
     * any parse failure below unchecks it through onTap.
     */
    private fun toggleStream() {
        if (!streamToggleButton.isChecked) {
            stream?.stop()
            return
        }
        val d = connected()
        // Arguments are channel A, channel B, bin width and range, the last two in ps. As the
        // tests compute, a delay d falls in bin (d + range) / bin width.
        correlator = Correlator(
            field(R.id.xcorrAEdit).toInt(), field(R.id.xcorrBEdit).toInt(),
            field(R.id.xcorrBinEdit).toLong(), field(R.id.xcorrRangeEdit).toLong(),
        )
        val file = if (findViewById<CheckBox>(R.id.recordCheck)!!.isChecked) {
            // A new file per stream, named by the start time in milliseconds.
            File(filesDir, "stream-${System.currentTimeMillis()}.bin").also { log("recording to $it") }
        } else null
        // Baseline and clocks are reset before start so that the first stats interval is measured
        // from the stream's start.
        lastCounts = LongArray(4)
        streamStartMs = System.currentTimeMillis()
        lastStatsMs = streamStartMs
        // The relay is read once here, so a relay switched on after the stream starts is not fed
        // by this stream.
        stream = StreamEngine(d, this).apply {
            correlator = this@MainActivity.correlator
            relay = this@MainActivity.relay
            start(mask(), file)
        }
    }

    /**
     * Runs on the stream thread. Each rate is the count increase divided by the seconds since the
     * last report: 1000 to 3000 tags over 0.5 s gives 4000 /s.
     */
    override fun onStreamStats(stats: StreamStats) {
        val now = System.currentTimeMillis()
        val dt = (now - lastStatsMs) / 1000.0
        val rates = DoubleArray(4) { (stats.tagCounts[it] - lastCounts[it]) / dt }
        lastCounts = stats.tagCounts
        lastStatsMs = now
        // Views may only be touched on the UI thread, so the display work is posted there.
        runOnUiThread(MeasurementRunnable((now - streamStartMs) / 1000.0, this, rates, correlator, stats))
    }

    /**
     * Called for both a normal stop and an error. Setting isChecked does not fire the click
     * listener, so toggleStream is not called again.
     */
    override fun onStreamStopped(error: String?) = runOnUiThread {
        log(if (error == null) "stream stopped" else "stream error: $error")
        streamToggleButton.isChecked = false
    }

    private fun toggleRelay() {
        if (relayToggleButton.isChecked) {
            // Constructing the server binds its port; if that throws, onTap unchecks the toggle.
            // The callback comes from the accept thread, hence runOnUiThread.
            relay = RelayServer { runOnUiThread { showRelay() } }
        } else {
            relay?.stop()
            relay = null
        }
        showRelay()
    }

    private fun showRelay() {
        findViewById<TextView>(R.id.relayStatus)!!.text =
            relay?.let { "relay listening on port ${it.port}, ${it.clientCount} client(s)" } ?: "relay off"
    }

    private fun connected(): ExviDevice = device ?: throw ExviException("no device connected")

    private fun field(id: Int): String = findViewById<EditText>(id)!!.text.toString().trim()

    private fun numbers(id: Int): DoubleArray = field(id).split(",").map { it.trim().toDouble() }.toDoubleArray()

    /** maskEdit holds the channel mask in hex: 3 is channels 0 and 1. */
    private fun mask(): Int = field(R.id.maskEdit).toInt(16)

    /** A tap whose input can't be used is logged; a toggle that failed to start goes back off. */
    private fun onTap(id: Int, action: () -> Unit) = findViewById<View>(id)!!.setOnClickListener { v ->
        try {
            // Only exceptions thrown while the handler runs are caught here; failures inside the
            // launched IO jobs do not pass through this catch.
            action()
        } catch (e: Exception) {
            (v as? CompoundButton)?.isChecked = false
            log("error: ${e.message}")
        }
    }
}

/** Shows one stream stats interval: [elapsedSeconds] since the stream started, [rates] the per-channel tag rates. */
fun showStreamStats(elapsedSeconds: Double, activity: MainActivity, rates: DoubleArray, correlator: Correlator, stats: StreamStats) {
    // Locale.US keeps the decimal point a period whatever the device locale.
    activity.resultsText.text = "stream %.1f s: %.3f MB/s, %.0f tags/s, locked %s\nrecorded %d B, correlated pairs %d".format(
        Locale.US, elapsedSeconds, stats.mbPerSec, stats.tagsPerSec, stats.locked, stats.recordedBytes, correlator.pairs,
    )
    activity.rateChart.add(rates)
    // Each report replaces the whole histogram view with the correlator's current bins.
    activity.xcorrView.setHistogram(correlator.snapshot(), correlator.binWidthPs())
}

/**
 * One decimal, US locale: 2000 prints as "2000.0".
 */
private fun fmt(v: Double) = String.format(Locale.US, "%.1f", v)
