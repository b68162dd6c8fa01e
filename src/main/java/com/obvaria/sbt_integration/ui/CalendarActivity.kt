/*
 * Shows a month calendar beside a list of events. onCreate sets the labels and calendar widget,
 * then getEvents fetches events asynchronously; on success the list is kept in arrayBack and the
 * shared events, today's events are listed, and each day from start to end is marked on the
 * calendar. Tapping a day re-filters arrayBack, and tapping a listed event opens
 * EventDetailActivity with its idEvent. Until the response arrives arrayBack is empty, so a day
 * tap shows only the empty label.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.EventAdapter
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.events
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.muddzdev.styleabletoastlibrary.StyleableToast

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_calendar.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CalendarActivity : AppCompatActivity(), EventAdapter.ClickListener {

    var prefs: SharedPreferences? = null
    /**
     * Shared by filtering and marking; dateStart and dateEnd are compared as text in this pattern
     * and parsed with it to midnight in the default time zone.
     */
    val formatDB = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: EventAdapter
    private lateinit var calendarView: CompactCalendarView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        /**Get Shared Preferences values*/
        prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE)

        //Voice to screen tittle
        if(prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)){
            textToVoice(this, "Calendar")
        }

        val calendarYearTv = findViewById<TextView>(R.id.calendar_year_tv)
        val calendarCurrentTv = findViewById<TextView>(R.id.calendar_current_tv)
        val calendarNextMonthTv = findViewById<TextView>(R.id.calendar_next_month)

        //Armamos los formatos de fecha
        val formatYear = SimpleDateFormat("yyyy", Locale.getDefault())
        val formatCurrent = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        val formatNextMonth = SimpleDateFormat("MMMM", Locale.getDefault())

        //Tomamos la fecha actual
        val currentDate = Calendar.getInstance().time

        val linearLayoutManager = LinearLayoutManager(this)

        calendarView = findViewById(R.id.compact_calendar_view)

        //Populate calendar
        calendarYearTv.text = formatYear.format(currentDate)
        calendarCurrentTv.text = formatCurrent.format(currentDate)
        calendarNextMonthTv.text = formatNextMonth.format(currentDate)

        calendarView.displayOtherMonthDays(false)
        calendarView.setFirstDayOfWeek(Calendar.MONDAY)
        calendarView.setUseThreeLetterAbbreviation(true)

        recyclerView = findViewById(R.id.event_recycler_view)

        //Set calendar text
        if(userLogged?.permission == UserTypes.CORPORATE.type){
            textView3.text = getString(R.string.corporate_events)
        }
        else if(userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type){
            textView3.text = getString(R.string.corporate_events)
        }

        //Nos fijamos como es el scroll del recycler
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)

        calendarView.setListener(object: CompactCalendarView.CompactCalendarViewListener{
            override fun onDayClick(dateClicked: Date?) {
                dateClicked?.let {
                    filterByDate(it)
                }
            }

            // Rewrites all three labels from the first day of the month scrolled to.
            override fun onMonthScroll(firstDayOfNextMonth: Date?) {
                calendarYearTv.text = formatYear.format(firstDayOfNextMonth)
                calendarCurrentTv.text = formatCurrent.format(firstDayOfNextMonth)
                calendarNextMonthTv.text = formatNextMonth.format(firstDayOfNextMonth)
            }
        })

        getEvents()

        clicks()
    }

    override fun onEventClick(v: View, position: Int, event: EventModel) {
        val intent = Intent(this, EventDetailActivity::class.java)
        intent.putExtra("idEvent", event.idEvent)
        startActivity(intent)
    }

    private fun clicks(){

        imgCloseCalendar.setOnClickListener {
            finish()
        }

    }

    /**
     * Holds the full unfiltered response; filterByDate and addEventsToCalendar both read from it.
     */
    private var arrayBack: List<EventModel> = ArrayList()

    /**
     * An event matches when the day's text equals its start or end, or the date falls strictly
     * between the parsed start and end. For an event from day 10 to day 12, a tap on day 11
     * matches by the range test, and taps on day 10 or 12 match by text even when the date carries
     * a time of day.
     */
    fun filterByDate(date: Date){
        val array: ArrayList<EventModel> = ArrayList()

        for (i in arrayBack){
            if(formatDB.format(date) == i.dateStart ||
                    formatDB.format(date) == i.dateEnd ||
                    (date.after(formatDB.parse(i.dateStart)) && date.before(formatDB.parse(i.dateEnd)))){
                array.add(i)
            }
        }

        // A new adapter is built on every call instead of updating the old one, so the list always
        // shows exactly the filtered events.
        adapter = EventAdapter(array, this)
        adapter.setClickListener(this)
        recyclerView.adapter = adapter

        // The empty label is shown or hidden on each filter so it never outlives a previous day's
        // result.
        if(array.isEmpty()){
            lblEmptyEvent.visibility = View.VISIBLE
        }
        else{
            lblEmptyEvent.visibility = View.GONE
        }
    }


    private fun getEvents(){

        // The callback runs on the main thread, which lets it touch the views directly.
        buildApiClient(this)!!.getEvents().enqueue(object : Callback<List<EventModel>>{
            override fun onResponse(call: Call<List<EventModel>>?, response: Response<List<EventModel>>?) {
                if(response != null && response.isSuccessful){
                    // The cast only relabels the same list, so events and arrayBack refer to one
                    // object; it succeeds only when the body's runtime type is an ArrayList.
                    arrayBack = response.body()!!
                    events = arrayBack as ArrayList<EventModel>

                    // Filtering by now lists today's events as the initial view.
                    filterByDate(Date())

                    addEventsToCalendar()
                }
            }

            // Only network or conversion failures land here; an unsuccessful HTTP response goes to
            // onResponse and shows nothing.
            override fun onFailure(call: Call<List<EventModel>>?, t: Throwable?) {
                StyleableToast
                    .Builder(this@CalendarActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }

        })

    }

    private fun addEventsToCalendar(){
        for (i in arrayBack){
            // One marker is added at midnight of the start day.
            var temp = formatDB.parse(i.dateStart)
            var ev = Event(Color.WHITE, temp.time)
            calendarView.addEvent(ev)

            temp = formatDB.parse(i.dateStart)
            val cal = Calendar.getInstance()

            // Mark every day from the start date up to the end date
            while (formatDB.format(temp) != i.dateEnd) {
                cal.time = temp
                cal.add(Calendar.DATE, 1)
                temp = cal.time

                ev = Event(Color.WHITE, temp.time)
                calendarView.addEvent(ev)
            }
        }

    }

    private fun getArrayToPopulate(date: Date): ArrayList<EventModel>{
        return arrayListOf()
    }

}
