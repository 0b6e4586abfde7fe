/*
 * Draws a list of points as coloured polylines over a grey three-line grid. add appends rate
 * readings up to a cap, while setHistogram replaces everything with one-value points. onDraw
 * scales all series against one shared maximum and spaces the points evenly across the width.
 */
package com.evsabex.timing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Line chart for rateChart (one point per reading, a series per channel) and xcorrView (the
 * correlator histogram as one series).
 */
class PlotView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Each entry is one x position holding one value per series.
     */
    private val points = ArrayList<DoubleArray>()
    private var label = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3f; textSize = 28f }
    private val seriesColors = intArrayOf(
        R.color.exvi_series_ch0, R.color.exvi_series_ch1, R.color.exvi_series_ch2, R.color.exvi_series_ch3,
    ).map { context.getColor(it) }

    /** Appends one point; the chart keeps the last [MAX_POINTS]. */
    fun add(values: DoubleArray) {
        points.add(values)
        // Drops the oldest point so the chart scrolls once full.
        if (points.size > MAX_POINTS) points.removeAt(0)
        invalidate()
    }

    fun setHistogram(counts: LongArray, binPs: Long) {
        // Replaces any earlier content; a histogram point carries a single series.
        points.clear()
        counts.forEach { points.add(doubleArrayOf(it.toDouble())) }
        label = "$binPs ps/bin"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(context.getColor(R.color.exvi_plot_bg))
        paint.style = Paint.Style.STROKE
        paint.color = context.getColor(R.color.exvi_plot_grid)
        for (i in 1..3) canvas.drawLine(0f, height * i / 4f, width.toFloat(), height * i / 4f, paint)
        if (points.size > 1) {
            // One maximum for every series, floored at 1.0 so all-zero data lies on the bottom
            // edge instead of dividing by zero. With a max of 500, a value of 250 lands at half
            // height.
            val max = points.maxOf { p -> p.maxOrNull() ?: 0.0 }.coerceAtLeast(1.0)
            // Points span the full width: 5 points on 400 px are 100 px apart.
            val dx = width / (points.size - 1f)
            // The series count comes from the first point, so every later point needs at least as
            // many values.
            for (s in points[0].indices) {
                val path = Path()
                points.forEachIndexed { i, p ->
                    val y = (height * (1 - p[s] / max)).toFloat()
                    if (i == 0) path.moveTo(0f, y) else path.lineTo(i * dx, y)
                }
                paint.color = seriesColors[s]
                canvas.drawPath(path, paint)
            }
        }
        paint.style = Paint.Style.FILL
        paint.color = context.getColor(R.color.exvi_accent_light)
        canvas.drawText(label, 8f, paint.textSize, paint)
    }

    companion object { private const val MAX_POINTS = 120 }
}
