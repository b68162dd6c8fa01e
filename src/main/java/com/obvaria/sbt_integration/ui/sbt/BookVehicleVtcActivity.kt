/*
 * Runs a booking form for a vehicle. It gathers a passenger count, a start and end date and hour,
 * pickup and drop-off coordinates chosen on a map dialog, a free-text reason and a checklist of
 * facilities, then posts them as one multipart request. onCreate asks for fine location permission
 * and one network location fix, fills default times, loads the facility checklist from the API and
 * wires the clicks. The map dialog centres on the stored fix when its map is ready. Saving stores
 * the camera centre into the pickup or drop-off pair and fills the matching label, which the
 * request button checks before sending.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.Manifest
import android.app.Dialog
import android.content.Context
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
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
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
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_book_vehicle_vtc.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnMapReadyCallback so each pick dialog can pass the activity itself to getMapAsync;
 * the map handed back is kept in gmap.
 */
class BookVehicleVtcActivity : AppCompatActivity(), OnMapReadyCallback {
    lateinit var array: Array<String>
    /**
     * Reassigned each time a pick dialog opens, so it refers to the most recent dialog's map view.
     */
    private lateinit var mapViewActivity: MapView
    /**
     * Null until the first onMapReady; the search and save buttons of the dialog do nothing with
     * the map while it is null.
     */
    private var gmap: GoogleMap? = null
    private var locManager: LocationManager? = null
    /**
     * Last fix delivered by locationListener; onMapReady uses it to centre the camera.
     */
    private var currentLocation: Location? = null
    /**
     * Coordinates sent with the booking; they stay 0.0 until the dialog's save button writes the
     * matching pair.
     */
    private var latUp = 0.0
    private var latDown = 0.0
    private var longUp = 0.0
    private var longDown = 0.0
    /**
     * Server-side format for the start and end fields; simpleDBPretty parses the joined date and
     * hour labels, so an hour label of 09:05 ends up as 09:05:00 in the request.
     */
    var simpleDB: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var simpleDBPretty: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")
    var simpleNormal: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
    var simpleHour: SimpleDateFormat = SimpleDateFormat("HH:mm")
    /**
     * Replaced by the API response in setupFacilities; facilitiesSelected holds the checked
     * entries, matched with contains and remove, which use equals.
     */
    private var facilities = arrayListOf<Facility>()
    private var facilitiesSelected = arrayListOf<Facility>()
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Row holder for the facility checklist; the checkbox is looked up once per holder and then
     * reused for every position it is bound to.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val chkOption: CheckBox

