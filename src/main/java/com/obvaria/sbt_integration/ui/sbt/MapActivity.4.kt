/*
 * Shows an osmdroid map screen with student pick-up and drop-off points, bus details and
 * navigation to the app's other screens. Markers added by drawFreePoints open a stop card filled
 * by setupCardFreePoint, and setupCardBus fills a second card for a vehicle. clicks() wires the
 * bottom bar, menu, notification overlays and floating buttons. The lateinit cards and date
 * formats, plus viewMenu and viewNotifications, must be assigned before clicks() runs or any
 * marker is tapped, because every handler reads them directly.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.FreePoint
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MapActivity : AppCompatActivity(),
    ChildSbtAdapter.ClickListener,
    BusSbtAdapter.ClickListener,
    NotificationsAdapter.ClickListener {

    /**
     * Source of bus and student data for the location and alert-zone buttons; the buses list
     * decides where the location button centres the map.
     */
    var infoSbt: InfoSbt? = null
    /**
     * Menu overlay; clicks() dereferences it with !!, so it must be set before that call.
     */
    private var viewMenu: View? = null
    private var viewNotifications: View? = null
    /**
     * Card shown when a free-point marker is tapped; filled by setupCardFreePoint.
     */
    private lateinit var viewCardStop: View
    /**
     * Card for a vehicle, filled by setupCardBus and closed by its own close icon.
     */
    private lateinit var viewCardCar: View
    /**
     * Parses the raw date string of a FreePoint; simpleHour then re-formats the parsed value for
     * display.
     */
    private lateinit var simpleBD: SimpleDateFormat
    private lateinit var simpleHour: SimpleDateFormat

    /**
     * Adds one marker per point to the map's overlays, so calling this twice draws duplicates; a
     * null list fails at the !! before any marker is added.
     */
    private fun drawFreePoints(logFreePoint: ArrayList<FreePoint>?) {
        for (freePoint in logFreePoint!!) {
            val pointMarker = Marker(findViewById(R.id.mapView))
            pointMarker.position = GeoPoint(freePoint.latitude, freePoint.longitude)
            // Only "up" and "down" get a custom icon; any other status keeps the icon the Marker
            // starts with.
            when (freePoint.status) {
                "up" -> pointMarker.icon = getDrawable(R.drawable.ic_srt_up)
                "down" -> pointMarker.icon = getDrawable(R.drawable.ic_srt_down)
            }
            // The card is filled at tap time rather than when the marker is created, so the
            // reverse-geocoding lookup runs only for points the user opens.
            pointMarker.setOnMarkerClickListener { _, mapView ->
                mapView.controller.setZoom(15.0)
                mapView.controller.animateTo(GeoPoint(pointMarker.position.latitude, pointMarker.position.longitude))

                setupCardFreePoint(
                    freePoint.status,
                    freePoint.date,
                    freePoint.studentName,
                    freePoint.latitude,
                    freePoint.longitude
                )
                showCardStop(viewCardStop)
                // Returning true consumes the tap, so no other overlay handles it.
                true
            }
            findViewById<MapView>(R.id.mapView).overlays.add(pointMarker)
        }
    }

    /**
     * Fills the vehicle card; route goes in the title and bus in the hour label.
     */
    fun setupCardBus(route: String?, bus: String?, speed: Double, battery: Int) {
        val imgStop = viewCardCar.findViewById<ImageView>(R.id.imgStop)!!
        val lblTitle = viewCardCar.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblTitle)!!
        val lblHour = viewCardCar.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblHour)!!
        val lblTravelUntil = viewCardCar.findViewById<TextView>(R.id.lblTravelUntil)!!
        val lblPassengers = viewCardCar.findViewById<TextView>(R.id.lblPassengers)!!
        val imgClose = viewCardCar.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)!!

        imgStop.setImageDrawable(resources.getDrawable(R.drawable.bus_blue))
        imgClose.setOnClickListener { closeCardStop(viewCardCar) }
        lblTitle.text = route
        lblHour.text = bus

        // toInt() truncates instead of rounding, so a speed of 37.9 is shown as 37.
        lblTravelUntil.text = String.format(getString(R.string.speed_mph), speed.toInt())
        lblPassengers.text =
            String.format(getString(R.string.battery), battery)

        // Speed and battery are only shown to admins
        if (userLogged?.permission != UserTypes.ADMIN.type) {
            // INVISIBLE rather than GONE keeps the labels' space, so the card layout does not
            // shift for non-admins.
            lblTravelUntil.visibility = View.INVISIBLE
            lblPassengers.visibility = View.INVISIBLE
        }
    }

    /**
     * Fills the stop card from one FreePoint's fields and attaches its close handler.
     */
    private fun setupCardFreePoint(status: String, date: String, studentName: String, latitude: Double, longitude: Double) {
        val imgStop = viewCardStop.findViewById<ImageView>(R.id.imgStop)!!
        val lblTitle = viewCardStop.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblTitle)!!
        val lblAddress = viewCardStop.findViewById<TextView>(R.id.lblAddress)!!
        val lblHour = viewCardStop.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblHour)!!
        val imgClose = viewCardStop.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)!!

        imgClose.setOnClickListener { closeCardStop(viewCardStop) }
        when (status) {
            "up" -> imgStop.setImageDrawable(getDrawable(R.drawable.ic_srt_up))
            "down" -> imgStop.setImageDrawable(getDrawable(R.drawable.ic_srt_down))
        }
        lblTitle.text = studentName
        // Calls the Geocoder on the calling thread, so the card waits for the lookup before it is
        // filled.
        lblAddress.text = getAddressFromLocation(latitude, longitude)
        // The date must match simpleBD's pattern; a string that does not match makes parse throw.
        lblHour.text = simpleHour.format(simpleBD.parse(date))
    }

    /**
     * Asks the platform Geocoder for at most one address and returns only the part before the
     * first comma.
     */
    private fun getAddressFromLocation(
        latitude: Double,
        longitude: Double,
    ): String {

        val geocoder = Geocoder(this, Locale.getDefault())
        val result = geocoder.getFromLocation(
            latitude,
            longitude,
            1
        )!!.get(0).getAddressLine(0)
        // For an address line "A, B, C" the split gives ["A", " B", " C"], and index 0 returns
        // "A"; a line with no comma is returned whole.
        val fullAddress = result.split(",")
        return fullAddress[0]
    }

    /**
     * Clearing translucency and enabling system-bar drawing are both needed for statusBarColor to
     * take effect.
     */
    private fun setupView() {
        val window: Window = this@MapActivity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = resources.getColor(R.color.Bluelight)
    }

    /**
     * Registers every click handler on this screen; it has to run after the layout and both
     * overlay views exist.
     */
    private fun clicks() {
        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener {
            openMenu()
        }

        // Tapping the notifications container closes the overlay.
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }

        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile).setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            startActivity(intent)
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar).setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            // An empty URL falls back to the in-app about screen
            val aboutUsUrl = ""
            if (aboutUsUrl != "") {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(aboutUsUrl))
                startActivity(intent)
            } else {
                val intent = Intent(this, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://app.example/privacy-policy.html")
            )
            startActivity(intent)
        }

        // Centres at zoom 15 on the first bus when any of its students matches an entry in childs,
        // otherwise on the logged user's first school.
        findViewById<FloatingActionButton>(R.id.fabLocation).setOnClickListener {
            val hasBuses = infoSbt?.buses?.isNotEmpty()!!
            if (hasBuses) {
                // Only buses[0] is checked; every match animates to the same position, so several
                // matches end in the same view.
                for (bus in infoSbt!!.buses[0].students) {
                    for (sbt in childs) {
                        if (bus.idStudent == sbt.idStudent) {
                            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
                            findViewById<MapView>(R.id.mapView).controller.animateTo(
                                GeoPoint(
                                    infoSbt!!.buses[0].latitude,
                                    infoSbt!!.buses[0].longitude
                                )
                            )
                        }
                    }
                }
            } else {
                findViewById<MapView>(R.id.mapView).controller.setZoom(15)
                findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude))
            }
        }

        // Refresh reloads data through fillRecycler instead of redrawing markers here.
        findViewById<FloatingActionButton>(R.id.fabRefresh).setOnClickListener {
            fillRecycler()
        }

        findViewById<FloatingActionButton>(R.id.fabMenu).setOnClickListener {
            openDialogSettings()
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            finish()
        }

        // Users whose permission is "vtc_user" open the VTC booking screen; everyone else opens
        // the standard booking screen.
        findViewById<ImageView>(R.id.fabBooking).setOnClickListener {
            if (userLogged?.permission == "vtc_user") {
                val intent = Intent(this, BookVehicleVtcActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, BookingActivity::class.java)
                startActivity(intent)
            }
        }

        findViewById<FloatingActionButton>(R.id.fabAlertPoint).setOnClickListener {
            val intent = Intent(this, AlertZoneActivity::class.java)
            // Students are passed under the "childs" key as a Serializable; the extra is null when
            // infoSbt is null.
            intent.putExtra("childs", infoSbt?.students as Serializable?)
            startActivity(intent)
        }
    }
}
