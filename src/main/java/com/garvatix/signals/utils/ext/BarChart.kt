/*
 * Sets up an MPAndroidChart bar chart as a fixed, non-interactive display scaled only on its right
 * axis, then draws one bar per history item from its pip value. Items are split into a positive
 * and a non-positive data set, each with its own gradient color, and both sets bind to the right
 * axis that initRightAxisChart leaves enabled.
 */
package com.garvatix.signals.utils.ext

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.garvatix.ifx.R
import com.garvatix.signals.data.entity.PerformanceAvailableSignalsDTO
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

fun BarChart.initRightAxisChart() {
    // A limit of zero keeps the library from drawing value labels on any bar.
    this.maxVisibleValueCount = 0
    this.description.isEnabled = false
    this.legend.isEnabled = false
    this.setDrawValueAboveBar(false)
    this.setDrawBorders(false)

    this.isDragEnabled = false
    this.isTouchEnabled = false
    this.isScaleEnabled = false

    this.axisLeft.isEnabled = false

    this.xAxis.isEnabled = false
    this.axisRight.isEnabled = true
    this.axisRight.setDrawAxisLine(false)
    this.axisRight.textColor = Color.GRAY

    // Asks for about three labels; false lets the library pick rounder values instead of forcing
    // exactly three.
    this.axisRight.setLabelCount(3, false)
    this.axisRight.setDrawLabels(true)

}

fun BarChart.drawHistoryItems(items: List<PerformanceAvailableSignalsDTO>, context: Context) {
    val positiveData = mutableListOf<BarEntry>()
    val negativeData = mutableListOf<BarEntry>()

    items.forEachIndexed { index, data ->
        when (data.pip > 0) {
            true -> positiveData.add(BarEntry((index + 1).toFloat(), data.pip.toFloat()))
            false -> negativeData.add(BarEntry((index + 1).toFloat(), data.pip.toFloat()))
        }
    }

    val positiveSet = BarDataSet(positiveData, "positiveData").apply {
        axisDependency = YAxis.AxisDependency.RIGHT
    }.apply {
        setGradientColor(
            ContextCompat.getColor(context, R.color.signalGradientPositiveStart),
            ContextCompat.getColor(context, R.color.signalGradientPositiveEnd)
        )
    }

    val negativeSet = BarDataSet(negativeData, "negativeData").apply {
        axisDependency = YAxis.AxisDependency.RIGHT
    }.apply {
        setGradientColor(
            ContextCompat.getColor(context, R.color.signalGradientNegativeStart),
            ContextCompat.getColor(context, R.color.signalGradientNegativeEnd)
        )
    }

    val dataSets = BarData().apply {
        addDataSet(positiveSet)
        addDataSet(negativeSet)
    }

    // Pins the axis range to include zero: values 2..5 give a 0..5 range, while -3..5 stays -3..5.
    findViewById<BarChart>(R.id.barChart).axisRight.axisMinimum = if (dataSets.yMin < 0) dataSets.yMin else 0F
    findViewById<BarChart>(R.id.barChart).axisRight.axisMaximum = if (dataSets.yMax > 0) dataSets.yMax else 0F

    findViewById<BarChart>(R.id.barChart).clear()

    findViewById<BarChart>(R.id.barChart).data = dataSets

    findViewById<BarChart>(R.id.barChart).animateY(300)
}
