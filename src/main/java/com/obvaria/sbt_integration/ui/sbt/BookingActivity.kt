/*
 * Collects a booking request on one screen (passenger count, trip type, dates and hours, a written
 * reason and a list of facility checkboxes) and posts it to the backend, closing the screen on
 * success. onCreate starts a one-shot network location request, asking for fine-location
 * permission through Dexter when needed. It then loads the facilities into a checkbox list, fills
 * the trip-type spinner and wires the click handlers. The pick-up and drop-off buttons open a
 * dialog whose map centres on the last fix or on a geocoded address, and saving writes the map
 * centre into a label. currentLocation, gmap and facilitiesSelected are shared between these
 * asynchronous paths.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Facility
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.askForHour
import com.obvaria.sbt_integration.utils.buildApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.renvaria.recycleradapter.RecyclerAdapter
import java.io.IOException
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_booking.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Spinner labels, filled in onCreate before setupSpinner reads them. Their order matters: the
     * selected index decides which date fields are required and shown, and index + 1 is what gets
     * posted as the booking type.
     */
    lateinit var array: Array<String>
    private var locManager: LocationManager? = null
    /**
     * Written only by locationListener; stays null until a fix arrives, and onMapReady then leaves
     * the camera where it is.
     */
    private var currentLocation: Location? = null
    /**
     * Set in onMapReady each time a pick dialog's map becomes ready, so it is null until the first
     * dialog; the search and save handlers reach it through safe calls.
     */
    private var gmap: GoogleMap? = null
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Reassigned on every showDialogPick call, so it always refers to the map in the most recently
     * opened dialog.
     */
    private lateinit var mapViewActivity: MapView
    /**
     * Dates are parsed from the text fields with simpleNormal (day/month/year) and re-formatted
     * with this pattern (year-month-day) before posting.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd")
    var simpleNormal = SimpleDateFormat("dd/MM/yyyy")
    var facilities = ArrayList<Facility>()
    /**
     * Ids of the checked facilities. The checkbox listener removes an id if present and adds it
     * otherwise, so each id appears at most once.
     */
    private var facilitiesSelected = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking)

        array = arrayOf(
            getString(R.string.inbound_low),
            getString(R.string.in_out)
        )

        // With zero minimum time and distance the first network fix is delivered at once, and
        // locationListener unregisters itself after it, making each request one-shot.
        locManager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
        else {
            // Without the permission, Dexter asks for it. Denial and the rationale callback do
            // nothing, so currentLocation stays null and the pick dialogs' maps will not
            // auto-centre.
            Dexter.withContext(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {}

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {}

                    @SuppressLint("MissingPermission")
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        // requestLocationUpdates needs the permission, so it is checked again
                        // here; the annotation only silences the lint check.
                        if (ContextCompat.checkSelfPermission(this@BookingActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
                    }
                }).check()
        }

        // setupFacilities only starts an asynchronous request, so the list may appear after the
        // spinner and click handlers are ready; setupSpinner depends on array having been filled
        // above.
        setupFacilities()
        setupSpinner()
        clicks()
    }

    private fun clicks() {

        txtDateFrom.setOnClickListener { askForDate(this, txtDateFrom, R.style.AppThemeDatePickerNote) }
        txtDateTo.setOnClickListener { askForDate(this, txtDateTo, R.style.AppThemeDatePickerNote) }
        txtHourFrom.setOnClickListener { askForHour(this, txtHourFrom, R.style.AppThemeDatePickerNote) }
        txtHourTo.setOnClickListener { askForHour(this, txtHourTo, R.style.AppThemeDatePickerNote) }

        btnCancel.setOnClickListener { finish() }
        imgClose.setOnClickListener { finish() }

        btnRequest.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                // Validation runs in order: passenger count, then date and hour fields required by
                // the trip type, then the reason. The first failure shows a pink toast and sends
                // nothing; e.g. type 1 with txtHourTo empty shows select_date_hour and returns.
                if (txtNumber.text.isNotEmpty()) {


                    // Type 0 needs only the start date and hour; return leaves onClick without
                    // reaching the request.
                    if (spnSelectType.selectedItemPosition == 0) {
                        if (txtDateFrom.text.isEmpty() || txtHourFrom.text.isEmpty()) {

                            val styleableToast = StyleableToast.Builder(this@BookingActivity)
                                .text(getString(R.string.select_date_hour)).textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink))
                            styleableToast.show()

                            return
                        }
                    }


                    if (spnSelectType.selectedItemPosition == 1) {
                        if (txtDateFrom.text.isEmpty() || txtHourFrom.text.isEmpty() || txtDateTo.text.isEmpty() || txtHourTo.text.isEmpty()) {

                            val styleableToast = StyleableToast.Builder(this@BookingActivity)
                                .text(getString(R.string.select_date_hour)).textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink))
                            styleableToast.show()

                            return
                        }
                    }



                    if (txtReasonChangeRouteSbt.text.isNotEmpty()) {

                        if (spnSelectType.selectedItemPosition == 0) {

                            // Type 0 posts booking type 1 (position + 1) with empty strings for
                            // the return date and hour. txtNumber must hold digits for toInt to
                            // succeed.
                            val api = buildApiClient(this@BookingActivity)!!
                            api.postSendBooking(
                                txtNumber.text.toString().toInt(),
                                spnSelectType.selectedItemPosition + 1,
                                simpleDB.format(simpleNormal.parse(txtDateFrom.text.toString())),
                                txtHourFrom.text.toString(),
                                "",
                                "",
                                txtReasonChangeRouteSbt.text.toString()
                            ).enqueue(object : Callback<ResponseBody> {

                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {

                                    // Only a successful status shows the green toast and closes
                                    // the screen; any other status leaves the form open with no
                                    // message.
                                    if (response.isSuccessful) {

                                        val styleableToast = StyleableToast.Builder(this@BookingActivity)
                                            .text(getString(R.string.resquest_success)).textColor(Color.WHITE)
                                            .backgroundColor(resources.getColor(R.color.green))
                                        styleableToast.show()

                                        finish()
                                    }
                                }

                                // Called when the call could not complete or its response could
                                // not be read; the form stays open so the user can retry.
                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                    val styleableToast = StyleableToast.Builder(this@BookingActivity)
                                        .text(getString(R.string.connect_error)).textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.Pink))
                                    styleableToast.show()
                                }
                            })
                        } else {

                            // Type 1 posts booking type 2 and converts both the start and the
                            // return dates into the wire format.
                            val api = buildApiClient(this@BookingActivity)!!
                            api.postSendBooking(
                                txtNumber.text.toString().toInt(),
                                spnSelectType.selectedItemPosition + 1,
                                simpleDB.format(simpleNormal.parse(txtDateFrom.text.toString())),
                                txtHourFrom.text.toString(),
                                simpleDB.format(simpleNormal.parse(txtDateTo.text.toString())),
                                txtHourTo.text.toString(),
                                txtReasonChangeRouteSbt.text.toString()
                            ).enqueue(object : Callback<ResponseBody> {

                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {

                                    if (response.isSuccessful) {

                                        val styleableToast = StyleableToast.Builder(this@BookingActivity)
                                            .text(getString(R.string.resquest_success)).textColor(Color.WHITE)
                                            .backgroundColor(resources.getColor(R.color.green))
                                        styleableToast.show()

                                        finish()
                                    }
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                    val styleableToast = StyleableToast.Builder(this@BookingActivity)
                                        .text(getString(R.string.connect_error)).textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.Pink))
                                    styleableToast.show()
                                }
                            })
                        }
                    } else {

                        val styleableToast = StyleableToast.Builder(this@BookingActivity)
                            .text(getString(R.string.you_write_observation)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                        styleableToast.show()
                    }
                } else {

                    val styleableToast = StyleableToast.Builder(this@BookingActivity)
                        .text(getString(R.string.must_number_passengers)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                    styleableToast.show()
                }
            }
        })

        // A fresh fix is requested before the dialog opens, but the map reads currentLocation only
        // once, in onMapReady, so a fix arriving after the map is ready does not move the camera.
        imgPickUp.setOnClickListener {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)

            showDialogPick(getString(R.string.pick_up_point_low))
        }

        imgPickDown.setOnClickListener {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)

            showDialogPick(getString(R.string.drop_off_point_low))
        }
    }

    /**
     * Every pick dialog registers this activity through getMapAsync, so gmap always ends up
     * pointing at the newest dialog's map, zoomed to level 14 on the last fix when there is one.
     */
    override fun onMapReady(map: GoogleMap) {
        gmap = map
        // No location fix yet: leave the camera where it is
        val location = currentLocation ?: return
        gmap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    location.latitude,
                    location.longitude
                ), 14.0f
            )
        )
    }

    /**
     * title is both the dialog heading and the switch that decides which label btnSave fills. It
     * must be one of the two pick-point strings for the result to land in the intended label.
     */
    private fun showDialogPick(title: String) {

        val dialogConfirm = Dialog(this)

        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConfirm.setContentView(R.layout.dialog_pick_coordinates)

        val imgClose = dialogConfirm.findViewById<ImageView>(R.id.imgClose)
        val txtAddress = dialogConfirm.findViewById<EditText>(R.id.txtAddress)
        val btnSave = dialogConfirm.findViewById<Button>(R.id.btnSave)
        val mapView = dialogConfirm.findViewById<MapView>(R.id.mapView)
        mapViewActivity = mapView
        val imgSearch = dialogConfirm.findViewById<ImageView>(R.id.imgSearch)
        val lblTitle = dialogConfirm.findViewById<TextView>(R.id.textView33)
        lblTitle.text = title

        // A MapView inside a dialog does not follow the activity lifecycle, so it is driven by
        // hand: initialize, onCreate, onResume, then getMapAsync; the dismiss listener closes it
        // with onPause and onDestroy.
        MapsInitializer.initialize(this)
        mapViewActivity.onCreate(dialogConfirm.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        dialogConfirm.setOnDismissListener {
            mapView.onPause()
            mapView.onDestroy()
        }

        // Written only by the address search; btnSave ignores them and reads the camera target
        // instead.
        var lat: Double = 0.0
        var long: Double = 0.0

        imgClose.setOnClickListener {
            dialogConfirm.dismiss()
        }

        imgSearch.setOnClickListener {

            if (txtAddress.text.isNotEmpty()) {

                val geocoder = Geocoder(this)
                // Only the first match is requested. An IOException from the geocoder counts as no
                // result, and then the camera simply stays put.
                val result = try {
                    geocoder.getFromLocationName(txtAddress.text.toString(), 1)
                } catch (e: IOException) {
                    null
                }

                if (result != null && result.isNotEmpty()) {

                    lat = result[0].latitude
                    long = result[0].longitude

                    gmap?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                lat, long
                            ), 14.0f
                        )
                    )
                }
            } else {

                val styleableToast = StyleableToast.Builder(this)
                    .text(getString(R.string.all_fields)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                styleableToast.show()
            }
        }

        // Whatever the user panned to, or the searched address, is what gets saved, because only
        // the camera position is read.
        btnSave.setOnClickListener {

            // The chosen point is the centre of the map
            val target = gmap?.cameraPosition?.target

            // Coordinates are printed with %f, six decimals each, e.g. "1.500000, 2.250000". If
            // the map is not ready yet, target is null and the label shows "null, null".
            if (title == getString(R.string.pick_up_point_low)) {
                lblPickUpLatLong.text = String.format("%f, %f", target?.latitude, target?.longitude)
            } else {
                lblPickDownLatLong.text = String.format("%f, %f", target?.latitude, target?.longitude)
            }

            dialogConfirm.dismiss()
        }

        dialogConfirm.show()

        // Width and background are adjusted after show(), so the dialog spans the screen width and
        // its transparent window lets the layout's own background show.
        val attributes = dialogConfirm.window!!.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogConfirm.window!!.attributes = attributes
        dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    /**
     * Keeps only the first fix after each request and then unregisters itself; imgPickUp and
     * imgPickDown re-register it to refresh currentLocation.
     */
    private val locationListener = object : LocationListener {

        override fun onLocationChanged(location: Location) {
            currentLocation = location
            locManager?.removeUpdates(this)
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    override fun onDestroy() {
        // Removes updates in case no fix ever arrived, so the listener does not outlive the
        // activity.
        locManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    private fun setupSpinner() {

        // The same row layout serves both the closed spinner and its dropdown, with the label in
        // lblTextSpinner.
        val adapter = ArrayAdapter(this, R.layout.item_student_bus, R.id.lblTextSpinner, array)
        adapter.setDropDownViewResource(R.layout.item_student_bus)
        spnSelectType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            // Position 0 hides the return date and hour fields. The request handler also ignores
            // them for that type, so stale values left in hidden fields are never sent.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, l: Long) {

                if (pos == 0) {

                    lblDateTo.visibility = View.GONE
                    txtDateTo.visibility = View.GONE
                    txtHourTo.visibility = View.GONE
                } else {

                    lblDateTo.visibility = View.VISIBLE
                    txtDateTo.visibility = View.VISIBLE
                    txtHourTo.visibility = View.VISIBLE
                }
            }
        }
        spnSelectType.adapter = adapter
    }

    /**
     * Row holder for item_option_note, handed to RecyclerAdapter as a class reference; it keeps
     * the row view and its checkbox.
     */
    class ViewHolderImpl : RecyclerView.ViewHolder {

        val view: View
        val chkOption: CheckBox

        constructor(view: View) : super(view) {
            this.view = view
            chkOption = view.findViewById(R.id.chkOptionNote) as CheckBox
        }
    }

    /**
     * The facility list stays empty when the client is null, the call fails or the status is
     * unsuccessful, because onFailure and the unsuccessful branch do nothing.
     */
    private fun setupFacilities() {

        val llm = LinearLayoutManager(this@BookingActivity, RecyclerView.VERTICAL, false)
        recyFacilities.layoutManager = llm

        var request: Call<java.util.ArrayList<Facility>>? = null
        val api = buildApiClient(this@BookingActivity)
        request = api?.getFacilities()

        request?.enqueue(object : Callback<java.util.ArrayList<Facility>> {

            override fun onFailure(call: Call<java.util.ArrayList<Facility>>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<java.util.ArrayList<Facility>>,
                response: Response<java.util.ArrayList<Facility>>
            ) {

                if (response.isSuccessful) {

                    // Replaces the list wholesale; facilitiesSelected is left alone, so ids
                    // checked earlier stay checked if they are still present.
                    facilities = response.body()!!
                    mAdapter = object : RecyclerAdapter<BookingActivity.ViewHolderImpl>(facilities, R.layout.item_option_note, ViewHolderImpl::class.java) {

                        override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {

                            holder.chkOption.text = facilities[position].name
                            // The old listener is cleared before isChecked is restored, so
                            // rebinding a recycled row does not toggle the selection of the
                            // facility it showed before.
                            holder.chkOption.setOnCheckedChangeListener(null)
                            holder.chkOption.isChecked = facilitiesSelected.contains(facilities[position].idFacility)
                            // Toggles membership instead of reading the checked flag, e.g.
                            // checking facility 7 adds 7 and unchecking it removes 7.
                            holder.chkOption.setOnCheckedChangeListener { _, _ ->
                                if (facilitiesSelected.contains(facilities[position].idFacility))
                                    facilitiesSelected.remove(facilities[position].idFacility)
                                else
                                    facilitiesSelected.add(facilities[position].idFacility)
                            }
                        }
                    }
                    recyFacilities.adapter = mAdapter
                }
            }
        })
    }
}
