/*
 * Shows a performance screen where the user picks a child, then one of that child's subjects, and
 * sees three bar charts built from the server's answer. The child list arrives as an intent extra.
 * Choosing a child requests that child's subjects, which fill the second spinner. Choosing a
 * subject requests a ChartsPerf, stores it in `charts`, and rebuilds all three charts from it.
 * `subjectsCall` and `chartsCall` hold the latest request of each kind, and callbacks for any
 * other call return early, so a slow reply for an earlier choice cannot overwrite newer data.
 */
package com.obvaria.sbt_integration.ui.performance

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.model.ChartsPerf
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.utils.buildApiClient
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlinx.android.synthetic.main.activity_analytics_performance.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.floor

class AnalyticsPerformanceActivity : AppCompatActivity() {

    /**
     * Filled once in onCreate. Its order matches the child spinner's items, so a spinner position
     * indexes straight into this list.
     */
    private lateinit var childs : ArrayList<PerformanceChild>
    private lateinit var charts : ChartsPerf
    /**
     * These hold the most recent requests. Callbacks compare their own call with these by identity
     * (`!==`) to drop responses that are no longer current.
     */
    private var subjectsCall : Call<List<Subject>>? = null
    private var chartsCall : Call<ChartsPerf>? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics_performance)

        // The "childs" extra must be present. A missing extra gives null, and the cast to a
        // non-null type then throws.
        childs = intent.getSerializableExtra("childs") as ArrayList<PerformanceChild>

        imgClose.setOnClickListener {
            finish()
        }

        // Wiring the spinner is the only step that starts network work. All later requests follow
        // from spinner selections.
        setupSpinner()
    }

    private fun setupSpinner(){
        val childsName = mutableListOf<String>()

        for (l in childs){
            childsName.add(l.name)
        }

        // The names are added in the same order as `childs`, so a position in this adapter is the
        // matching index into `childs`.
        val adapter = ArrayAdapter(this, R.layout.item_student_bus,R.id.lblTextSpinner,childsName)
        adapter.setDropDownViewResource(R.layout.item_student_bus)

        // The listener is set before the adapter, so the spinner's initial selection also goes
        // through it and loads subjects.
        spnChildChoose.onItemSelectedListener = object  : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                getSubjectsData(childs[position].idStudent)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        spnChildChoose.adapter = adapter
    }

    /**
     * Requests the subjects for one student and, on success, replaces the subject spinner's
     * adapter and listener.
     */
    private fun getSubjectsData(idStudent:Int){
        val apiClient = buildApiClient(this)
        subjectsCall = apiClient!!.postMySubjectsByStudent(idStudent)
        // Clearing `chartsCall` makes any charts request still in flight for the previous child
        // fail the identity check, so its result is ignored.
        chartsCall = null
        subjectsCall!!.enqueue(object : retrofit2.Callback<List<Subject>> {
            override fun onFailure(call: Call<List<Subject>>, t: Throwable) {
                if (call !== subjectsCall) return
                Toast.makeText(this@AnalyticsPerformanceActivity, t.localizedMessage ?: t.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<List<Subject>>, response: Response<List<Subject>>) {
                if (call !== subjectsCall) return
                // An unsuccessful response leaves the subject spinner and the charts exactly as
                // they were, with no message shown.
                if(response.isSuccessful){
                    var listsubjects = mutableListOf<String>()

                    // Subject names are collected in response order, so position N in the spinner
                    // is element N of the body.
                    for(l in response.body()!! as List<Subject>){
                        listsubjects.add(l.subject)
                    }

                    val adapter = ArrayAdapter(this@AnalyticsPerformanceActivity, R.layout.item_student_bus,R.id.lblTextSpinner,listsubjects)
                    adapter.setDropDownViewResource(R.layout.item_student_bus)

                    spnClassChoose.onItemSelectedListener = object  : AdapterView.OnItemSelectedListener{
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            // The lambda captures this response and this `idStudent`. It re-reads
                            // the same body, so the position picks the `idSubject` that matches
                            // the name the user selected.
                            getData(idStudent, (response.body()!! as List<Subject>)[position].idSubject)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }
                    }

                    spnClassChoose.adapter = adapter
                }
            }
        })
    }

    /**
     * Fetches the chart data for one student and subject. A successful reply replaces `charts` and
     * redraws all three charts, and a failure clears them.
     */
    internal fun getData(idStudent : Int, idSubject : Int){
        val apiClient = buildApiClient(this);
        chartsCall = apiClient!!.postChartPerformance(idStudent, idSubject)
        chartsCall!!.enqueue(object : Callback<ChartsPerf> {
            override fun onFailure(call: Call<ChartsPerf>, t: Throwable) {
                if (call !== chartsCall) return
                // On failure all three charts are emptied, so none keeps showing data for an
                // earlier subject.
                chart.clear()
                chartBar.clear()
                chartLine.clear()
                Toast.makeText(this@AnalyticsPerformanceActivity, t.localizedMessage ?: t.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<ChartsPerf>, response: Response<ChartsPerf>) {
                if (call !== chartsCall) return
                if (response.isSuccessful) {

                    // This must be assigned before the setup calls, because they and the x-axis
                    // label formatters read `charts`.
                    charts = response.body()!!

                    // Each response rebuilds all three charts from the same ChartsPerf. Responses
                    // for anything but the latest request are ignored above.
                    setupBarChart()
                    setupHorizontalBarChart()
                    setupBarChart2()
                }
            }
        })
    }

    /**
     * Builds the exam chart: one bar per exam, with the exam's mark as the x label.
     */
    private fun setupBarChart() {
        chart.description.isEnabled = false
        chart.setTouchEnabled(false)

        chart.setExtraOffsets(0f, 0f, 0f, 10f)
        chart.axisLeft.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                // Only whole numbers get a label: 3.0 shows "3", and 2.5 shows nothing.
                if (floor(value) == value) {
                    return String.format("%.0f", value)
                }
                return ""
            }
        }

        chart.axisLeft.setDrawGridLines(false)
        // Adds headroom above the tallest bar, as a percentage of the axis range.
        chart.axisLeft.spaceTop = 35f
        chart.axisLeft.axisMinimum = 0f

        chart.axisRight.isEnabled = false
        chart.xAxis.setDrawGridLines(false)
        chart.xAxis.setCenterAxisLabels(false)
        chart.xAxis.granularity = 1f
        chart.xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {

                // Bars sit at x = index, so value 1.0 returns `charts.exam[1].mark`. Any value
                // that matches no index gets an empty label. Granularity 1 keeps the axis on whole
                // steps.
                for ((index, i) in charts.exam.withIndex()) {
                    if (index.toFloat() == value) {
                        return i.mark
                    }
                }
                return ""
            }
        }

        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM


        setBarData()
    }

    private fun setBarData() {

        val entries = mutableListOf<BarEntry>()

        // One entry per exam: x is its position in the list, and y is its numeric value.
        for ((index, i) in charts.exam.withIndex()) {
            entries.add(BarEntry(index.toFloat(), i.value.toFloat()))
        }

        var colors = mutableListOf<Int>()
        colors.add(getColor(R.color.color1))
        colors.add(getColor(R.color.color2))
        colors.add(getColor(R.color.color3))
        colors.add(getColor(R.color.color4))
        colors.add(getColor(R.color.color5))

        val dataset = BarDataSet(entries, getString(R.string.exams))
        // The five colors are used in turn across the bars, so a sixth bar reuses color1.
        dataset.colors = colors
        dataset.setDrawValues(false)

        val data = BarData(dataset)

        chart.data = data
        chart.invalidate()
    }

    /**
     * Builds a two-bar chart. The homework sign is at x = 1, and the number of homework notes is
     * at x = 2. The x labels are blanked, so the legend text is the only thing that tells the bars
     * apart.
     */
    private fun setupHorizontalBarChart() {
        chartBar.description.isEnabled = false
        chartBar.setTouchEnabled(false)
        chartBar.setExtraOffsets(0f, 0f, 0f, 10f)
        chartBar.xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {

                return ""
            }
        }

        chartBar.xAxis.setDrawGridLines(false)
        chartBar.xAxis.axisMinimum = 0f

        chartBar.xAxis.position = XAxis.XAxisPosition.BOTTOM


        chartBar.axisRight.isEnabled = false
        chartBar.axisLeft.setDrawGridLines(false)
        chartBar.axisLeft.setCenterAxisLabels(false)
        chartBar.axisLeft.granularity = 1f
        chartBar.axisLeft.axisMinimum = 0f

        chartBar.axisLeft.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                if (floor(value) == value) {
                    return String.format("%.0f", value)
                }
                return ""
            }
        }

        val homeworkSign = charts.homework.sign
        val barEntrySign = BarEntry(1f, homeworkSign.toFloat())
        // This bar's height is how many notes exist, not their values. For example, three notes
        // draw a bar of height 3.
        val homeworkGrades = charts.homework.notes.size.toFloat()
        val barEntryGrade = BarEntry(2f, homeworkGrades)

        val barSignEntries = mutableListOf<BarEntry>()
        barSignEntries.add(barEntrySign)

        val barGradeEntries = mutableListOf<BarEntry>()
        barGradeEntries.add(barEntryGrade)

        // Each legend label fills its resource format string with the bar's value and the matching
        // total from `charts.homework`.
        val barDataSetSign = BarDataSet(barSignEntries, String.format(getString(R.string.sign_homework_chart), charts.homework.sign, charts.homework.totalHomeworkWithSign))
        val barDataGrades = BarDataSet(barGradeEntries, String.format(getString(R.string.grades_homework_charts), charts.homework.notes.size,charts.homework.totalHomeworkWithNote))

        barDataSetSign.color = getColor(R.color.color4)
        barDataSetSign.setDrawValues(true)
        barDataSetSign.valueTextSize = 12f
        barDataSetSign.valueFormatter = object : IValueFormatter {
            override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
                // The value above the bar is printed with no decimals. For example, 4.0 shows as
                // "4".
                return String.format("%.0f", value)
            }
        }

        barDataGrades.color = getColor(R.color.color2)
        barDataGrades.setDrawValues(true)
        barDataGrades.valueTextSize = 12f
        barDataGrades.valueFormatter = object : IValueFormatter {
            override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
                return String.format("%.0f", value)
            }
        }

        // Two single-entry datasets go into one BarData, so each bar keeps its own color and
        // legend entry.
        chartBar.data = BarData(barDataSetSign, barDataGrades)
        chartBar.setDrawValueAboveBar(true)

        chartBar.invalidate()
    }

    /**
     * Builds `chartLine` the same way as the exam chart, but from the homework notes. Each note is
     * drawn as a bar, not a line.
     */
    private fun setupBarChart2() {
        chartLine.description.isEnabled = false
        chartLine.setTouchEnabled(false)

        chartLine.setExtraOffsets(0f, 0f, 0f, 10f)
        chartLine.axisLeft.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                if (floor(value) == value) {
                    return String.format("%.0f", value)
                }
                return ""
            }
        }

        chartLine.axisLeft.setDrawGridLines(false)
        chartLine.axisLeft.spaceTop = 35f
        chartLine.axisLeft.axisMinimum = 0f

        chartLine.axisRight.isEnabled = false
        chartLine.xAxis.setDrawGridLines(false)
        chartLine.xAxis.setCenterAxisLabels(false)
        chartLine.xAxis.granularity = 1f
        chartLine.xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase): String {

                // This uses the same index match as the exam chart. Value 0.0 returns the first
                // note's mark, and any value with no matching note gets an empty label.
                for ((index, i) in charts.homework.notes.withIndex()) {
                    if (index.toFloat() == value) {
                        return i.mark
                    }
                }
                return ""
            }
        }

        chartLine.xAxis.position = XAxis.XAxisPosition.BOTTOM


        setBarData2()
    }

    private fun setBarData2() {

        val entries = mutableListOf<BarEntry>()

        // One bar per homework note: x is its index, and y is its numeric value.
        for ((index, i) in charts.homework.notes.withIndex()) {
            entries.add(BarEntry(index.toFloat(), i.value.toFloat()))
        }

        var colors = mutableListOf<Int>()
        colors.add(getColor(R.color.color1))
        colors.add(getColor(R.color.color2))
        colors.add(getColor(R.color.color3))
        colors.add(getColor(R.color.color4))
        colors.add(getColor(R.color.color5))

        val dataset = BarDataSet(entries, getString(R.string.homework_grades))
        // As in the exam chart, the five colors are reused in turn when there are more than five
        // notes.
        dataset.colors = colors
        dataset.setDrawValues(false)

        val data = BarData(dataset)

        chartLine.data = data
        chartLine.invalidate()
    }
}