        init {
            this.chkOption = view.findViewById<View>(R.id.chkOptionNote) as CheckBox
        }
    }

    /**
     * The layout must be set before setupDates, setupFacilities and clicks, because all three
     * touch its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_vehicle_vtc)

        array = arrayOf(getString(R.string.inbound_low), getString(R.string.in_out))
        locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A minimum time of 0 and a minimum distance of 0 deliver a fix as soon as the network
            // provider has one; the listener unregisters itself after the first fix.
            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
        } else {
            Dexter.withContext(this)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse) {
                            // The permission is checked again here because requestLocationUpdates
                            // needs a granted permission at the call site; a denial leaves
                            // currentLocation null, so the map is not recentred.
                            if (ContextCompat.checkSelfPermission(this@BookVehicleVtcActivity,
                                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
                            }
                        }

                        override fun onPermissionDenied(response: PermissionDeniedResponse) {}

                        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {}
                    }).check()
        }

        setupDates()
        setupFacilities()
        clicks()
    }

    /**
     * The start date is today and the start hour now; the end date and hour follow one hour later.
     */
    private fun setupDates() {
        txtDateFrom.text = simpleNormal.format(Date())
        txtHourFrom.text = simpleHour.format(Date())
        txtDateTo.text = simpleNormal.format(Date())

        val cal = Calendar.getInstance()
        cal.time = Date()
        // The default end time is one hour after now, e.g. a start of 23:30 gives 00:30 on the
        // next day.
        cal.add(Calendar.HOUR, 1)

        txtHourTo.text = simpleHour.format(cal.time)
        txtDateTo.text = simpleNormal.format(cal.time)
    }

    /**
     * Stops any pending location updates before the activity goes away.
     */
    override fun onDestroy() {
        locManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * The date and hour helpers are given the label to fill and a picker style; the request button
     * later reads those labels back as text.
     */
    private fun clicks() {
        txtDateFrom.setOnClickListener { askForDate(this, txtDateFrom, R.style.AppThemeDatePickerNote) }
        txtDateTo.setOnClickListener { askForDate(this, txtDateTo, R.style.AppThemeDatePickerNote) }
        txtHourFrom.setOnClickListener { askForHour(this, txtHourFrom, R.style.AppThemeDatePickerNote) }
        txtHourTo.setOnClickListener { askForHour(this, txtHourTo, R.style.AppThemeDatePickerNote) }

        btnCancel.setOnClickListener { finish() }
        imgClose.setOnClickListener { finish() }
        // Checks run in a fixed order: passenger count, then all four date and hour labels, then
        // both coordinate labels. The first one that fails shows its own toast and nothing is
        // sent.
        btnRequest.setOnClickListener {
            if (txtNumber.text.isNotEmpty()) {
                if (txtDateFrom.text.isNotEmpty() && txtHourFrom.text.isNotEmpty() &&
                        txtDateTo.text.isNotEmpty() && txtHourTo.text.isNotEmpty()) {
                    // In this code the coordinate labels are written only by the dialog's save
                    // button, so both being filled means both coordinate pairs were saved.
                    if (lblPickUpLatLong.text.isNotEmpty() && lblPickDownLatLong.text.isNotEmpty()) {
                        // Each selected facility becomes a form part keyed by its index, e.g. two
                        // selections give requiredFacilities[0] and requiredFacilities[1].
                        var i = 0
                        val hashMap = hashMapOf<String, RequestBody>()
                        facilitiesSelected.forEach {
                            hashMap["requiredFacilities[$i]"] = RequestBody.create(MultipartBody.FORM, it.name)
                            i += 1
                        }

                        // The date and hour labels are joined with a space to match the dd/MM/yyyy
                        // HH:mm pattern and re-emitted as yyyy-MM-dd HH:mm:ss.
                        val fromDate = simpleDB.format(simpleDBPretty.parse("${txtDateFrom.text} ${txtHourFrom.text}"))!!
                        val toDate = simpleDB.format(simpleDBPretty.parse("${txtDateTo.text} ${txtHourTo.text}"))!!

                        val api = this.buildApiClient() ?: throw NullPointerException()
                        // Arguments are passed in this order: passenger count, start, end, pickup
                        // latitude and longitude, drop-off latitude and longitude, reason text,
                        // then the facility parts.
                        api.requestVTCBooking(Integer.parseInt(txtNumber.text.toString()),
                                RequestBody.create(MediaType.parse("text/plain"), fromDate),
                                RequestBody.create(MediaType.parse("text/plain"), toDate),
                                latUp, longUp, latDown, longDown,
                                RequestBody.create(MediaType.parse("text/plain"), txtReasonChangeRouteSbt.text.toString()), hashMap).enqueue(object : Callback<ResponseBody> {
                            // Only a successful HTTP status shows the success toast and closes the
                            // screen.
                            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                if (response.isSuccessful) {
                                    showSuccessToast(this@BookVehicleVtcActivity, getString(R.string.resquest_success))
                                    finish()
                                }
                            }

                            // Runs when the call cannot complete, for example on a network error.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                showFailToast(this@BookVehicleVtcActivity, getString(R.string.connect_error))
                            }
                        })
                    } else {
                        showFailToast(this, getString(R.string.pick_frop_required))
                    }
                } else {
                    showFailToast(this, getString(R.string.select_date_hour))
                }
            } else {
                showFailToast(this, getString(R.string.must_number_passengers))
            }
        }

        // A fresh fix is requested on each open, because the listener removed itself after the
        // previous fix. The title passed on also decides which coordinate pair the dialog saves.
        imgPickUp.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
            }

            showDialogPick(getString(R.string.pick_up_point_low))
        }

        imgPickDown.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
            }

            showDialogPick(getString(R.string.drop_off_point_low))
        }
    }

    /**
     * One-shot listener: it keeps the first fix it gets and unregisters itself.
     */
    private val locationListener = object : LocationListener {
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}

        override fun onLocationChanged(location: Location) {
            currentLocation = location
            locManager?.removeUpdates(this)
        }
    }

    /**
     * Only a fix that already exists moves the camera; a fix that arrives after the map is ready
     * does not recentre it.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
        // Without a known location the camera stays where it is
        val location = currentLocation ?: return
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(location.latitude, location.longitude), 14.0f))
    }

    /**
     * Builds a dialog that hosts a MapView. Its lifecycle is driven by hand: onCreate and onResume
     * here, getMapAsync to get the map, and onPause and onDestroy when the dialog is dismissed.
     */
    private fun showDialogPick(title: String) {
        // Hold the search result only to move the camera; what gets saved is the camera centre.
        var lat = 0.0
        var long = 0.0
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_pick_coordinates)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val txtAddress = dialog.findViewById<EditText>(R.id.txtAddress)
        val btnSave = dialog.findViewById<Button>(R.id.btnSave)
        mapViewActivity = dialog.findViewById<View>(R.id.mapView) as MapView
        val imgSearch = dialog.findViewById<ImageView>(R.id.imgSearch)
        val lblTitle = dialog.findViewById<TextView>(R.id.textView33)
        lblTitle.text = title
        // Initialises the Maps SDK before the MapView is created.
        MapsInitializer.initialize(this)
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        // Captured so dismissal tears down this dialog's map view even if mapViewActivity has
        // since been reassigned.
        val dialogMapView = mapViewActivity
        dialog.setOnDismissListener {
            dialogMapView.onPause()
            dialogMapView.onDestroy()
        }
        imgClose.setOnClickListener { dialog.dismiss() }
        imgSearch.setOnClickListener {
            if (txtAddress.text.isNotEmpty()) {
                val gc = Geocoder(this@BookVehicleVtcActivity)
                // Geocoder asks for at most one match, and the lookup runs on a background thread.
                val query = txtAddress.text.toString()
                Thread {
                    try {
                        val addresses = gc.getFromLocationName(query, 1)
                        if (addresses != null && addresses.isNotEmpty()) {
                            runOnUiThread {
                                lat = addresses[0].latitude
                                long = addresses[0].longitude
                                gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, long), 14.0f))
                            }
                        }
                    } catch (e: IOException) {
                        // Geocoder lookups can throw IOException when the service is unreachable;
                        // the toast is posted back to the UI thread.
                        runOnUiThread { showFailToast(this@BookVehicleVtcActivity, getString(R.string.connect_error)) }
                    }
                }.start()
            } else {
                StyleableToast.Builder(this@BookVehicleVtcActivity).text(getString(R.string.all_fields)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }
        // Saves the camera target rather than the search result, so panning after a search changes
        // what is stored. With no map yet, the click does nothing.
        btnSave.setOnClickListener {
            val target = gmap?.cameraPosition?.target ?: return@setOnClickListener
            // The dialog title string decides whether the pickup or the drop-off pair is written.
            if (title == getString(R.string.pick_up_point_low)) {
                latUp = target?.latitude ?: throw NullPointerException()
                longUp = target.longitude
                // %f prints six decimals, e.g. a latitude of 40.5 shows as 40.500000.
                lblPickUpLatLong.text = String.format("%f, %f", target.latitude, target.longitude)
            } else {
                latDown = target?.latitude ?: throw NullPointerException()
                longDown = target.longitude
                lblPickDownLatLong.text = String.format("%f, %f", target.latitude, target.longitude)
            }
            dialog.dismiss()
        }

        // The window attributes are adjusted after show, when the dialog window exists.
        dialog.show()
        val window = dialog.window ?: throw NullPointerException()
        val layoutParams = window.attributes
        // Width fills the screen and height wraps the content; the transparent background lets the
        // layout's own shape show.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Loads the facilities asynchronously; until a successful response arrives no adapter is set,
     * and a failed call leaves the list empty without a message.
     */
    private fun setupFacilities() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyFacilities.layoutManager = layoutManager

        val api = this.buildApiClient()
        val facilities = api?.getFacilities()

        facilities?.enqueue(object : Callback<ArrayList<Facility>> {
            override fun onResponse(call: Call<ArrayList<Facility>>, response: Response<ArrayList<Facility>>) {
                if (response.isSuccessful) {
                    // The local val named facilities shadows the field, so the field is reached
                    // through the qualified this.
                    this@BookVehicleVtcActivity.facilities = response.body() ?: throw NullPointerException()
                    mAdapter = object : RecyclerAdapter<ViewHolderImpl>(this@BookVehicleVtcActivity.facilities, R.layout.item_option_note, ViewHolderImpl::class.java) {
                        public override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                            viewHolder.chkOption.text = this@BookVehicleVtcActivity.facilities[position].name
                            // The old listener is cleared before isChecked is set, so a recycled
                            // holder's listener for another position does not fire and toggle that
                            // position's selection.
                            viewHolder.chkOption.setOnCheckedChangeListener(null)
                            viewHolder.chkOption.isChecked = this@BookVehicleVtcActivity.facilitiesSelected.contains(this@BookVehicleVtcActivity.facilities[position])
                            // The selection is toggled by membership instead of by the checked
                            // flag, so each user tap flips the entry between added and removed.
                            viewHolder.chkOption.setOnCheckedChangeListener { compoundButton, b ->
                                if (this@BookVehicleVtcActivity.facilitiesSelected.contains(this@BookVehicleVtcActivity.facilities[position])) {
                                    this@BookVehicleVtcActivity.facilitiesSelected.remove(this@BookVehicleVtcActivity.facilities[position])
                                } else {
                                    this@BookVehicleVtcActivity.facilitiesSelected.add(this@BookVehicleVtcActivity.facilities[position])
                                }
                            }
                        }
                    }

                    recyFacilities.adapter = mAdapter
                }
            }

            override fun onFailure(call: Call<ArrayList<Facility>>, t: Throwable) {}
        })
    }
}
