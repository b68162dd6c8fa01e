/*
 * Home screen of the school run: it loads the day's run information from the API, shows the
 * passengers in a horizontal list with badges for new messages and pending requests, and starts a
 * route by taking one location fix and posting it. A slide-in menu and a notifications panel are
 * inflated once and then added to or removed from the blurred root layout, and whether they are
 * attached is the only record of whether they are open. infoRun is the shared state: the
 * asynchronous load fills it, drawInfo renders it, and the click handlers read it, so each handler
 * must cope with it still being null. Child screens opened with request code 1 that finish with
 * RESULT_OK trigger a reload. onCreate must inflate both panels before setupProfile,
 * setupNotifications and clicks look up views inside them, and must assign prefs before the
 * settings dialog reads it.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.School
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentMethodsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoRun
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.joooonho.SelectableRoundedImageView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import es.renvaria.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_main_school_run.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity for the school-run user; identity comparison and naming warnings are suppressed for the
 * whole class.
 */
@Suppress("DEPRECATED_IDENTITY_EQUALS", "LocalVariableName", "PropertyName")
class MainSchoolRunActivity : AppCompatActivity() {
    /**
     * Name of the preferences file that holds the one-time alertSettingsViewed flag.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Inflated in onCreate but not attached; openMenu adds it to constraintLayoutHome and
     * closeMenu removes it, and isAttachedToWindow is read as "menu is open".
     */
    private lateinit var viewMenu: View
    /**
     * Same lifecycle as viewMenu, but slides in from the end edge. openMenu and openNotifications
     * each refuse to open while either panel is attached, so at most one panel is shown.
     */
    private lateinit var viewNotifications: View
    /**
     * Assigned in onCreate before showDialogAlertSettings can run, which is why that method may
     * use it with a non-null assertion.
     */
    var prefs: SharedPreferences? = null
    /**
     * Stays null until the first successful getInfoSchoolRun response. The settings, start-route
     * and alert-dialog handlers branch on null, and it is replaced on every reload.
     */
    var infoRun: InfoRun? = null
    /**
     * Set by getLocation; onDestroy unregisters the location listener through it.
     */
    private var locManager: LocationManager? = null
    /**
     * Holds the single fix taken by locationListener before startRoute sends it.
     */
    private var currentLocation: Location? = null
    /**
     * Rebuilt by every drawInfo call, so a reload replaces the whole passenger list.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Rebuilt each time a passenger dialog opens; it only backs the contact list of the most
     * recent dialog.
     */
    private lateinit var mAdapterContact: RecyclerAdapter<ViewHolderImplContact>

    /**
     * Holder for item_child_sbt rows; its class object is passed to PassengerAdapter together with
     * that layout.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view){
        val lblName: TextView = view.findViewById(R.id.lblNameChildSbt)
        val imgSon: ImageView = view.findViewById(R.id.imgSon)
    }

    /**
     * Holder for item_contact rows in the passenger dialog; passed to ParentContactAdapter in the
     * same way.
     */
    class ViewHolderImplContact(val view: View) : RecyclerView.ViewHolder(view){
        val lblName: TextView = view.findViewById(R.id.lblName)
    }

    /**
     * Order matters here: the panels are inflated first, then the API calls start, then prefs is
     * assigned, and the listeners are wired last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_school_run)

        // Passing constraintLayoutHome with attachToRoot false gives the panels ConstraintLayout
        // layout params without adding them; they only appear when openMenu or openNotifications
        // adds them.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, constraintLayoutHome, false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, constraintLayoutHome, false)

        // setupProfile asserts userLogged is non-null, so this screen needs a logged-in user
        // before it is created.
        setupProfile()
        // Starts the notifications request immediately, so the panel is already filled when the
        // user opens it.
        setupNotifications()

        // Makes bottom_appbar the action bar, so onCreateOptionsMenu inflates its icons there and
        // its navigation icon opens the menu.
        setSupportActionBar(bottom_appbar)

        // Only the layout manager is set here; the adapter is attached later by drawInfo, once
        // data arrives.
        setupRecycler()

        // Asynchronous. drawInfo runs later from the callback, so infoRun is still null for the
        // rest of onCreate.
        getInfoSchoolRun()

        //Show the settings alert only until the user has seen it once
        prefs = getSharedPreferences(PREFS_FILENAME, 0)

        // The default of false means the dialog appears on the first launch only;
        // showDialogAlertSettings stores true.
        if (!prefs!!.getBoolean("alertSettingsViewed", false))
            showDialogAlertSettings()

        // Must run after the panels are inflated, because it looks up the clNotifications and
        // clNavMenu roots inside them.
        clicks()
    }

    /**
     * The flag is written before the dialog is shown, so the alert never appears again even if the
     * user dismisses it without acting.
     */
    private fun showDialogAlertSettings() {

        val editor = prefs!!.edit()
        editor.putBoolean("alertSettingsViewed", true)
        editor.apply()

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_settings)

