/*
 * Shows a searchable, paginated list of users from the API and lets the user filter it by
 * distance, class and age, open a chat with one of them, or send them a route request. onCreate
 * wires the header buttons, builds the RecyclerView with a scroll listener, and then starts
 * loadSimpleData and the first searchList call side by side. searchList is the only place that
 * fetches rows. It reads the search text, the shared filter fields idClass, distance and age, and
 * pageSelected; it replaces allDrivers on page 0 and appends to it on later pages. Both dialogs
 * read simpleDataRun, which is assigned only after loadSimpleData gets a successful response.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.schoolrun.model.ResultDriver
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast

import es.renvaria.recycleradapter.RecyclerAdapter

import kotlinx.android.synthetic.main.activity_communications.*

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommunicationsActivity : AppCompatActivity() {
    /**
     * Rebuilt by drawDrivers whenever page 0 arrives, while later pages only call
     * notifyDataSetChanged on it. It must exist before any response comes back, which is why
     * setupRecycler calls drawDrivers once at start-up.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * The adapter's bind code reads this field by name, but the adapter is built around the list
     * instance it was given. Replacing the list on page 0 therefore goes together with building a
     * new adapter.
     */
    var allDrivers = arrayListOf<ResultDriver>()
    /**
     * Read by the scroll listener; while true, scrolling to the bottom does not start another page
     * request.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Index of the next page to ask the server for. It is reset to 0 for a new search and goes up
     * by one after each successful response. For example, the first response moves it to 1, so the
     * next scroll to the bottom asks for page 1 and appends the rows.
     */
    var pageSelected = 0
    /**
     * Goes up by one each time a page 0 request starts; responses belonging to an earlier search
     * are dropped.
     */
    private var searchGeneration = 0
    /**
     * Filter fields shared by the filter dialog, drawFilters and searchList. A value of 0 (or an
     * empty className) means the filter is off and is sent to the server as it is.
     */
    private var idClass = 0
    private var age = 0
    private var distance = 0
    private var className = ""
    /**
     * Both calendars start at the current time and keep whatever the date pickers last set, so
     * reopening the request dialog starts from the previous choice.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * User id of the last chat opened from a row. Binding hides that row's new-message badge,
     * because the list is not fetched again after returning from the chat.
     */
    var idToRead = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_communications)

        // Closing returns RESULT_OK to the calling screen, the same as onBackPressed.
        imgClose.setOnClickListener { setResult(RESULT_OK);finish() }

        // The filter dialog builds its class list from simpleDataRun, so taps do nothing until
        // loadSimpleData has succeeded.
        imgAddFilter.setOnClickListener { if (::simpleDataRun.isInitialized) showDialogFilter() }
        // Starting a new search resets paging so that the response replaces the list instead of
        // being appended to it.
        imgSearch.setOnClickListener {
            isLastPage = false
            isLoading = false
            pageSelected = 0
            searchList()
        }

        // Calls postCreateChat with -1 instead of a listed user's id. On success it opens the chat
        // screen with the returned room and with simpleDataRun as an extra; an unsuccessful
        // response only hides the progress bar.
        fbPostalChat.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            val call = buildApiClient(this)?.postCreateChat(-1)
            call?.enqueue(object : Callback<Room> {
                override fun onResponse(call: Call<Room>, response: Response<Room>) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        val intent = Intent(this@CommunicationsActivity, ChatSchoolRunActivity::class.java)
                        intent.putExtra("room", response.body())
                        if (this@CommunicationsActivity::simpleDataRun.isInitialized) intent.putExtra("simpleData", simpleDataRun as Serializable)
                        startActivity(intent)
                    }
                }

                override fun onFailure(call: Call<Room>, t: Throwable) {
                    showFailToast(this@CommunicationsActivity, getString(R.string.connect_error))
                    progressBar.visibility = View.GONE
                }

            })
        }

        lblFilters.text = ""

        // setupRecycler runs before searchList so that mAdapter and the empty label are ready
        // before any response arrives.
        setupRecycler()
        loadSimpleData()
        searchList()
    }

    private fun setupRecycler() {
        val linearLayoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        recyParents.layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(this, linearLayoutManager.orientation)
        recyParents.addItemDecoration(dividerItemDecoration)

        // The anonymous listener links the generic scroll check to this activity's paging flags
        // and to searchList.
        recyParents.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager){
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                // Set before the request so that further scroll events at the bottom do not send
                // the same page again.
                isLoading = true
                searchList()
            }

        })

        drawDrivers()
    }

    /**
     * Builds the filter dialog from the current distance, age and idClass values. Each control
     * writes straight back into those fields as it changes, so closing with the X still keeps the
     * new values for the next search. Only Apply starts a new search and redraws the summary
     * label.
     */
    private fun showDialogFilter(){
        val dialogConfirm = Dialog(this)
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConfirm.setContentView(R.layout.dialog_filters)

        val imgClose = dialogConfirm.findViewById<ImageView>(R.id.imgClose)!!
        val lblMiles = dialogConfirm.findViewById<TextView>(R.id.lblMiles)!!
        val seekDistance = dialogConfirm.findViewById<SeekBar>(R.id.seekDistance)!!
        val spnClass = dialogConfirm.findViewById<Spinner>(R.id.spnClass)!!

        val lblAge = dialogConfirm.findViewById<TextView>(R.id.lblAge)!!
        val seekAge = dialogConfirm.findViewById<SeekBar>(R.id.seekAge)!!

        val btnApply = dialogConfirm.findViewById<Button>(R.id.btnApply)!!

        //visibility parent
        val lblClass = dialogConfirm.findViewById<TextView>(R.id.textView44)!!
        val lblAgeTitle = dialogConfirm.findViewById<TextView>(R.id.textView45)!!
        val imgArrow = dialogConfirm.findViewById<ImageView>(R.id.imgArrow)!!

        // The class and age controls are made visible only for USER permission; for any other user
        // they keep the visibility set in the layout.
        if (userLogged?.permission== UserTypes.USER.type) {
            lblClass.visibility = View.VISIBLE
            spnClass.visibility = View.VISIBLE
            imgArrow.visibility = View.VISIBLE
            lblAgeTitle.visibility = View.VISIBLE
            lblAge.visibility = View.VISIBLE
            seekAge.visibility = View.VISIBLE
        }

        imgClose.setOnClickListener { dialogConfirm.dismiss() }

        // Labels and seek bars are seeded before the listeners are attached, so setting progress
        // here does not write back into the fields.
        lblMiles.text = String.format(getString(R.string.miles),distance)
        lblAge.text = String.format(getString(R.string.years_old),age)
        seekDistance.progress = distance
        seekAge.progress = age

        // Every move updates distance and its label at once, with no wait for the touch to end.
        seekDistance.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, isFromUser: Boolean) {
                distance = p1
                lblMiles.text = String.format(getString(R.string.miles),distance)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })
        seekAge.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, isFromUser: Boolean) {
                age = p1
                lblAge.text = String.format(getString(R.string.years_old),age)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })

        //CLASS

        val listNames = arrayListOf<String>()
        // The blank first entry stands for "no class", so spinner position pos maps to
        // classes[pos-1]. For example, position 2 selects classes[1], and position 0 sets idClass
        // to 0 and className to "".
        listNames.add("")
        simpleDataRun.classes.forEach {
            listNames.add(it.name)
        }
        val aStatesAdapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listNames)
        aStatesAdapter.setDropDownViewResource(R.layout.item_spinner)
        spnClass.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {}

            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                idClass = if (pos>0) simpleDataRun.classes[pos-1].id else 0
                className = if (pos>0) simpleDataRun.classes[pos-1].name else ""
            }
        }
        spnClass.adapter = aStatesAdapter
        // Spinner position of the selected class (offset by the empty first entry)
        var i = 0
        // i stays 0 when no class is selected or the stored id is not in the list; the spinner
        // then remains on the blank entry.
        simpleDataRun.classes.forEachIndexed { index, classItem ->
            if (classItem.id == idClass) i = index + 1
        }
        if (i!=0)spnClass.setSelection(i)


        //----------------

        btnApply.setOnClickListener {
            // Apply resets paging so that the filtered results replace the current list, then
            // refreshes the filter summary label.
            isLastPage = false
            isLoading = false
            pageSelected = 0
            searchList()
            drawFilters()
            dialogConfirm.dismiss()
        }

        dialogConfirm.show()
        // The layout attributes are changed after show() so that they apply to the window the
        // dialog actually created.
        val window: Window = dialogConfirm.window!!
        val wlp = window.attributes
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Joins the active filters into one summary line, separated by ", ". For example, with
     * distance 5, a class chosen and age 0, the line is the distance text, then ", ", then the
     * class text. If no filter is set, the label is cleared.
     */
    private fun drawFilters(){
        var text = ""
        if (distance != 0) text = String.format(getString(R.string.distance_filter),distance)
        if (idClass != 0) text = if (text.isEmpty()) {
            String.format(getString(R.string.class_name),className)
        } else {
            text + String.format(", "+getString(R.string.class_name),className)
        }
        if (age != 0) text = if (text.isEmpty()) {
            String.format(getString(R.string.age_filter),age)
        } else {
            text + String.format(", "+getString(R.string.age_filter),age)
        }
        lblFilters.text = text
    }

    /**
     * Assigned only on a successful response. A failed call shows a toast, and an unsuccessful
     * response leaves it unassigned; in both cases the filter button does nothing.
     */
    private lateinit var simpleDataRun : SimpleDataRun
    private fun loadSimpleData() {
        buildApiClient(this)?.getSimpleData()?.enqueue(object : Callback<SimpleDataRun> {
            override fun onResponse(call: Call<SimpleDataRun>, response: Response<SimpleDataRun>) {
                if (response.isSuccessful) {
                    simpleDataRun = response.body()!!
                }
            }
            override fun onFailure(call: Call<SimpleDataRun>, t: Throwable) {
                StyleableToast.Builder(this@CommunicationsActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }

        })
    }

    /**
     * Fetches one page using the current search text, page index and filters. The result decides
     * whether the list is rebuilt or extended.
     */
    private fun searchList(){

        progressBar.visibility = View.VISIBLE
        if (pageSelected == 0) searchGeneration += 1
        val generation = searchGeneration
        val call = buildApiClient(this)?.postGetListUsers(txtSearch.text.toString(), pageSelected, idClass, distance, age)
        // The safe call means that when buildApiClient returns null, no request is sent and no
        // callback runs.
        call?.enqueue(object : Callback<ArrayList<ResultDriver>> {
            override fun onResponse(
                call: Call<ArrayList<ResultDriver>>,
                response: Response<ArrayList<ResultDriver>>
            ) {
                if (generation != searchGeneration) return
                if (response.isSuccessful){
                    // Page 0 assigns a new list and rebuilds the adapter, because the old adapter
                    // still holds the previous list. Later pages append to the same list and only
                    // notify the adapter.
                    if (pageSelected == 0) {
                        allDrivers = response.body()!!
                        drawDrivers()
                    }else{
                        allDrivers.addAll(response.body()!!)
                        mAdapter.notifyDataSetChanged()
                    }
                    // Only a successful response moves the page index forward, so after a failure
                    // the same page is requested again.
                    pageSelected+=1
                    // An empty page is the end of the list: scrolling asks for no more.
                    isLastPage = response.body()!!.isEmpty()
                }
                isLoading = false
                progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<ArrayList<ResultDriver>>, t: Throwable) {
                if (generation == searchGeneration) isLoading = false
                progressBar.visibility = View.GONE
                StyleableToast.Builder(this@CommunicationsActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }

        })
    }
    /**
     * Toggles the empty-state label from the current list and binds a new adapter to the
     * RecyclerView. Each row shows the name, the distance and a new-message badge, and has chat
     * and request buttons that act on that row's user.
     */
    private fun drawDrivers(){
        if (allDrivers.isEmpty()){
            lblEmptyParents.visibility = View.VISIBLE
        }else {
            lblEmptyParents.visibility = View.GONE
        }
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
            allDrivers,
            R.layout.item_parent_search,
            ViewHolderImpl::class.java
        ) {
            override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                holder.lblName.text = allDrivers[position].name
                // A distance of 0.0 hides the label with INVISIBLE, so the row keeps its layout
                // space; any other value is formatted with the miles_away string.
                if (allDrivers[position].distance == 0.0)
                holder.lblDistance.visibility = View.INVISIBLE else {
                    holder.lblDistance.visibility = View.VISIBLE
                    holder.lblDistance.text = String.format(getString(R.string.miles_away),allDrivers[position].distance)
                }

                if (allDrivers[position].isNewMessage == 1){
                    holder.clNumber.visibility = View.VISIBLE
                }else {
                    holder.clNumber.visibility = View.GONE
                }

                // Applied after the isNewMessage check, so it overrides that check for the user
                // whose chat was opened most recently.
                if (allDrivers[position].idUser == idToRead){
                    holder.clNumber.visibility = View.GONE
                }

                // Creates or fetches a room for this row's user. On success it records idToRead
                // and opens the chat with request code 1, which onActivityResult matches.
                holder.imgChat.setOnClickListener {
                    progressBar.visibility = View.VISIBLE
                    val call = buildApiClient(this@CommunicationsActivity)?.postCreateChat(allDrivers[position].idUser)
                    call?.enqueue(object : Callback<Room> {
                        override fun onResponse(call: Call<Room>, response: Response<Room>) {
                            progressBar.visibility = View.GONE
                            if (response.isSuccessful) {
                                idToRead = allDrivers[position].idUser
                                val intent = Intent(this@CommunicationsActivity, ChatSchoolRunActivity::class.java)
                                intent.putExtra("room", response.body())
                                startActivityForResult(intent,1)
                            }
                        }

                        override fun onFailure(call: Call<Room>, t: Throwable) {
                            showFailToast(this@CommunicationsActivity, getString(R.string.connect_error))
                            progressBar.visibility = View.GONE
                        }

                    })

                }

                holder.imgRequest.setOnClickListener {
                    if (this@CommunicationsActivity::simpleDataRun.isInitialized) showDialogRequest(allDrivers[position])
                }
            }
        }

        recyParents.adapter = mAdapter
    }

    /**
     * When the chat returns RESULT_OK for request code 1, all rows are bound again so the idToRead
     * rule hides the badge without a new fetch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1){
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Collects a child, a stop, a trip direction, a date range and a set of weekdays, then sends
     * them with postSendRequest for the given user. The dialog closes only after a successful
     * response.
     */
    fun showDialogRequest(resultDriver: ResultDriver){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_send_request)

        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)!!

        val lblClass = dialog.findViewById<TextView>(R.id.textView44)!!
        val spnClass = dialog.findViewById<Spinner>(R.id.spnClass)!!
        val imgArrow = dialog.findViewById<ImageView>(R.id.imgSpnClass)!!
        // idChild, idStop and typeTravel are local to this dialog and are updated by the spinner
        // listeners; their starting values apply until a listener fires.
        var idChild = 0
        val lblStop = dialog.findViewById<TextView>(R.id.textView45)!!
        val spnStop = dialog.findViewById<Spinner>(R.id.spnStop)!!
        val imgArrowStop = dialog.findViewById<ImageView>(R.id.imgSpnStop)!!
        var idStop = 0
        val spnTypeTrip = dialog.findViewById<Spinner>(R.id.spnTypeTravel)!!
        var typeTravel = "inbound"

        val spnStartDateChangeRouteSbt = dialog.findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)!!
        val spnEndDateChangeRouteSbt = dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)!!
        val chkMondayChangeRouteSbt = dialog.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt)!!
        val chkTuesdayChangeRouteSbt = dialog.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt)!!
        val chkWednesdayChangeRouteSbt = dialog.findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt)!!
        val chkThursdayChangeRouteSbt = dialog.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt)!!
        val chkFridayChangeRouteSbt = dialog.findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt)!!
        val chkSaturdayChangeRouteSbt = dialog.findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt)!!
        val chkSundayChangeRouteSbt = dialog.findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt)!!
        val btnApply = dialog.findViewById<Button>(R.id.btnApply)!!

        // The child spinner is shown only for USER permission; for other users idChild is replaced
        // with the logged user's own id when sending.
        if (userLogged?.permission== UserTypes.USER.type) {
            lblClass.visibility = View.VISIBLE
            spnClass.visibility = View.VISIBLE
            imgArrow.visibility = View.VISIBLE
        }

        imgClose.setOnClickListener { dialog.dismiss() }

        // sdf is the day/month/year format shown in the date fields. sdfParse is the
        // year-month-day format sent to the API, and the displayed text is converted from one to
        // the other on send.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val sdfParse = SimpleDateFormat("yyyy-MM-dd")
        // Replaced each time the dialog opens. It writes into the shared calendar, so the chosen
        // date also becomes the picker's starting point and minimum next time.
        startDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spnStartDateChangeRouteSbt.text = sdf.format(startDayCalendar.time)
        }

        endDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            spnEndDateChangeRouteSbt.text = sdf.format(endDayCalendar.time)
        }

        spnStartDateChangeRouteSbt.setOnClickListener {
            DatePickerDialog(
                this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(
                    Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                // The start picker cannot go earlier than today.
                datePicker.minDate = System.currentTimeMillis()
            }.show()
        }

        spnEndDateChangeRouteSbt.setOnClickListener {
            DatePickerDialog(
                this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(
                    Calendar.DAY_OF_MONTH)
            ).apply {
                // The end picker's minimum is the start calendar, so the end date cannot come
                // before the chosen start.
                datePicker.minDate = startDayCalendar.timeInMillis
            }.show()
        }

        val listNames = arrayListOf<String>()

        // No blank entry here, so spinner position p2 maps directly to children[p2]. Setting the
        // adapter selects the first child.
        simpleDataRun.children.forEach {
            listNames.add(it.name)
        }

        val aStatesAdapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listNames)
        aStatesAdapter.setDropDownViewResource(R.layout.item_spinner)
        spnClass.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {}

            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                idChild = simpleDataRun.children[p2].id
            }
        }
        spnClass.adapter = aStatesAdapter

        val listNamesStop = arrayListOf<String>()

        simpleDataRun.stops.forEach {
            listNamesStop.add(it.name)
        }

        val aStopAdapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, listNamesStop)
        aStopAdapter.setDropDownViewResource(R.layout.item_spinner)

        spnStop.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {}

            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                idStop = simpleDataRun.stops[p2].id
            }
        }
        spnStop.adapter = aStopAdapter

        val lista = arrayListOf<String>()
        lista.add(getString(R.string.inbound_low))
        lista.add(getString(R.string.outbound_low))

        val aTypeAdapter = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, lista)
        aTypeAdapter.setDropDownViewResource(R.layout.item_spinner)

        spnTypeTrip.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {}

            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // Position 0 is inbound and shows the stop picker. Outbound hides it, but idStop
                // keeps its last value and is still sent.
                if (p2 == 0){ //Inbound
                    typeTravel = "inbound"
                    lblStop.visibility = View.VISIBLE
                    spnStop.visibility = View.VISIBLE
                    imgArrowStop.visibility = View.VISIBLE
                }else{ //Outbound
                    typeTravel = "outbound"
                    lblStop.visibility = View.GONE
                    spnStop.visibility = View.GONE
                    imgArrowStop.visibility = View.GONE
                }
            }
        }
        spnTypeTrip.adapter = aTypeAdapter

        btnApply.setOnClickListener {
            // Builds a comma-separated list of lowercase weekday names, always in Monday-to-Sunday
            // order. For example, Friday and Monday checked gives "monday,friday".
            var daysReques = ""

            if (chkMondayChangeRouteSbt.isChecked) daysReques += if (daysReques.isEmpty()) "monday" else ",monday"
            if (chkTuesdayChangeRouteSbt.isChecked) daysReques += if (daysReques.isEmpty()) "tuesday" else ",tuesday"
            if (chkWednesdayChangeRouteSbt.isChecked) daysReques += if (daysReques.isEmpty()) "wednesday" else ",wednesday"
            if (chkThursdayChangeRouteSbt.isChecked) daysReques += if (daysReques.isEmpty()) "thursday" else ",thursday"
            if (chkFridayChangeRouteSbt.isChecked) daysReques += if (daysReques.isEmpty()) "friday" else ",friday"
            if (chkSaturdayChangeRouteSbt.isChecked) daysReques += if (daysReques.isEmpty()) "saturday" else ",saturday"
            if (chkSundayChangeRouteSbt.isChecked) daysReques += if (daysReques.isEmpty()) "sunday" else ",sunday"

            var startDateRequest:String?
            startDateRequest = if (spnStartDateChangeRouteSbt.text.toString() == getString(R.string.today)) {
                sdfParse.format(Date())
            } else {
                sdfParse.format(sdf.parse(spnStartDateChangeRouteSbt.text.toString()))
            }

            // An end field left on the "optional" placeholder is sent as an empty string.
            var endDateRequest:String
            endDateRequest = if (spnEndDateChangeRouteSbt.text.toString() == getString(R.string.optional)) {
                ""
            } else {
                sdfParse.format(sdf.parse(spnEndDateChangeRouteSbt.text.toString()))
            }

            var call: Call<ResponseBody>? = null
            // For users other than USER the child spinner is hidden, and their own idUserapp is
            // sent in the child slot.
            if (userLogged?.permission!= UserTypes.USER.type)
            idChild = userLogged?.idUserapp!!
            // At least one weekday is required. With none checked, a toast is shown and the
            // handler returns before building a request.
            if (daysReques.isNotEmpty())
                call = buildApiClient(this)?.postSendRequest(idChild,resultDriver.idUser,startDateRequest,endDateRequest,daysReques,typeTravel,idStop)
            else {
                StyleableToast.Builder(this@CommunicationsActivity)
                    .text(getString(R.string.select_day_least))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
                return@setOnClickListener
            }
            call?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // The dialog stays open after an unsuccessful response or a failure, so the
                    // user can change the values and try again.
                    if (response.isSuccessful){
                        StyleableToast.Builder(this@CommunicationsActivity)
                            .text(getString(R.string.resquest_success))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Green))
                            .show()
                        dialog.dismiss()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@CommunicationsActivity)
                        .text(getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }

            })
        }
        dialog.show()
        val window: Window = dialog.window!!
        val wlp = window.attributes
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Unlike the filter dialog, this one fills the full screen height.
        wlp.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    /**
     * Both listeners are assigned in showDialogRequest before its date fields can be tapped, since
     * the pickers only open from that dialog.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener

    lateinit var endDate: DatePickerDialog.OnDateSetListener


    /**
     * Looks up a row's views once, so onBindViewHolder can set them without repeated findViewById
     * calls.
     */
    class ViewHolderImpl(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view: View = itemView
        val lblName = view.findViewById<TextView>(R.id.lblName)!!
        val lblDistance = view.findViewById<TextView>(R.id.lblDistance)!!
        val imgChat = view.findViewById<ImageView>(R.id.imgChat)!!
        val imgRequest = view.findViewById<ImageView>(R.id.imgRequest)!!
        val clNumber = view.findViewById<ConstraintLayout>(R.id.clNumber)!!
    }

    /**
     * Calls loadMoreItems when the last item comes into view and no load is running or finished.
     * For example, with 10 rows on screen, the first visible at position 40 and 50 items in total,
     * 10 + 40 >= 50 triggers a load. The check firstVisibleItemPosition >= 0 excludes the -1
     * returned when nothing is shown.
     */
    abstract class PaginationScrollListener(var layoutManager: LinearLayoutManager) :
        RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

            if (!isLoading() && !isLastPage()) {
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount
                    && firstVisibleItemPosition >= 0) {
                    loadMoreItems()
                }
            }
        }

        abstract fun loadMoreItems()

        abstract fun isLastPage(): Boolean

        abstract fun isLoading(): Boolean
    }

    /**
     * Back does the same as the close icon and returns RESULT_OK to the caller.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK);finish()
    }
}
