/*
 * Shows attendance analytics for one child picked from a list passed in the launching intent.
 * Picking a child in the spinner sends an API request. When the response arrives and that child is
 * still selected, the result is stored in the shared `charts` field. Four charts are then drawn
 * from it: a donut for today, grouped bars per subject, lines over the `twoWeeks` days, and a
 * donut of global totals. An HTTP error or a failed call clears all four charts instead. Every
 * chart-building method reads `charts`, which is assigned only on a successful response, so none
 * of them may run before that.
 */
package com.obvaria.sbt_integration.ui.sat

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.analytics.ChartsSat
import com.obvaria.sbt_integration.utils.buildApiClient
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.ViewPortHandler

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnalyticsActivity : AppCompatActivity() {
    /**
     * Children passed in by the caller. The spinner is filled from this list in the same order, so
     * a spinner position is also an index into this list.
     */
    private lateinit var childs: ArrayList<Child>
    /**
     * Last successful response for the selected child. The bar chart's x-axis formatter reads this
     * field each time labels are drawn, so it always uses the current value rather than the one
     * present when the formatter was created.
     */
    private lateinit var charts: ChartsSat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics)
        // The launching intent must carry a serializable `ArrayList<Child>` under the key
        // "childs". The cast is unchecked, and a missing extra makes the cast of null fail.
        childs = intent.getSerializableExtra("childs") as ArrayList<Child>
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
        // This must run after `childs` is assigned, because it reads that list. Once the adapter
        // is set, the spinner reports its initial selection to the listener, so the first child's
        // data loads without any user action. An empty list selects nothing and loads nothing.
        setupSpinner()
    }

    /**
     * Styles today's donut chart and fills it. Touch is disabled, so the rotation and
     * tap-highlight settings above it have no effect for the user.
     */
    private fun setupCharts(){
        val chart = findViewById<PieChart>(R.id.chart).apply {
            setUsePercentValues(false)
            description.isEnabled = false
            setExtraOffsets(5f, 10f, 5f, 5f)
            dragDecelerationFrictionCoef = 0.95f
            isDrawHoleEnabled = true
            setHoleColor(Color.WHITE)
            setTransparentCircleColor(Color.WHITE)
            setTransparentCircleAlpha(110)
            holeRadius = 45f
            transparentCircleRadius = 50f
            setDrawCenterText(true)
            rotationAngle = 0f
            isRotationEnabled = true
            isHighlightPerTapEnabled = true
            setTouchEnabled(false)
        }
        chart.legend.apply {
            verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
            orientation = Legend.LegendOrientation.HORIZONTAL
            setDrawInside(false)
            xEntrySpace = 7f
            yEntrySpace = 0f
            yOffset = 0f
        }
        chart.setDrawEntryLabels(false)
        // Five slices: the four counted categories plus a remainder slice. This count matches the
        // five colours added in `setData`.
        setData(5)
    }

    /**
     * Builds slices in a fixed order: present, absent, late, other, then the remainder. The
     * colours list follows the same order, because the data set assigns colours by slice index. A
     * count above 5 skips the extra indices. A count below 5 drops the trailing slices.
     */
    private fun setData(count: Int){
        val entries: ArrayList<PieEntry> = ArrayList()
        // Classes already counted; the rest of today's classes go to the last slice
        var sum = 0
        for (i in 0 until count) {
            when(i) {
                0 -> {
                    entries.add(PieEntry(charts.today.present.toFloat(), getString(R.string.present).toLowerCase().capitalize(), null))
                    charts.today.present.also { sum+=it }
                }
                1 -> {
                    entries.add(PieEntry(charts.today.absent.toFloat(), getString(R.string.absent).toLowerCase().capitalize(), null))
                    charts.today.absent.also { sum+=it }
                }
                2 -> {
                    entries.add(PieEntry(charts.today.late.toFloat(), getString(R.string.late).toLowerCase().capitalize(), null))
                    charts.today.late.also { sum+=it }
                }
                3 -> {
                    entries.add(PieEntry(charts.today.other.toFloat(), getString(R.string.other_reason), null))
                    charts.today.other.also { sum+=it }
                }
                4 -> {
                    // For example, with 6 classes today and present 3, absent 1, late 1, other 0,
                    // the sum is 5 and the remainder slice is 1. If the counted categories exceed
                    // the total, this value goes negative.
                    entries.add(PieEntry((charts.today.totalClassesToday - sum).toFloat(), getString(R.string.none), null))
                }
                else -> continue
            }
        }
        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f
        val colors: ArrayList<Int> = ArrayList()
        colors.add(getColor(R.color.present))
        colors.add(getColor(R.color.absent))
        colors.add(getColor(R.color.late))
        colors.add(getColor(R.color.other_reason))
        colors.add(getColor(R.color.none))
        dataSet.colors = colors
        // Slice values are hidden, so the legend alone identifies the categories.
        dataSet.setDrawValues(false)
        val piedata = PieData(dataSet)
        findViewById<PieChart>(R.id.chart).apply {
            data = piedata
            // Clears any highlight left over from the previous data set before redrawing with the
            // new one.
            highlightValues(null)
            invalidate()
        }
    }

    /**
     * Builds the child-name list in `childs` order so that `pos` in the listener maps straight to
     * `childs[pos]`.
     */
    private fun setupSpinner(){
        val list = ArrayList<String>()
        childs.forEach {
            list.add(it.name)
        }
        // The same row layout and text view serve both the closed spinner and its drop-down items.
        val adapter = ArrayAdapter(this, R.layout.item_student_bus, R.id.lblTextSpinner, list)
        adapter.setDropDownViewResource(R.layout.item_student_bus)
        findViewById<Spinner>(R.id.spnChildChoose).apply {
            onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    getData(childs[pos].idStudent)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            setAdapter(adapter)
        }
    }

    /**
     * Requests chart data for one student. If `buildApiClient` returns null, the safe call skips
     * the request, and both `charts` and the views stay as they were. Callbacks can arrive out of
     * order, so each one first checks that its student is still the one selected.
     */
    private fun getData(idStudent: Int){
        buildApiClient(this)?.postChartSat(idStudent)?.enqueue(object :
            Callback<ChartsSat> {
            override fun onResponse(call: Call<ChartsSat>, response: Response<ChartsSat>) {
                // Suppose the user picks child A, then child B. If A's response lands after the
                // switch, A's id no longer matches the selected child's `idStudent`, so the
                // response is dropped and B's charts are not overwritten.
                if (idStudent != childs[findViewById<Spinner>(R.id.spnChildChoose).selectedItemPosition].idStudent) return
                if (response.isSuccessful) {
                    // `charts` must be assigned before the four setup calls below, since every one
                    // of them reads it. The `!!` throws if a successful response has no body.
                    charts = response.body()!!
                    setupCharts()
                    setupBarChart()
                    setupLineChart()
                    setPieData()
                } else {
                    // An HTTP error clears the charts so that data from the previously selected
                    // child does not stay on screen.
                    clearCharts()
                }
            }
            override fun onFailure(call: Call<ChartsSat>, t: Throwable) {
                if (idStudent != childs[findViewById<Spinner>(R.id.spnChildChoose).selectedItemPosition].idStudent) return
                clearCharts()
            }
        })
    }

    /**
     * Removes the data from all four charts so each one shows its empty state. This includes both
     * donut charts.
     */
    private fun clearCharts() {
        findViewById<PieChart>(R.id.chart).clear()
        findViewById<BarChart>(R.id.chartBar).clear()
        findViewById<LineChart>(R.id.chartLine).clear()
        findViewById<PieChart>(R.id.chartPie).clear()
    }

    /**
     * Configures the legend and axes of the per-subject bar chart. It labels the x-axis from the
     * subject names, then delegates the data and bar grouping to `setBarData`.
     */
    private fun setupBarChart(){
        val chart = findViewById<BarChart>(R.id.chartBar)
        val l = chart.legend
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)
        l.yOffset = 10f
        l.xOffset = 10f
        l.yEntrySpace = 10f
        chart.apply {
            description.isEnabled = false
            setTouchEnabled(false)
            setExtraOffsets(0f, 0f, 0f, 10f)
        }
        val leftAxis = chart.axisLeft
        leftAxis.valueFormatter = LargeValueFormatter()
        leftAxis.setDrawGridLines(false)
        // Starting the axis at 0 anchors every bar to the baseline. `spaceTop` adds 35% headroom
        // above the tallest bar.
        leftAxis.spaceTop = 35f
        leftAxis.axisMinimum = 0f

        val rightAxis = chart.axisRight
        rightAxis.isEnabled = false

        val xVals = ArrayList<Float>()
        val dates = ArrayList<String>()
        for((i, subject) in charts.subjects.withIndex()) {
            xVals.add(i.toFloat())
            dates.add(subject.subject)
        }

        val xAxis = chart.xAxis
        xAxis.setDrawGridLines(true)
        xAxis.setCenterAxisLabels(true)
        // A granularity of 1 keeps the axis labels on whole-number steps, which are the only
        // values the formatter below maps to a subject.
        xAxis.granularity = 1f
        // Returns the first four characters of the subject whose index equals `value` exactly. Any
        // fractional or out-of-range value returns an empty label.
        xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                for ((i, subject) in charts.subjects.withIndex()) {
                    if(i.toFloat() == value) {
                        return subject.subject.take(4)
                    }
                }
               return ""
            }

        }
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        setBarData()
    }

    /**
     * Builds three bar sets (present, absent, late) with one entry per subject at x = subject
     * index. `groupBars` later moves these entries side by side.
     */
    private fun setBarData(){
        val now:ArrayList<BarEntry> = ArrayList()
        val toComplete:ArrayList<BarEntry> = ArrayList()
        val late:ArrayList<BarEntry> = ArrayList()
        charts.subjects.forEachIndexed { i, subject ->
            now.add(BarEntry(i.toFloat(), subject.present.toFloat()))
            toComplete.add(BarEntry(i.toFloat(), subject.absent.toFloat()))
            late.add(BarEntry(i.toFloat(), subject.late.toFloat()))
        }
        val set1 = BarDataSet(now, getString(R.string.present).toLowerCase().capitalize())
        val set2 = BarDataSet(toComplete, getString(R.string.absent).toLowerCase().capitalize())
        val set3 = BarDataSet(late, getString(R.string.late).toLowerCase().capitalize())
        set1.color = getColor(R.color.present)
        set2.color = getColor(R.color.absent)
        set3.color = getColor(R.color.late)
        set1.setDrawValues(false)
        set2.setDrawValues(false)
        set3.setDrawValues(false)
        val dataSets: ArrayList<IBarDataSet> = ArrayList()
        dataSets.add(set1)
        dataSets.add(set2)
        dataSets.add(set3)
        val data = BarData(dataSets)
        val chart = findViewById<BarChart>(R.id.chartBar)
        chart.data = data
        // Group width is 3 sets × (0.2 bar + 0.06 space) + 0.2 group space = 0.98. With 4
        // subjects, the axis runs from 0 to 3.92, which exactly fits the four groups.
        val groupSpace = 0.2f
        val barSpace = 0.06f


        val groupCount: Int = charts.subjects.size
        val startYear = 0
        // The bar width must be set before `getGroupWidth` is called, because the group width is
        // computed from it.
        chart.barData.barWidth = 0.2f
        chart.xAxis.axisMinimum = startYear.toFloat()
        val gg = chart.barData.getGroupWidth(groupSpace, barSpace) * groupCount
        chart.xAxis.axisMaximum = startYear + gg
        // Places group i at x from 0.98·i to 0.98·(i+1), starting at `startYear`. This overrides
        // the x values given to the entries.
        chart.groupBars(startYear.toFloat(), groupSpace, barSpace)

        chart.invalidate()
    }

    /**
     * Draws three smoothed lines (present, absent, late) with one point per `twoWeeks` entry at x
     * = its index. The x labels are hidden because x is only a position, not a date.
     */
    private fun setupLineChart(){
        val chart = findViewById<LineChart>(R.id.chartLine)
        val l = chart.legend
        l.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l.orientation = Legend.LegendOrientation.HORIZONTAL
        l.setDrawInside(false)
        l.yOffset = 10f
        l.xOffset = 10f
        l.yEntrySpace = 10f
        chart.setExtraOffsets(0f, 0f, 0f, 10f)

        val now:ArrayList<Entry> = ArrayList()
        val toComplete:ArrayList<Entry> = ArrayList()
        val late:ArrayList<Entry> = ArrayList()
        charts.twoWeeks.forEachIndexed { i, day ->
                now.add(Entry(i.toFloat(), day.present.toFloat()))
                toComplete.add(Entry(i.toFloat(), day.absent.toFloat()))
                late.add(Entry(i.toFloat(), day.late.toFloat()))
        }
        val line1 = LineDataSet(now, getString(R.string.present).toLowerCase().capitalize())
        line1.apply {
            setDrawCircles(false)
            setDrawValues(false)
            // Cubic Bézier mode curves the line between points instead of drawing straight
            // segments.
            mode = LineDataSet.Mode.CUBIC_BEZIER

            color = getColor(R.color.present)
            lineWidth = 3f
        }
        val line2 = LineDataSet(toComplete, getString(R.string.absent).toLowerCase().capitalize())
        line2.apply {
            setDrawCircles(false)
            setDrawValues(false)
            mode = LineDataSet.Mode.CUBIC_BEZIER

            color = getColor(R.color.absent)
            lineWidth = 3f
        }
        val line3 = LineDataSet(late, getString(R.string.late).toLowerCase().capitalize())
        line3.apply {
            setDrawCircles(false)
            setDrawValues(false)
            mode = LineDataSet.Mode.CUBIC_BEZIER

            color = getColor(R.color.late)
            lineWidth = 3f
        }
        val rightAxis = chart.axisRight
        rightAxis.isEnabled = false

        chart.xAxis.setDrawLabels(false)

        // An empty description text keeps the chart from drawing a description label.
        chart.description.text = ""
        chart.setTouchEnabled(false)
        val lines: ArrayList<ILineDataSet> = ArrayList()
        lines.add(line1)
        lines.add(line2)
        lines.add(line3)
        val data = LineData(lines)
        chart.data = data
        chart.invalidate()
    }

    /**
     * Styles and fills the global-totals donut the same way as today's donut. It has four slices
     * and no remainder slice, and their values are drawn in white on the slices.
     */
    private fun setPieData(){
        val chart = findViewById<PieChart>(R.id.chartPie).apply {
            setUsePercentValues(false)
            description.isEnabled = false
            setExtraOffsets(5f, 10f, 5f, 5f)
            dragDecelerationFrictionCoef = 0.95f
            isDrawHoleEnabled = true
            setHoleColor(Color.WHITE)
            setTransparentCircleColor(Color.WHITE)
            setTransparentCircleAlpha(110)
            holeRadius = 45f
            transparentCircleRadius = 50f
            setDrawCenterText(true)
            rotationAngle = 0f
            isRotationEnabled = true
            isHighlightPerTapEnabled = true
            setTouchEnabled(false)
        }
        chart.legend.apply {
            verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
            horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
            orientation = Legend.LegendOrientation.HORIZONTAL
            setDrawInside(false)
            xEntrySpace = 7f
            yEntrySpace = 0f
            yOffset = 0f
        }
        chart.setDrawEntryLabels(false)
        val entries: ArrayList<PieEntry> = ArrayList()
        // Adds exactly four slices, in the same order as the colours list below, so each category
        // gets its own colour.
        for (i in 0 until 4) {
            when(i) {
                0 -> entries.add(PieEntry(charts.global.present.toFloat(), getString(R.string.present).toLowerCase().capitalize(), null))
                1 -> entries.add(PieEntry(charts.global.absent.toFloat(), getString(R.string.absent).toLowerCase().capitalize(), null))
                2 -> entries.add(PieEntry(charts.global.late.toFloat(), getString(R.string.late).toLowerCase().capitalize(), null))
                3 -> entries.add(PieEntry(charts.global.other.toFloat(), getString(R.string.other_reason), null))
            }
        }
        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.setDrawValues(true)
        dataSet.valueTextSize = 14f
        dataSet.valueTextColor = Color.WHITE
        // Shows slice values as whole numbers. The value 12.0 is drawn as "12", and 7.6 rounds to
        // "8".
        dataSet.valueFormatter = object: IValueFormatter {
            override fun getFormattedValue(
                value: Float,
                entry: Entry?,
                dataSetIndex: Int,
                viewPortHandler: ViewPortHandler?
            ): String {
                return ("%.0f").format(value)            }

        }
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f
        val colors: ArrayList<Int> = ArrayList()
        colors.add(getColor(R.color.present))
        colors.add(getColor(R.color.absent))
        colors.add(getColor(R.color.late))
        colors.add(getColor(R.color.other_reason))
        dataSet.colors = colors
        val piedata = PieData(dataSet)
        // Assigning the data, clearing old highlights and invalidating in this order makes the
        // chart redraw with the new slices.
        findViewById<PieChart>(R.id.chartPie).apply {
            data = piedata
            highlightValues(null)
            invalidate()
        }
    }
}