        val btnGoSettings: Button = dialog.findViewById(R.id.btnGoSettings)
        val imgClose: ImageView = dialog.findViewById(R.id.imgClose)

        // AlertSettingsDismissListener receives the dialog it is bound to.
        imgClose.setOnClickListener(AlertSettingsDismissListener(dialog))

        btnGoSettings.setOnClickListener {

            // The dialog is shown from onCreate, usually before getInfoSchoolRun has answered. In
            // that case settings open without a driveSetting extra and with plain startActivity,
            // so returning from them does not reach the reload in onActivityResult.
            if (infoRun != null) {
                val intent = Intent(this, TransportSettingsActivity::class.java)
                intent.putExtra("driveSetting", infoRun!!.driveSetting)
                startActivityForResult(intent, 1)
            } else {
                val intent = Intent(this, TransportSettingsActivity::class.java)
                startActivity(intent)
            }

            dialog.dismiss()
        }

        // The window attributes are adjusted after show: full width, height wrapped to the
        // content, and a transparent window background.
        dialog.show()

        val window = dialog.window
        val lp = window!!.attributes
        lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Horizontal, non-reversed list of passengers; the adapter is supplied by drawInfo.
     */
    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyPassengers.layoutManager = layoutManager

    }

     /**
      * If buildApiClient returns null, the safe call skips the request silently. An unsuccessful
      * HTTP response is also ignored and leaves infoRun as it was. Only a transport failure shows
      * the connection-error toast. Called from onCreate and again from onActivityResult.
      */
     internal fun getInfoSchoolRun() {
        val request = buildApiClient(this)?.getInfSchoolRun()

        request?.enqueue(object : Callback<InfoRun> {
            override fun onResponse(call: Call<InfoRun>, response: Response<InfoRun>) {
                if (response.isSuccessful) {
                    // A successful response must carry a body; a null body throws here.
                    infoRun = response.body()!!
                    drawInfo()
                }
            }

            override fun onFailure(call: Call<InfoRun>, t: Throwable) {
                StyleableToast.Builder(this@MainSchoolRunActivity).text(getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        })
    }

    /**
     * Renders infoRun, which the caller guarantees is non-null. If the server reports the route
     * already started, RouteInProgressActivity opens with firstStop false, and this screen is
     * still updated underneath so it is current when the user comes back.
     */
    private fun drawInfo() {

        if (infoRun!!.isRouteStarted) {
            val intent = Intent(this, RouteInProgressActivity::class.java)
            intent.putExtra("passengers", infoRun!!.passengers)
            intent.putExtra("isTracking", infoRun!!.driveSetting?.isTracking)
            intent.putExtra("firstStop", false)
            startActivity(intent)
        }

        // isNewMessage is an integer flag; only the value 1 shows the new-message marker.
        if (infoRun!!.isNewMessage == 1)
            clNewMessage.visibility = View.VISIBLE
        else clNewMessage.visibility = View.GONE

        // Any non-zero request count shows the badge with that number, for example 3 shows "3";
        // zero hides the badge entirely.
        if (infoRun!!.requests != 0) {
            clNumber.visibility = View.VISIBLE
            lblNumber.text = infoRun!!.requests.toString()
        } else clNumber.visibility = View.GONE

        // INVISIBLE rather than GONE keeps the label's space reserved when there are passengers.
        if (infoRun!!.passengers.isEmpty())
            lblEmptyPassengers.visibility = View.VISIBLE
        else lblEmptyPassengers.visibility = View.INVISIBLE

        val data = infoRun!!.passengers
        // A new adapter is built from the fresh passenger list on every call instead of updating
        // the old one.
        mAdapter = PassengerAdapter(this, data, R.layout.item_child_sbt, ViewHolderImpl::class.java)
        recyPassengers.adapter = mAdapter
    }

     /**
      * Opens a full-screen dialog for one passenger with the travel end date, a cancel-journey
      * button and the parents' contacts.
      */
     internal fun showDialogChild(passenger: Passenger) {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_child)

        val imgClose: ImageView = dialog.findViewById(R.id.imgClose)
        val lblChild: TextView = dialog.findViewById(R.id.lblChild)
        val lblTravelTo: TextView = dialog.findViewById(R.id.lblTravelTo)
        val recyContact: RecyclerView = dialog.findViewById(R.id.recyContact)
        val btnCancelJourney: Button = dialog.findViewById(R.id.btnCancelJourney)
        // dateEnd arrives as yyyy-MM-dd and is shown day first as dd/MM/yyyy. Any other format
        // makes parse throw ParseException.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd")
        val outputFormat = SimpleDateFormat("dd/MM/yyyy")

        imgClose.setOnClickListener(ChildDismissListener(dialog))

        lblChild.text = passenger.name
        // The all-zero date stands for "no end date"; the travel_to format string then receives
        // the end-of-course text instead of a date.
        if (passenger.dateEnd == "0000-00-00") {
            val txt = getString(R.string.travel_to)
            lblTravelTo.text = String.format(txt, getString(R.string.end_of_course_low))
        } else {
            val date = inputFormat.parse(passenger.dateEnd)
            val txt = getString(R.string.travel_to)
            lblTravelTo.text = String.format(txt, outputFormat.format(date))
        }
        // CancelJourneyClickListener gets the activity, the passenger and the dialog it belongs
        // to.
        btnCancelJourney.setOnClickListener(
            CancelJourneyClickListener(
                this,
                passenger,
                dialog
            )
        )

        // Contacts are listed vertically from passenger.parents.
        recyContact.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val data = passenger.parents
        mAdapterContact =
            ParentContactAdapter(this, passenger, data, R.layout.item_contact, ViewHolderImplContact::class.java)
        recyContact.adapter = mAdapterContact

        // Unlike the settings alert, this dialog's window is made to match the parent in both
        // directions.
        dialog.show()

        val window = dialog.window
        val lp = window!!.attributes
        lp.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun clicks() {

        // The floating button only finishes this activity, returning to whatever screen is beneath
        // it.
        fab.setOnClickListener {
            finish()
        }

        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        // Tapping the panel's root layout closes it, in addition to the back image set in
        // setupNotifications.
        viewNotifications.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener{
            closeNotifications()
        }

        // Same behaviour for the menu panel's root layout.
        viewMenu.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        viewMenu.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            if ("" != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse("")
                )
                startActivity(browserIntent)
            } else {
                val intent = Intent(this, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }

        // Opens the privacy policy page through whatever app handles ACTION_VIEW for that address.
        viewMenu.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse("http://busapp.example/privacy-policy.html")
            )
            startActivity(browserIntent)

        }

        // Settings need infoRun.driveSetting to prefill, so they are blocked with a loading toast
        // until the first load succeeds. Request code 1 makes a RESULT_OK return reload the run.
        imgSettings.setOnClickListener {
            if (infoRun != null) {
                val intent = Intent(this, TransportSettingsActivity::class.java)
                intent.putExtra("driveSetting", infoRun!!.driveSetting)
                startActivityForResult(intent, 1)
            } else {
                StyleableToast.Builder(this@MainSchoolRunActivity).text(getString(R.string.loading_info))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        // The request icon and the badge open the same screen with request code 1, so an RESULT_OK
        // return refreshes the badge count.
        imgRequest.setOnClickListener {
            val intent = Intent(this, RequestsActivity::class.java)
            startActivityForResult(intent, 1)
        }

        clNumber.setOnClickListener {
            val intent = Intent(this, RequestsActivity::class.java)
            startActivityForResult(intent, 1)
        }

        clCommunications.setOnClickListener {
            val intent = Intent(this, CommunicationsActivity::class.java)
            startActivityForResult(intent, 1)
        }

        // The tracker is gated on WRITE_EXTERNAL_STORAGE. The permission request reuses code 1,
        // but its answer goes to onRequestPermissionsResult, not to onActivityResult.
        clTracking.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                val intent = Intent(this, JourneyTrackerActivity::class.java)
                startActivityForResult(intent, 1)
            } else {
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ActivityCompat.requestPermissions(this, permissions, 1)
            }
        }

        // Three outcomes: no data yet shows a loading toast; passengers present starts the spinner
        // and the chain getLocation, locationListener, startRoute; an empty list shows a toast and
        // starts nothing.
        btnInitiateRoute.setOnClickListener {
            if (infoRun == null) {
                StyleableToast.Builder(this).text(getString(R.string.loading_info))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            } else if (infoRun!!.passengers.isNotEmpty()) {
                progressBar.visibility = View.VISIBLE
                getLocation()
            } else {
                StyleableToast.Builder(this)
                    .text(getString(R.string.you_don_t_have_passengers_today))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }
    }

    /**
     * Code 1 comes only from the tracker request in clicks; the location permission goes through
     * Dexter and never arrives here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                // grantResults can be empty when the request is interrupted, so the size check
                // comes before indexing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(this, JourneyTrackerActivity::class.java)
                    startActivityForResult(intent, 1)
                } else {
                    StyleableToast.Builder(this).text("You must accept the permission to enter the map")
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                }
                return

            }
        }
    }

    /**
     * Takes one fix only: the first update stores the location, unregisters the listener and posts
     * the route start, so each tap sends at most one start request.
     */
    private val locationListener: LocationListener = object: LocationListener {
        override fun onLocationChanged(location: Location) {
            currentLocation = location
            if (locManager != null)
                locManager!!.removeUpdates(this)
            startRoute()
        }

        // The status and provider callbacks only hide the spinner; they do not unregister the
        // listener or start the route.
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            progressBar.visibility = View.GONE
        }

        override fun onProviderEnabled(provider: String) {
            progressBar.visibility = View.GONE
        }

        override fun onProviderDisabled(provider: String) {
            progressBar.visibility = View.GONE
        }
    }


    /**
     * Runs after the first fix, so infoRun is already non-null because the start button required
     * it. The 0.0 coordinates are used only if no location was stored.
     */
    private fun startRoute() {
        var lat = 0.0
        var lon = 0.0
        if (currentLocation != null) {
            lat = currentLocation!!.latitude
            lon = currentLocation!!.longitude
        }

        val request = buildApiClient(this)?.postStartRoute(lat, lon)

        request?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                // The spinner is hidden for every response code. Codes other than success and 410
                // show nothing else.
                progressBar.visibility = View.GONE

                // A new start opens RouteInProgressActivity with firstStop true; the 410 branch
                // opens the same screen with the same passengers but firstStop false.
                if (response.isSuccessful) {
                    val intent = Intent(this@MainSchoolRunActivity, RouteInProgressActivity::class.java)
                    intent.putExtra("passengers", infoRun!!.passengers)
                    intent.putExtra("isTracking", infoRun!!.driveSetting?.isTracking)
                    intent.putExtra("firstStop", true)
                    startActivity(intent)
                } else if (response.code() == 410) {
                    // 410: the route had already been started
                    val intent = Intent(this@MainSchoolRunActivity, RouteInProgressActivity::class.java)
                    intent.putExtra("passengers", infoRun!!.passengers)
                    intent.putExtra("isTracking", infoRun!!.driveSetting?.isTracking)
                    intent.putExtra("firstStop", false)
                    startActivity(intent)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE

                StyleableToast.Builder(this@MainSchoolRunActivity).text(getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        })
    }

    /**
     * Registers locationListener on the network provider with a 0 ms interval and 0 m distance, so
     * the next available fix is delivered at once and the listener removes itself. Without the
     * permission, Dexter asks for it first.
     */
    private fun getLocation() {
        locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
        } else {
            Dexter.withContext(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        // The permission is checked again with ContextCompat right before
                        // requestLocationUpdates, even inside the granted callback.
                        if (ContextCompat.checkSelfPermission(
                                this@MainSchoolRunActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            locManager?.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                0L,
                                0f,
                                locationListener
                            )
                        } else {
                            StyleableToast.Builder(this@MainSchoolRunActivity)
                                .text(getString(R.string.location_permission))
                                .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                        }
                    }

                    // On denial the spinner is hidden and the same location-permission toast is
                    // shown.
                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        progressBar.visibility = View.GONE
                        StyleableToast.Builder(this@MainSchoolRunActivity)
                            .text(getString(R.string.location_permission))
                            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest?,
                        token: PermissionToken?
                    ) {
                    }
                }).check()
        }
    }

    /**
     * Only request code 1 with RESULT_OK reloads. The edit-profile screen uses code 2, so
     * returning from it changes nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            getInfoSchoolRun()
    }

    override fun onDestroy() {
        // Unregisters the listener in case a location request is still waiting for its first fix
        // when the activity is destroyed.
        locManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * Fills the menu panel from userLogged and wires its rows. userLogged must be non-null, and
     * the contact and social rows also require schools to have at least one entry of type School.
     */
    private fun setupProfile() {

        val imgProfile = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName: TextView = viewMenu.findViewById(R.id.lblName)
        val lblUsername =viewMenu.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu.findViewById<RelativeLayout>(R.id.rlContact)
        val imgFacebook = viewMenu.findViewById<ImageView>(R.id.facebook)
        val imgTwitter = viewMenu.findViewById<ImageView>(R.id.twitter)
        val imgInstagram = viewMenu.findViewById<ImageView>(R.id.instagram)
        val imgLinkedin = viewMenu.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings = viewMenu.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlPaymentMethods = viewMenu.findViewById<RelativeLayout>(R.id.rlPaymentMethods)
        val rlAccessibility = viewMenu.findViewById<RelativeLayout>(R.id.rlAccessibility)
        val rlBooking = viewMenu.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu.findViewById<RelativeLayout>(R.id.rlMyBookings)

        rlAccessibility.setOnClickListener {
            val intent = Intent(this, AccessibilityActivity::class.java)
            startActivity(intent)
        }

        // The build flags decide which optional rows exist at all. The rules below can still hide
        // the booking row after this line.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            val intent = Intent(this, MyBookingsActivity::class.java)
            startActivity(intent)
        }

        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        rlHome.setOnClickListener {
            closeMenu()
        }

        rlCalendar.setOnClickListener{
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        // Runs after the BuildConfig assignment, so these user types lose the booking row even
        // when isBookingService is true.
        when (userLogged?.permission) {
            UserTypes.CORPORATE_PASSENGER.type, UserTypes.STUDENT.type ->
                rlBooking.visibility = View.GONE
            UserTypes.SCHOOLRUN.type ->
                rlBooking.visibility = View.GONE
        }
        rlBooking.setOnClickListener {
            // A permission of exactly "corporate" opens BookingActivity; every other value opens
            // BookingServiceActivity.
            val intent = if (userLogged?.permission == "corporate")
                Intent(this, BookingActivity::class.java)
            else Intent(this, BookingServiceActivity::class.java)
            startActivity(intent)
        }

        rlEditProfile.setOnClickListener{
            val intent = Intent(this, EditProfileActivity::class.java)
            // Request code 2 is not handled by onActivityResult, so the drawer's name and photo
            // are not refreshed on return.
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:") // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            // The subject line ends with the name of the user's first school.
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolBusTracker - Support " + (userLogged!!.schools[0] as School).school
            )
            startActivity(intent)
        }

        imgFacebook.setOnClickListener {
            // Each social icon does nothing when the matching link of the first school is blank;
            // otherwise it opens the link through ACTION_VIEW.
            if ((userLogged!!.schools[0] as School).facebook != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse((userLogged!!.schools[0] as School).facebook)
                )
                startActivity(browserIntent)
            }
        }

        imgTwitter.setOnClickListener {
            if ((userLogged!!.schools[0] as School).twitter != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse((userLogged!!.schools[0] as School).twitter)
                )
                startActivity(browserIntent)
            }
        }

        imgInstagram.setOnClickListener {
            if ((userLogged!!.schools[0] as School).instagram != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse((userLogged!!.schools[0] as School).instagram)
                )
                startActivity(browserIntent)
            }
        }

        imgLinkedin.setOnClickListener {
            if ((userLogged!!.schools[0] as School).linkedin != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse((userLogged!!.schools[0] as School).linkedin)
                )
                startActivity(browserIntent)
            }
        }

        rlLogout.setOnClickListener {
            logOut(this@MainSchoolRunActivity)
            val intent = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the back stack, so after logging out Back
            // cannot return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            val intent = Intent(this, NotificationsSettingsActivity::class.java)
            startActivity(intent)
        }

        rlPaymentMethods.setOnClickListener {
            val intent = Intent(this@MainSchoolRunActivity, PaymentMethodsActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * Loads the notifications list once, when the activity is created. The layout manager and
     * adapter are set only after a successful response, and the clear button gets the same list
     * and empty label to work on.
     */
    private fun setupNotifications() {
        val recyclerNotification = viewNotifications.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmpty = viewNotifications.findViewById<TextView>(R.id.lblEmptyNotif)

        viewNotifications.findViewById<ImageView>(R.id.imgClear).setOnClickListener(
            NotificationsClickListener(
                this@MainSchoolRunActivity,
                recyclerNotification,
                lblEmpty
            )
        )

        // Unlike getInfoSchoolRun, the client is asserted non-null here, so a null client throws
        // instead of skipping the request.
        val request = buildApiClient(this@MainSchoolRunActivity)!!.getNotifications("android")

        request.enqueue(object : Callback<List<Notification>> {
            override fun onResponse(
                call: Call<List<Notification>>,
                response: Response<List<Notification>>
            ) {
                if (response.isSuccessful) {
                    val data = response.body()!!

                    recyclerNotification.layoutManager = LinearLayoutManager(this@MainSchoolRunActivity, RecyclerView.VERTICAL, false)
                    recyclerNotification.adapter = NotificationsAdapter(data, this@MainSchoolRunActivity)

                    // The empty label reflects only the loaded list; NotificationsClickListener
                    // receives the label so it can update it later.
                    if (data.isEmpty())
                        lblEmpty.visibility = View.VISIBLE
                    else
                        lblEmpty.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                StyleableToast.Builder(this@MainSchoolRunActivity).text(getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        })

        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // isCalendar picks between two menu resources; the rest of the menu comes from the
        // resource itself.
        if (BuildConfig.isCalendar)
            inflater.inflate(R.menu.menu_bottom, menu)
        else inflater.inflate(R.menu.menu_bottom_without_calendar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                val intent = Intent(this, CalendarActivity::class.java)
                startActivity(intent)
                true
            }
            // The notification icon opens the panel; openNotifications ignores the tap while
            // either panel is already open.
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The panel is only added while neither panel is attached, which prevents double blur and
     * adding the same view twice. The background is blurred at radius 25 on a half-size sample,
     * tinted BlueDark and faded in over 500 ms before the menu slides in from the start edge.
     */
    private fun openMenu() {
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this).radius(25).sampling(2).color(ContextCompat.getColor(this, R.color.BlueDark)).animate(500).onto(constraintLayoutHome)
            TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
            constraintLayoutHome.addView(viewMenu)
        }
    }

    /**
     * Removes the blur and slides the menu back out toward the start edge.
     */
    private fun closeMenu() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
        constraintLayoutHome.removeView(viewMenu)
    }

    /**
     * Same guard and blur as openMenu, but the panel slides in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this).radius(25).sampling(2).color(ContextCompat.getColor(this, R.color.BlueDark)).animate(500).onto(constraintLayoutHome)
            TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
            constraintLayoutHome.addView(viewNotifications)
        }
    }

    /**
     * Removes the blur and slides the notifications panel out toward the end edge.
     */
    private fun closeNotifications() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
        constraintLayoutHome.removeView(viewNotifications)
    }

    /**
     * Trace: with notifications open, Back closes them; with neither panel open, it falls through
     * to the default behaviour; with the menu open, the first two checks fail and the last check
     * closes the menu, so Back never leaves the screen while a panel is shown.
     */
    override fun onBackPressed() {
        if (viewNotifications.isAttachedToWindow)
            closeNotifications()
        else if (!viewMenu.isAttachedToWindow)
            super.onBackPressed()

        if (viewMenu.isAttachedToWindow)
            closeMenu()
    }
}
