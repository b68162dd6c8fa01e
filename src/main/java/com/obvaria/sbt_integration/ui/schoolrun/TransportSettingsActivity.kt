/*
 * Edits a user's school-run transport settings: the ways they travel, postcode, car details,
 * car-sharing weekdays, a date range and tracking consent with a drawn signature. When a
 * DriveSetting arrives in the intent, clicks() first attaches the listeners and spinner adapter,
 * then fillData() copies the stored values onto the widgets. Saving gathers the widgets' values
 * into multipart text parts, plus an optional signature image, and posts them through the API
 * client. Dates are kept in two Calendar fields that both the pickers and the save step read.
 * Closing by the icon or by back returns RESULT_OK without saving.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.DriveSetting
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.savebitmap
import com.github.gcacace.signaturepad.views.SignaturePad
import com.muddzdev.styleabletoastlibrary.StyleableToast

import kotlinx.android.synthetic.main.activity_transport_settings.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransportSettingsActivity : AppCompatActivity() {
    private lateinit var driveSetting: DriveSetting
    /**
     * simpleDB is the pattern sent to the API and parsed from DriveSetting. simplePretty is what
     * the date labels show, and save parses it back, so both must stay in sync with the labels.
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd")
    private val simplePretty = SimpleDateFormat("dd/MM/yyyy")
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    private lateinit var fuelTypes : Array<String>
    /**
     * Parallel to fuelTypes by index. Index 0 matches the hint entry and is blank, so for example
     * position 2 maps to "diesel".
     */
    private var fuelTypesAPI = arrayOf("","gasoline","diesel","electric","hybrid","other")
    /**
     * Set only when a non-empty signature is sent from the consent dialog. It stays set for the
     * rest of the activity's life.
     */
    private lateinit var imageSign : Bitmap
    /**
     * Stays "" until a real fuel entry is selected, and that empty string is sent as is.
     */
    private var fuelType = ""
    /**
     * These hold the chosen start and end days. The pickers open on them and use them as their
     * minimum, and fillData overwrites them with stored dates.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar =Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transport_settings)
        fuelTypes = arrayOf(getString(R.string.hint_fuel),
            getString(R.string.gasoline),
            getString(R.string.diesel),
            getString(R.string.electric),
            getString(R.string.hybrid),
            getString(R.string.other).toLowerCase().capitalize())

        // clicks() must run before fillData(), because fillData sets spinner selections that need
        // the adapter, and checking chkShareCar relies on the change listener to show the
        // car-share section.
        if(intent.getSerializableExtra("driveSetting") != null){
            driveSetting = intent.getSerializableExtra("driveSetting") as (DriveSetting)
            clicks()
            fillData()
        } else
        clicks()
        // Shows the car-share section if the box is already checked at this point, whether or not
        // the change listener has run.
        val chkShareCar = findViewById<CheckBox>(R.id.chkShareCar)
        if(chkShareCar.isChecked){
            clCarShare.visibility = View.VISIBLE
        }
    }

    private fun clicks()
    {
        // Updates the calendar before the label, so the next time the picker opens, it opens on
        // the new day and uses it as the minimum date.
        startDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, monthOfYear)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val mNewDate = findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)
            mNewDate.text = simplePretty.format(startDayCalendar.time)
        }

        endDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, monthOfYear)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val mNewDate = findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
            mNewDate.text = simplePretty.format(endDayCalendar.time)
        }
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, // the context
                R.style.AppThemeDatePicker,
                startDate, // the date listener which will be called when you finish selecting the date
                // opens on the currently selected day
                startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH),
                startDayCalendar.get(Calendar.DAY_OF_MONTH)
            )
            // no day before the currently selected one can be picked
            datePickerDialog.datePicker.minDate = startDayCalendar.timeInMillis

            // show the picker to user
            datePickerDialog.show()
        }

        findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val datePickerDialog = DatePickerDialog(this, // the context
                R.style.AppThemeDatePicker,
                endDate, // the date listener which will be called when you finish selecting the date
                // opens on the currently selected day
                endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH),
                endDayCalendar.get(Calendar.DAY_OF_MONTH)
            )

            // Same rule as the start picker: days before the current end value cannot be chosen.
            datePickerDialog.datePicker.minDate = endDayCalendar.timeInMillis
            datePickerDialog.show()

        }

        // Returns RESULT_OK without sending anything, the same as onBackPressed.
        imgClose.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        chkShareCar.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                clCarShare.visibility = View.VISIBLE
            }
            else clCarShare.visibility = View.GONE
        }

        // A click listener fires only on user taps, so fillData checking this box from code does
        // not open the signature dialog.
        chkAllowTracking.setOnClickListener {
            val chkAllowTracking = findViewById<CheckBox>(R.id.chkAllowTracking)
            if(chkAllowTracking.isChecked){
                showDialogSign()
            }
        }

        // The adapter must be set before fillData calls setSelection on this spinner.
        val spinnerFuelTypes = ArrayAdapter(this,R.layout.item_spinner,R.id.lblTextSpinner,fuelTypes)
        spinnerFuelTypes.setDropDownViewResource(R.layout.item_spinner)
        val spnFueltype = findViewById<Spinner>(R.id.spnFueltype)
        spnFueltype.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // Position 0 is the hint, so selecting it leaves fuelType at its previous value.
                if(pos > 0)
                fuelType = fuelTypesAPI[pos]
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        findViewById<Spinner>(R.id.spnFueltype).adapter = spinnerFuelTypes

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // A postcode is required. Without it, only a toast is shown and the button is never
            // disabled.
            if(txtPostCode.text.isNotEmpty()){
                btnSave.isEnabled = false
                progressBar.visibility = View.VISIBLE
                var dFile : RequestBody
                var fileD : File
                var fileToUpload : MultipartBody.Part? = null
                // The signature is attached only if the dialog produced a bitmap, which savebitmap
                // writes to a file before it is wrapped as the "signImage" part.
                if(this::imageSign.isInitialized){
                    fileD = savebitmap(imageSign)
                    dFile = RequestBody.create(MediaType.parse("image/*"), fileD)
                    fileToUpload =  MultipartBody.Part.createFormData("signImage", fileD.name, dFile)
                }
                // An empty capacity is sent as 0. Any other text goes through toInt, which throws
                // NumberFormatException if it is not an integer.
                val capacity = if(txtCapacity.text.isNotEmpty()) txtCapacity.text.toString().toInt() else 0
                // A label still showing the "today" string means no day was picked, so today's
                // date is formatted. Otherwise the pretty label is parsed and reformatted in the
                // API pattern.
                val startDate = if(spnStartDateChangeRouteSbt.text.toString() == getString(R.string.today))
                    simpleDB.format(Date())
                else simpleDB.format(simplePretty.parse(spnStartDateChangeRouteSbt.text.toString()))
                // A label still showing the "optional" string is sent as an empty end date.
                val endDate = if(spnEndDateChangeRouteSbt.text.toString() == getString(R.string.optional)) ""
                else simpleDB.format(simplePretty.parse(spnEndDateChangeRouteSbt.text.toString()))
                // An empty year is sent as "-1", which fillData treats as no year when loading.
                val year = if(txtYear.text.isEmpty()) "-1" else txtYear.text.toString()
                // Sharing the car needs at least one weekday. The check runs after the button was
                // disabled, so it re-enables the button and hides the progress bar before returning.
                if(getWeekDaysSelected().isEmpty() && chkShareCar.isChecked){
                    StyleableToast.Builder(this).text(getString(
                        R.string.select_day_least)
                    ).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                    btnSave.isEnabled = true
                    progressBar.visibility = View.GONE
                    return@setOnClickListener
                }
                // The client is nullable, so the request is only enqueued when both the client and
                // the call exist.
                val client = buildApiClient(this)
                val call = client?.postSetDriveSetting(
                    RequestBody.create(MediaType.parse("text/plain"), getTransportTypes()),
                    RequestBody.create(MediaType.parse("text/plain"), txtPostCode.text.toString()),
                    if(chkAllowTracking.isChecked) 1 else 0,
                    RequestBody.create(MediaType.parse("text/plain"), txtMake.text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), txtModel.text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), txtPlate.text.toString()),
                    RequestBody.create(MediaType.parse("text/plain"), year),
                    RequestBody.create(MediaType.parse("text/plain"), fuelType),
                    RequestBody.create(MediaType.parse("text/plain"), startDate),
                    RequestBody.create(MediaType.parse("text/plain"), endDate),
                    RequestBody.create(MediaType.parse("text/plain"), getWeekDaysSelected()),
                    capacity,
                    if(chkShareCar.isChecked) 1 else 0,
                    fileToUpload
                )
                if (call != null) {
                    // The request runs asynchronously. On success the activity closes with
                    // RESULT_OK. Any other HTTP response only re-enables the button and hides the
                    // progress bar.
                    call.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            if(response.isSuccessful){
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                            btnSave.isEnabled = true
                            progressBar.visibility = View.GONE
                        }
                        // Reached on network or conversion errors: a connection toast is shown and
                        // the form is unlocked for another try.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            StyleableToast.Builder(this@TransportSettingsActivity).text(getString(
                                R.string.connect_error)
                            ).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                            btnSave.isEnabled = true
                            progressBar.visibility = View.GONE
                        }
                    })
                }

            } else {
                StyleableToast.Builder(this).text(getString(R.string.postcode_required)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }
    }


    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
    finish()
    }

    /**
     * Builds a comma-separated list in fixed Monday-to-Sunday order. For example, Friday and
     * Monday checked gives "monday,friday". With none checked it returns "", which the save check
     * relies on.
     */
    private fun getWeekDaysSelected(): String {
        var weekDays = ""
        if(findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked)
            weekDays += if(weekDays.isEmpty()) "monday" else ",monday"

       if(findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked)
            weekDays += if(weekDays.isEmpty()) "tuesday" else ",tuesday"

       if(findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked)
            weekDays += if(weekDays.isEmpty()) "wednesday" else ",wednesday"

       if(findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked)
            weekDays += if(weekDays.isEmpty()) "thursday" else ",thursday"

       if(findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked)
            weekDays += if(weekDays.isEmpty()) "friday" else ",friday"

       if(findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked)
            weekDays += if(weekDays.isEmpty()) "saturday" else ",saturday"

       if(findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).isChecked)
            weekDays += if(weekDays.isEmpty()) "sunday" else ",sunday"
        return weekDays
    }

    /**
     * Same joining as getWeekDaysSelected. For example, bus and walk give "bus,walk". The bike and
     * motor boxes send "bicycle" and "motorbike", which are the strings fillData matches when
     * loading.
     */
    private fun getTransportTypes(): String {
        var transport = ""
        if(findViewById<CheckBox>(R.id.chkCar).isChecked)
            transport+=  if(transport.isEmpty()) "car" else ",car"

        if(findViewById<CheckBox>(R.id.chkBus).isChecked)
            transport+=  if(transport.isEmpty()) "bus" else ",bus"

        if(findViewById<CheckBox>(R.id.chkTrain).isChecked)
            transport+=  if(transport.isEmpty()) "train" else ",train"

        if(findViewById<CheckBox>(R.id.chkWalk).isChecked)
            transport+=  if(transport.isEmpty()) "walk" else ",walk"

        if(findViewById<CheckBox>(R.id.chkBike).isChecked)
            transport+=  if(transport.isEmpty()) "bicycle" else ",bicycle"

        if(findViewById<CheckBox>(R.id.chkMotor).isChecked)
            transport+=  if(transport.isEmpty()) "motorbike" else ",motorbike"
        return transport
    }

    /**
     * Opens the consent dialog when tracking is ticked. Only a non-empty signature is stored into
     * imageSign.
     */
    private fun showDialogSign(){
        val dialogConfirm = Dialog(this)
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConfirm.setContentView(R.layout.dialog_sign_consent)
        val imgClose = dialogConfirm.findViewById<ImageView>(R.id.imgClose)!!
        val lblDescrip = dialogConfirm.findViewById<TextView>(R.id.lblDescrip)!!
        val signaturePad = dialogConfirm.findViewById<SignaturePad>(R.id.signaturePad)!!
        val lblClear = dialogConfirm.findViewById<TextView>(R.id.lblClear)!!
        val btnSend = dialogConfirm.findViewById<Button>(R.id.btnSend)!!
        // Captured by both the send and cancel handlers so cancelling can tell whether a signature
        // was accepted.
        var isSaved = false
        imgClose.setOnClickListener {
            // cancel() triggers the cancel listener below, which unticks tracking unless a
            // signature was saved.
            dialogConfirm.cancel()
        }
        lblDescrip.text = getString(R.string.consent_tracking)
        lblClear.setOnClickListener {
            signaturePad.clear()
        }
        lblClear.setTextColor(resources.getColor(R.color.greenRun))
        btnSend.setBackgroundColor(resources.getColor(R.color.greenRun))
        btnSend.setOnClickListener {
            if(!signaturePad.isEmpty) {
                isSaved = true
                imageSign = signaturePad.signatureBitmap
                // dismiss() does not trigger the cancel listener, so tracking stays ticked after a
                // successful signature.
                dialogConfirm.dismiss()
            } else StyleableToast.Builder(this).text(
                getString(R.string.must_sign_consent)
            ).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()

        }
        // Also runs when the dialog is cancelled by back or by touching outside, so tracking ends
        // up ticked only with a saved signature.
        dialogConfirm.setOnCancelListener {
            if(!isSaved)
            findViewById<CheckBox>(R.id.chkAllowTracking).isChecked = false
        }
        dialogConfirm.show()
        val window: Window = dialogConfirm.window!!
        // The layout params are changed after show(), on the window's own attributes object.
        val wlp: WindowManager.LayoutParams = window.attributes
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Maps stored API strings back onto widgets. Strings that match no case are ignored, leaving
     * those boxes unticked.
     */
    private fun fillData() {
            for (item in driveSetting.transportType) {
                when (item) {
                    "bicycle" ->        findViewById<CheckBox>(R.id.chkBike).isChecked = true
                    "car"  ->           findViewById<CheckBox>(R.id.chkCar).isChecked = true
                    "bus"  ->           findViewById<CheckBox>(R.id.chkBus).isChecked = true
                    "motorbike"  ->     findViewById<CheckBox>(R.id.chkMotor).isChecked = true
                    "walk"  ->          findViewById<CheckBox>(R.id.chkWalk).isChecked = true
                    "train"  ->         findViewById<CheckBox>(R.id.chkTrain).isChecked = true
                }
            }
        txtPostCode.setText(driveSetting.postalCode)
        // Checking from code fires the change listener set in clicks(), which shows the car-share
        // section.
        chkShareCar.isChecked = driveSetting.isShare
        chkAllowTracking.isChecked = driveSetting.isTracking
        txtMake.setText(driveSetting.car.make)
        txtModel.setText(driveSetting.car.model)
        txtPlate.setText(driveSetting.car.plate)
        // Only the setText is under this if. The fuel selection and capacity below run whether or
        // not a year is stored.
        if(driveSetting.car.year != "-1")
            txtYear.setText(driveSetting.car.year)
            // Spinner positions match the indices in fuelTypesAPI. The selection triggers
            // onItemSelected, which also sets fuelType.
            when (driveSetting.car.fuelType) {
                "gasoline" ->           findViewById<Spinner>(R.id.spnFueltype).setSelection(1)
                "diesel" ->             findViewById<Spinner>(R.id.spnFueltype).setSelection(2)
                "electric" ->           findViewById<Spinner>(R.id.spnFueltype).setSelection(3)
                "hybrid" ->             findViewById<Spinner>(R.id.spnFueltype).setSelection(4)
                "other" ->              findViewById<Spinner>(R.id.spnFueltype).setSelection(5)
            }
            // Capacity 0 leaves the field empty, mirroring how save sends an empty field as 0.
            if(driveSetting.car.capacity != 0)
                txtCapacity.setText(driveSetting.car.capacity.toString())

        if(driveSetting.dateStart.isNotEmpty()) {
            // Updating the calendar as well as the label makes the picker open on the stored day
            // and forbid earlier days.
            startDayCalendar.time = simpleDB.parse(driveSetting.dateStart)
            spnStartDateChangeRouteSbt.text = simplePretty.format(startDayCalendar.time)
        }
        // "0000-00-00" stands for no end date
        if(driveSetting.dateEnd.isNotEmpty() && driveSetting.dateEnd != "0000-00-00") {
            endDayCalendar.time = simpleDB.parse(driveSetting.dateEnd)
            spnEndDateChangeRouteSbt.text = simplePretty.format(endDayCalendar.time)
        }

        // Every stored weekday ticks its box. Boxes that are not listed keep their default state.
        for (wd in driveSetting.weekdays) {
            when (wd) {
                "sunday" ->             findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).isChecked = true
                "monday" ->             findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
                "tuesday" ->            findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
                "wednesday" ->          findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = true
                "thursday" ->           findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = true
                "friday" ->             findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = true
                "saturday" ->           findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked = true
            }
        }
    }
}
