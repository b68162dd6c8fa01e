/*
 * Lets a user report that a child will not ride the school bus over a date range, in the morning,
 * the afternoon or both, with a written reason, and posts that report to the server. onCreate sets
 * up the screen in a fixed order. First setupView builds the two date listeners and fills the
 * child spinner from the "childs" intent extra. Then the accessibility preferences and the student
 * check adjust the view, and last clicks and clicksSpinner attach the handlers. The two Calendar
 * fields are the shared state: the date listeners write them, updateLabel shows them as dd/MM/yyyy
 * text, and the send handler reads that text back and reformats it for the API.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class NoSchoolBusAttendanceActivity : AppCompatActivity() {
    /**
     * Both listeners are created in setupView. onCreate calls setupView before clicksSpinner,
     * which hands them to DatePickerDialog, so no handler can read them before they are assigned.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    /**
     * Assigned only when the intent carries a "childs" extra. Its order matches the spinner
     * entries, so a spinner position indexes straight into it.
     */
    lateinit var childs: ArrayList<ChildSbt>
    /**
     * Both calendars start at the moment the activity is created and keep that time of day,
     * because the listeners change only the year, month and day.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * simpleDB is the format sent to the API and simpleNormal is the format shown in the date
     * labels. The send handler converts from the second to the first, so a label like 05/03/YYYY
     * becomes YYYY-03-05.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd")
    val simpleNormal = SimpleDateFormat("dd/MM/yyyy")
    val simpleWeekDay = SimpleDateFormat("EEEE", Locale.getDefault())

    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Opened in onCreate with mode 0, the private mode, and read only there, for the two
     * accessibility flags.
     */
    var prefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_school_bus_attendance)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        setupView()
        prefs = getSharedPreferences(PREFS_FILENAME, 0)

        // setupView has already set the status bar to the light blue colour, so this branch runs
        // afterwards and its contrast colour wins.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {

            findViewById<ConstraintLayout>(R.id.headerNoBus).setBackgroundColor(getColor(R.color.sbtContrast))
            findViewById<TextView>(R.id.btnSendExcuseBus).setBackgroundColor(getColor(R.color.sbtContrast))
            findViewById<TextView>(R.id.btnDiscardExcuseBus).setTextColor(getColor(R.color.sbtContrast))
            window.statusBarColor= getColor(R.color.sbtContrast)

        }

        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            val text: String = getString(R.string.no_school_bus_attendance)
            textToVoice(this, text)
        }


        // Students get no child selector, but the send handler still reads the hidden spinner's
        // selected position to pick the entry from childs.
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            findViewById<TextView>(R.id.lblSelectChildChangeRouteSbt).visibility = View.GONE
            findViewById<ImageView>(R.id.imgSelectChildChangeRouteSbt).visibility = View.GONE
            findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).visibility = View.GONE
        }

        clicks()
        clicksSpinner()
    }

    private fun clicksSpinner() {
        // Fills the labels once from the starting calendars, so the send handler finds text it can
        // parse even if no date is ever picked.
        updateLabel()

        findViewById<TextView>(R.id.spnStartDateSbtAttendance).setOnClickListener {
            DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                startDate,
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // The start picker cannot go earlier than the current moment, so today or any later
                // day can be chosen on every opening.
                this.datePicker.minDate = Calendar.getInstance().timeInMillis
            }.show()
        }

        findViewById<TextView>(R.id.spnEndDateSbtAttendance).setOnClickListener {
            DatePickerDialog(
                this,
                R.style.AppThemeDatePicker,
                endDate,
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // The end picker is bounded by the chosen start date, which keeps the end on or
                // after the start when the end is picked after the start. Moving the start later
                // than the end moves endDayCalendar to the start as well.
                this.datePicker.minDate = startDayCalendar.timeInMillis
            }.show()
        }
    }

    private fun clicks() {
        findViewById<ImageView>(R.id.btnCloseSbtAttendance).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.btnDiscardExcuseBus).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.btnSendExcuseBus).setOnClickListener {
            // At least one time frame is required. With neither box checked, no request is built.
            if (!findViewById<CheckBox>(R.id.chkAmSbtAttendance).isChecked && !findViewById<CheckBox>(R.id.chkFmSbtAttendance).isChecked) {
                showFailToast(this, getString(R.string.select_time_frame))
                return@setOnClickListener
            }
            // Only an empty reason is rejected; a reason made of spaces passes.
            if (findViewById<EditText>(R.id.txtReasonSbtAttendance).text.isNotEmpty()) {
                findViewById<ProgressBar>(R.id.pbRequest).visibility = View.VISIBLE
                // Disabling the button while the call runs keeps a second tap from queuing a
                // duplicate request. Both callbacks turn it back on.
                findViewById<TextView>(R.id.btnSendExcuseBus).isEnabled = false
                val api = buildApiClient(this)!!
                val id =
                    childs[findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).selectedItemPosition].idStudent
                // The dates come from the label text, not from the calendars, so the labels must
                // stay in the dd/MM/yyyy pattern that simpleNormal parses.
                val startDate =
                    simpleDB.format(simpleNormal.parse(findViewById<TextView>(R.id.spnStartDateSbtAttendance)!!.text.toString()))
                val endDate =
                    simpleDB.format(simpleNormal.parse(findViewById<TextView>(R.id.spnEndDateSbtAttendance)!!.text.toString()))
                // The API receives each time frame as a 1 or 0 flag. Checking only the morning box
                // sends morning 1 and afternoon 0.
                val morning =
                    if (findViewById<CheckBox>(R.id.chkAmSbtAttendance).isChecked) 1 else 0
                val afternoon =
                    if (findViewById<CheckBox>(R.id.chkFmSbtAttendance).isChecked) 1 else 0
                val reason = findViewById<EditText>(R.id.txtReasonSbtAttendance).text.toString()
                api.postNoBusAttendance(id, startDate, endDate, morning, afternoon, reason)
                    .enqueue(object : Callback<ResponseBody?> {
                        override fun onResponse(
                            call: Call<ResponseBody?>,
                            response: Response<ResponseBody?>
                        ) {
                            findViewById<ProgressBar>(R.id.pbRequest).visibility = View.GONE
                            findViewById<TextView>(R.id.btnSendExcuseBus).isEnabled = true
                            // Only a successful status closes the screen. Any other status leaves
                            // it open, with the button enabled and no message shown.
                            if (response.isSuccessful) {
                                showSuccessToast(
                                    this@NoSchoolBusAttendanceActivity,
                                    getString(R.string.resquest_success)
                                )
                                finish()
                            }
                        }

                        // Reached when the call cannot complete at all. The form keeps its input,
                        // so the user can send again.
                        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                            showFailToast(
                                this@NoSchoolBusAttendanceActivity,
                                getString(R.string.connect_error)
                            )
                            findViewById<ProgressBar>(R.id.pbRequest).visibility = View.GONE
                            findViewById<TextView>(R.id.btnSendExcuseBus).isEnabled = true
                        }
                    })
            } else
                showFailToast(this, getString(R.string.message_empty))
        }
    }

    private fun setupView() {
        window.statusBarColor = resources.getColor(R.color.Bluelight)

        if (BuildConfig.idSchool == 28) {
            findViewById<ImageView>(R.id.imageView2).setImageDrawable(resources.getDrawable(R.drawable.icon_top_route_cancellation))
        }

        startDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startDayCalendar.apply {
                this.set(Calendar.YEAR, year)
                this.set(Calendar.MONTH, monthOfYear)
                this.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }
            // Keeps the range in order when the start moves past the end. With the end on day 10
            // and a new start on day 12, the end becomes day 12 as well, copying the start's full
            // timestamp.
            if (endDayCalendar.before(startDayCalendar)) {
                endDayCalendar.timeInMillis = startDayCalendar.timeInMillis
            }
            updateLabel()
        }

        endDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endDayCalendar.apply {
                this.set(Calendar.YEAR, year)
                this.set(Calendar.MONTH, monthOfYear)
                this.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }
            updateLabel()
        }

        // Without this extra the spinner gets no adapter and childs is never assigned.
        intent.getSerializableExtra("childs")?.let {
            val listNames = arrayListOf<String>()
            childs = it as ArrayList<ChildSbt>
            // Names are added in list order, so spinner position n shows childs[n].
            childs.forEach {
                listNames.add(it.name)
            }
            findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).setupSpn(
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                listNames
            )
        }
    }

    private fun updateLabel() {
        // Redraws all four labels from both calendars on every date change. This way, when the
        // start listener also moves the end date, the end label still shows the new value.
        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
        findViewById<TextView>(R.id.spnStartDateSbtAttendance).text =
            (simpleDateFormat.format(startDayCalendar.time)).toString()

        // The weekday name follows the device locale and is placed into the day_of_week string
        // template.
        findViewById<TextView>(R.id.dayOfWeekStart).text =
            getString(R.string.day_of_week).format(simpleWeekDay.format(startDayCalendar.time))

        findViewById<TextView>(R.id.spnEndDateSbtAttendance).text =
            (simpleDateFormat.format(endDayCalendar.time)).toString()

        findViewById<TextView>(R.id.dayOfWeekEnd).text =
            getString(R.string.day_of_week).format(simpleWeekDay.format(endDayCalendar.time))
    }

    /**
     * Binds the list to this spinner, using the same item layout for the closed view and for the
     * dropdown. layoutLblSpinner is the TextView id inside that layout that shows each string.
     */
    private fun Spinner.setupSpn(
        layoutItemSpinner: Int,
        layoutLblSpinner: Int,
        list: List<String>
    ) {
        ArrayAdapter<String>(
            this@NoSchoolBusAttendanceActivity,
            layoutItemSpinner,
            layoutLblSpinner,
            list
        ).also { adapter ->
            adapter.setDropDownViewResource(layoutItemSpinner)
            this.adapter = adapter
        }

    }
}
