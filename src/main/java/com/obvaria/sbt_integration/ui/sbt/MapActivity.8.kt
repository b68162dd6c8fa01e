/*
 * Shows a map screen whose info cards slide up from the bottom of the constraintLayoutSbt layout,
 * and handles taps passed up from the child and bus lists. The click handlers branch on the logged
 * user's permission type to pick what to do: look up a matching bus in infoSbt, draw its route,
 * move the map, or fill a card. Cards are views held in fields and are opened by adding them to
 * the layout and closed by removing them. Whether a card is attached to the window serves as its
 * open state. Opening a card hides the floating buttons, closing restores them, so each open needs
 * its matching close.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.net.Uri
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StudentSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * Serves as the click listener for three adapters, so list taps arrive in the overrides below.
 */
class MapActivity() : AppCompatActivity(), ChildSbtAdapter.ClickListener,
    BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {

    /**
     * Loaded bus data; the handlers dereference it with !!, so it must be set before any list tap
     * arrives.
     */
    private var infoSbt: InfoSbt? = null
    /**
     * This and the following card views are never null while handlers run; their
     * isAttachedToWindow flags tell which panel is currently shown.
     */
    private var viewBus: View? = null
    private var viewChild: View? = null
    private var viewMenu: View? = null
    private var viewSettings: View? = null
    private var viewBusInfo: View? = null
    private var viewNotifications: View? = null
    /**
     * Visibility given back to fabMenu when a card closes, so the menu button only reappears if it
     * was meant to be shown.
     */
    private var menuShow = View.VISIBLE


    /**
     * Resolves a tapped list row by permission: UNIVERSITY matches buses by route id, CORPORATE by
     * bus id, USER searches each bus's students, and BUS_VIEWER only moves the map.
     */
    override fun onChildClick(v: View, position: Int, child: ChildSbt) {


        if (userLogged?.permission == UserTypes.UNIVERSITY.type) {
            // Overlays are cleared only in this branch, before a new route is drawn.
            findViewById<MapView>(R.id.mapView).overlays.clear()
            // Closing first matters because addView throws IllegalStateException for a view that
            // already has a parent.
            if (viewBusInfo!!.isAttachedToWindow) closeMenuBusInfo()
            var isBus = false
            for (b in infoSbt!!.buses) {
                // Here the row's idStudent holds a route id, e.g. a row with idStudent 7 selects
                // the bus whose route.idroute is 7.
                if (b.route.idroute == child.idStudent) {
                    setupBusInfo(b, null, null)

                    drawRoute(b)
                    checkSomeRoute(b)
                    openMenuBusInfo()
                    isBus = true
                }
            }
            // When no bus matched, the card shows just the row's name, with no direction button or
            // speed.
            if (!isBus) {
                setupBusInfo(null, child, null)
                openMenuBusInfo()
            }
        } else if (userLogged?.permission == UserTypes.CORPORATE.type) {

            if (viewBusInfo!!.isAttachedToWindow) closeMenuBusInfo()

            var isBus = false

            for (b in infoSbt!!.buses) {
                // Corporate rows carry a bus id, so the match is on idBus instead of the route.
                if (b.idBus == child.idStudent) {
                    setupBusInfo(b, null, null)

                    drawRoute(b)
                    checkSomeRoute(b)
                    openMenuBusInfo()
                    isBus = true
                }
            }


            if (!isBus) {
                setupBusInfo(null, child, null)

                openMenuBusInfo()
            }

        } else if (userLogged?.permission == UserTypes.USER.type) {
            // Regular users see the child card rather than the bus info card.
            if (viewChild!!.isAttachedToWindow) closeMenuChild()
            var openMenu = false
            // With no buses loaded, nothing happens and no card opens.
            if (infoSbt!!.buses.isNotEmpty()) {
                for (b in infoSbt!!.buses) {
                    for (ch in b.students) {
                        if (ch.idStudent == child.idStudent) {
                            moveToChild(child, b)
                            setupMenuChild(child, b, position)
                            // Reassigned on every match, so the last matching bus and student
                            // decide whether the card opens.
                            openMenu = childHasStopAssigned(ch)
                        }
                    }
                }




                if (openMenu) {
                    openMenuChild()
                }


            }
        }else if (userLogged?.permission == UserTypes.BUS_VIEWER.type) { //bus viewer

            // No card is opened for this user type; the map is only moved to the matching bus.
            for (b in infoSbt!!.buses) {
                if (b.idBus == child.idStudent) {
                    moveToChild(child, b)
                }
            }


        }

    }

    /**
     * Returns true when any bus carrying this child has a stop on its route equal to the child's
     * pick-up stop on an Inbound route, or drop-off stop on an Outbound route. Example: an Inbound
     * route with stops 3 and 5, child idstopup 5, gives true. Other route type strings never
     * match.
     */
    private fun childHasStopAssigned(childSelected: ChildBus): Boolean {

        var openMenu = false

        infoSbt!!.buses.forEach { bus ->

            bus.students.forEach { student ->
                if (student.idStudent == childSelected.idStudent) {
                    bus.route.stops.forEach { stop ->


                        if (bus.route.type == "Inbound" && stop.idStop == childSelected.idstopup) {
                            openMenu = true
                        } else if (bus.route.type == "Outbound" && stop.idStop == childSelected.idstopdown) {
                            openMenu = true
                        }


                    }
                }

            }


        }

        // False when the child is on no bus or no stop matched.
        return openMenu
    }


    /**
     * ADMIN gets the student list card for the bus; UNIVERSITY gets the map zoomed to 15 and
     * centred on the bus before its route is drawn and the info card opens.
     */
    override fun onBusClick(v: View, position: Int, bus: Bus) {

        if (userLogged!!.permission == UserTypes.ADMIN.type) {
            if (viewBus!!.isAttachedToWindow) closeMenuBus()
            setupMenuBus(bus)
            openMenuBus()
        } else if (userLogged!!.permission == UserTypes.UNIVERSITY.type) {
            findViewById<MapView>(R.id.mapView).controller.setZoom(15)
            findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(bus.latitude, bus.longitude))

            drawRoute(bus)
            checkSomeRoute(bus)
            openMenuBusInfo()
        }


    }

    /**
     * Opens only when no notifications, menu or settings panel is attached; otherwise the call
     * does nothing.
     */
    private fun openMenuBus() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                if (!viewSettings!!.isAttachedToWindow) {

                    // The transition must start before the views change so that hiding the buttons
                    // and adding the card animate as one slide from the bottom.
                    TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))

                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE

                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewBus)

                }
            }

        }
    }


    /**
     * Fills the student list card; it is not attached here, openMenuBus does that.
     */
    private fun setupMenuBus(bus: Bus) {


        val textViewTitle = viewBus!!.findViewById<TextView>(R.id.lblTitle)
        val textViewDescription = viewBus!!.findViewById<TextView>(R.id.lblNumSeats)
        val imgClose = viewBus!!.findViewById<ImageView>(R.id.imgClose)
        val recyclerView = viewBus!!.findViewById<RecyclerView>(R.id.recyStudents)
        textViewTitle.text = bus.name
        // Bus capacity is put into the seats_available format string.
        textViewDescription.text = String.format(getString(R.string.seats_available), bus.capacity)
        imgClose.setOnClickListener { closeMenuBus() }

        val linearLayoutManager = LinearLayoutManager(this@MapActivity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = StudentSbtAdapter(bus.students, this@MapActivity)
    }

    /**
     * Fills the info card with the given bus, child or stop, checked in that order
     */
    internal fun setupBusInfo(bus: Bus?, child: ChildSbt?, stop: Stop?) {

        // All widgets are looked up inside the card view itself, so the same ids in other cards do
        // not clash.
        val textViewTitle = viewBusInfo!!.findViewById<TextView>(R.id.lblTitle)
        val textViewDescription = viewBusInfo!!.findViewById<TextView>(R.id.lblNumSeats)
        val imgClose = viewBusInfo!!.findViewById<ImageView>(R.id.imgClose)
        val imgDirection = viewBusInfo!!.findViewById<ImageView>(R.id.imgGo)
        val lblSpeed = viewBusInfo!!.findViewById<TextView>(R.id.lblSpeed)
        val lblCard = viewBusInfo!!.findViewById<ImageView>(R.id.selectableRoundedImageView2)

        imgClose.setOnClickListener { closeMenuBusInfo() }
        // Resets the icon on every call because the stop branch swaps in a stop icon that would
        // otherwise remain.
        lblCard.setImageDrawable(getDrawable(R.drawable.card_id_blue_bus))

        // Each let block ends in an assignment and returns Unit, which is non-null, so the elvis
        // chain stops at the first non-null argument.
        bus?.let {
            textViewTitle.text = it.route.name
            textViewDescription.text = it.name
            imgDirection.visibility = View.VISIBLE
            imgDirection.setOnClickListener {
                // Builds a directions URL whose destination is "latitude,longitude", e.g. 40.4 and
                // -3.7 give daddr=40.4,-3.7. setPackage limits the intent to the Google Maps app,
                // and startActivity throws ActivityNotFoundException if that app is missing.
                val uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + bus.latitude + "," + bus.longitude)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.google.android.apps.maps")
                startActivity(intent)
            }
            lblSpeed.visibility = View.VISIBLE

            // Bus speed is put into the speed_average format string.
            lblSpeed.text = String.format(getString(R.string.speed_average), bus.speed)

        } ?:
        child?.let {
            // A child has no position here, so direction and speed are hidden.
            textViewTitle.text = it.name
            imgDirection.visibility = View.GONE
            lblSpeed.visibility = View.GONE

        } ?: stop?.let {

            lblCard.setImageDrawable(getDrawable(R.drawable.ic_stop_1))
            textViewTitle.text = it.name
            // Cleared so a previous bus name does not stay under the stop title.
            textViewDescription.text = ""
            lblSpeed.visibility = View.GONE


            imgDirection.visibility = View.VISIBLE
            imgDirection.setOnClickListener { _ ->
                val uri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + stop.latitude + "," + stop.longitude)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.google.android.apps.maps")
                startActivity(intent)
            }

        }


    }

    /**
     * Attaches any given card with no check for other open panels and also hides the alert point
     * button, unlike openMenuBusInfo.
     */
    internal fun showCardStop(viewToShow: View) {


        TransitionManager.beginDelayedTransition(
            findViewById(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )

        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
        findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE

        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewToShow)

    }

    /**
     * Reverses showCardStop by restoring the buttons and detaching the given view.
     */
    private fun closeCardStop(viewToShow: View) {
        TransitionManager.beginDelayedTransition(
            findViewById(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )

        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // The alert point button comes back only when the build flag isAlertPoint enables it.
        if (BuildConfig.isAlertPoint) findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE

        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewToShow)

    }

    /**
     * Uses the same three panel checks as openMenuBus, so it silently does nothing while any of
     * those panels is open.
     */
    internal fun openMenuBusInfo() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                if (!viewSettings!!.isAttachedToWindow) {
                    TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))
                    findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE

                    findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewBusInfo)
                }
            }
        }
    }

    /**
     * Runs with no check on whether the card is attached, and leaves fabAlertPoint unchanged.
     */
    internal fun closeMenuBusInfo() {
        TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutSbt), Slide(Gravity.BOTTOM))

        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE

        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewBusInfo)

    }


}
