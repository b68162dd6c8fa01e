/*
 * Drives a map screen's two overlay panels for school bus tracking: a settings panel and a panel
 * with one child's details. setupSettings fills the settings panel. It shows or hides entries by
 * build flags and user permission, and sets four notification switches from userLogged. Each
 * toggle then posts the new 1/0 value to the API. setupMenuChild fills the child panel from a
 * ChildSbt and an optional Bus, matching the child to its stop on that bus. The panels, prefs and
 * is_treviso are dereferenced with !!, so they must be assigned before either method runs.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.StopsAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_HOME_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_SCHOOL_RES_ID
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import java.io.Serializable
import java.util.Random

/**
 * Receives click callbacks from the child, bus and notification adapters and fills the settings
 * and child overlay panels.
 */
class MapActivity : AppCompatActivity(),
    ChildSbtAdapter.ClickListener,
    BusSbtAdapter.ClickListener,
    NotificationsAdapter.ClickListener {

    /**
     * Read with !! in setupMenuChild for the contrast key, so it must be assigned before that
     * method runs.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Starts as an empty list, so code reading it gets no children, rather than null, until it is
     * replaced.
     */
    private var childs: List<ChildSbt> = ArrayList()
    /**
     * Root of the child detail panel; setupMenuChild looks up all its views here and dereferences
     * it with !!.
     */
    private var viewChild: View? = null
    /**
     * Root of the settings panel; setupSettings looks up all its views here and dereferences it
     * with !!.
     */
    private var viewSettings: View? = null
    /**
     * Read with !! only in the "school" and "home" branches of setupMenuChild, so it must be set
     * before a child with those states is shown.
     */
    private var is_treviso : Boolean? = null

    private fun setupSettings() {
        val switchOneStop = viewSettings!!.findViewById<SwitchCompat>(R.id.switchOneStop)
        val switchArrives = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives)
        val switchArrives3 = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives3)
        val switchArrives2 = viewSettings!!.findViewById<SwitchCompat>(R.id.switchArrives2)
        val lblNoAttddance = viewSettings!!.findViewById<TextView>(R.id.lblNoAttendancce)
        val lblChangeRoute = viewSettings!!.findViewById<TextView>(R.id.lblChangeRoute)
        val lblAssignments = viewSettings!!.findViewById<TextView>(R.id.lblAssignments)
        // The close icon's id comes from the kingswood R class, not this module's R.
        val imgClose = viewSettings!!.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)
        val imgNoAttendance = viewSettings!!.findViewById<ImageView>(R.id.imgCancellations)
        val imgChangeRoute = viewSettings!!.findViewById<ImageView>(R.id.imgChangeRoute)
        val imgAssignments = viewSettings!!.findViewById<ImageView>(R.id.imgAssignments)

        // GONE removes both the label and its icon from the layout when the build flag is false,
        // instead of leaving a blank gap.
        lblNoAttddance!!.visibility = if (BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
        imgNoAttendance!!.visibility = if (BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
        lblChangeRoute!!.visibility = if (BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
        imgChangeRoute!!.visibility = if (BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
        // Runs after the build-flag lines, so for a student account both entries stay hidden even
        // when the flags are true.
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            lblNoAttddance!!.visibility = View.GONE
            lblChangeRoute!!.visibility = View.GONE
            imgNoAttendance!!.visibility = View.GONE
            imgChangeRoute!!.visibility = View.GONE

        }
        imgClose!!.setOnClickListener {
            closeSettings()
        }

        // The switch states are set before any change listener is attached, so filling them from
        // userLogged does not post anything to the API. For example, destinationNotifications == 1
        // leaves switchArrives checked without a request.
        switchArrives.isChecked = userLogged!!.destinationNotifications == 1
        switchOneStop.isChecked = userLogged!!.oneStopNotifications == 1
        switchArrives3.isChecked = userLogged!!.routeStartNotifications == 1
        switchArrives2.isChecked = userLogged!!.childStateChangeNotification == 1

        // Each toggle sends the new state as an int (checked gives 1, unchecked gives 0) and hands
        // isChecked to the callback, so the response handler knows which value was requested.
        switchOneStop.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            buildApiClient(this)!!
                .postOneStopAwayNotification(
                    if (isChecked) 1 else 0
                ).enqueue(
                    OneStopNotificationCallback(isChecked)
                )
        }
        // Same pattern as above, for the destination-arrival setting.
        switchArrives.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            buildApiClient(this)!!
                .postDestinationNotification(
                    if (isChecked) 1 else 0
                ).enqueue(
                    DestinationNotificationCallback(isChecked)
                )
        }
        // Same pattern as above, for the route-start setting.
        switchArrives3.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            buildApiClient(this)!!
                .postStartNotification(
                    if (isChecked) 1 else 0
                ).enqueue(
                    StartNotificationCallback(isChecked)
                )
        }

        // Same pattern as above, for the child-state-change setting.
        switchArrives2.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            buildApiClient(this)!!
                .postChildStateNotification(
                    if (isChecked) 1 else 0
                ).enqueue(
                    ChildStateNotificationCallback(isChecked)
                )
        }

        lblNoAttddance!!.setOnClickListener {
            // Opens the screen only when children are loaded; otherwise it shows a toast with the
            // loading message. The list goes in the "childs" extra, and the Serializable cast
            // throws at runtime if the list type is not Serializable.
            if (getChilds().isNotEmpty()) {
                val intent = Intent(this, NoSchoolBusAttendanceActivity::class.java)
                intent.putExtra("childs", getChilds() as Serializable)
                startActivity(intent)
            }
            else
                showFailToast(this, getString(R.string.loading_childs))
        }

        // Same guard and "childs" extra as the attendance entry, but this one opens the
        // route-change screen.
        lblChangeRoute!!.setOnClickListener {
            if (getChilds().isNotEmpty()) {
                val intent = Intent(this, ChangeRouteActivity::class.java)
                intent.putExtra("childs", getChilds() as Serializable)
                startActivity(intent)
            }
            else
                showFailToast(this, getString(R.string.loading_childs))
        }

        // Needs no children, so it opens the assignments screen with no guard.
        lblAssignments!!.setOnClickListener {
            val intent = Intent(this, AssignmentsActivity::class.java)
            startActivity(intent)

        }

        // Looks the list up in the activity's own layout, not in viewSettings, so that layout must
        // already be set.
        findViewById<RecyclerView>(R.id.recyChild).setOnClickListener(
            RecyChildClickListener
        )
    }
    /**
     * position picks the card colour. Positions 0 to 4 index the colour arrays directly, and any
     * higher position gets a random index from 0 to 4.
     */
    private fun setupMenuChild(child: ChildSbt, bus: Bus?, position: Int) {
        val imgClose = viewChild!!.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)
        val imgStatus = viewChild!!.findViewById<ImageView>(R.id.imgStatus)
        val lblName = viewChild!!.findViewById<TextView>(R.id.nameTv)
        val lblStatus = viewChild!!.findViewById<TextView>(R.id.statusTv)
        val lblRouteName = viewChild!!.findViewById<TextView>(R.id.destinationNameTv)
        val lblRouteTime = viewChild!!.findViewById<TextView>(R.id.destinationTimeTv)
        val lblTutorName = viewChild!!.findViewById<TextView>(R.id.tutorNameTv)
        val lblBusName = viewChild!!.findViewById<TextView>(R.id.busNameTv)
        val recyStops = viewChild!!.findViewById<RecyclerView>(R.id.recyStops)
        val imgViewStops = viewChild!!.findViewById<ImageView>(R.id.imgShowStops)
        val imgBackStops = viewChild!!.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgBack)

        // When the contrast preference is on, only the route name gets the high-contrast colour.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            lblRouteName.setTextColor(getColor(R.color.sbtContrast))
        }

        imgClose.setOnClickListener {
            closeMenuChild()
        }
        // The panel always opens in its summary state, with the stop list and back icon hidden,
        // whatever state it was left in last time.
        imgBackStops.visibility = View.GONE
        recyStops.visibility = View.GONE
        // A status other than "school", "home" or "transit" leaves both the status label and the
        // icon as they were.
        when (child.status) {
            "school" -> {
                lblStatus.text = getString(R.string.in_school)
                // When is_treviso is true, school and home show a plain white user icon instead of
                // a coloured card; transit always uses the bus colours.
                if( is_treviso!!)
                    imgStatus.setImageDrawable(getDrawable(R.drawable.icon_user_white))
                else{
                    // For example, position 2 shows CARD_COLOR_SCHOOL_RES_ID[2], while position 7
                    // shows one of the first five entries at random.
                    if(position > 4)
                        imgStatus.setImageDrawable(getDrawable(CARD_COLOR_SCHOOL_RES_ID[(0..4).random()]))
                    else
                        imgStatus.setImageDrawable(getDrawable(CARD_COLOR_SCHOOL_RES_ID[position]))
                }

            }
            "home" -> {
                lblStatus.text = getString(R.string.in_home)
                if(is_treviso!!)
                    imgStatus.setImageDrawable(getDrawable(R.drawable.icon_user_white))
                else{
                    if(position > 4)
                        imgStatus.setImageDrawable(getDrawable(CARD_COLOR_HOME_RES_ID[(0..4).random()]))
                    else
                        imgStatus.setImageDrawable(getDrawable(CARD_COLOR_HOME_RES_ID[position]))
                }
            }
            "transit" -> {
                // Uses the bus colour array with the same position rule as the other states.
                lblStatus.text = getString(R.string.in_transit)
                if(position > 4)
                    imgStatus.setImageDrawable(getDrawable(CARD_COLOR_BUS_RES_ID[(0..4).random()]))
                else
                    imgStatus.setImageDrawable(getDrawable(CARD_COLOR_BUS_RES_ID[position]))
            }
        }
        lblName.text = child.name

        val contextt = this
        recyStops.layoutManager = LinearLayoutManager(
            contextt,
            LinearLayoutManager.VERTICAL,
            false
        )
        // stops is null when there is no bus or the bus has no route.
        val stops = if (bus != null && bus.route != null) {
            bus.route.stops
        } else {
            null
        }
        var stop: ChildBus? = null
        if (bus != null) {
            // The loop does not stop at the first match, so if the same idStudent appears more
            // than once, the last match is used.
            for (st in bus.students) {
                if (child.idStudent == st.idStudent) {
                    stop = st
                }
            }
            // Inbound routes show the child's pickup stop (idstopup), and Outbound routes show the
            // drop-off stop (idstopdown). The labels are only set when a stop id matches; any
            // other route type leaves them unchanged.
            for (s in bus.route.stops!!) {
                if (bus.route.type == "Inbound" && s.idStop == stop?.idstopup) {
                    lblRouteName.text = s.name
                    lblRouteTime.text = s.timeExpected
                } else if (bus.route.type == "Outbound" && s.idStop == stop?.idstopdown) {
                    lblRouteName.text = s.name
                    lblRouteTime.text = s.timeExpected
                }
            }
            lblTutorName.text = bus.route.supervisor
            lblBusName.text = bus.name
            imgViewStops.visibility = View.VISIBLE
        } else {
            imgViewStops.visibility = View.GONE
            lblRouteName.text = getString(R.string.route_not_started)
            lblRouteTime.text = getString(R.string.route_not_started)
            lblTutorName.text = getString(R.string.route_not_started)
            lblBusName.text = getString(R.string.route_not_started)
        }

        // The stop list is built only for a child in transit on a bus. It dereferences stops and
        // stop with !!, so it relies on the route having stops and on the child being listed in
        // bus.students.
        if (bus != null && child.status == "transit")
            recyStops.adapter =
                StopsAdapter(
                    stops!!,
                    stop!!,
                    bus.route.type,
                    contextt
                )

        // Shows the stop list when pressed; both listeners get the same list and back icon, so
        // they can switch between the two views.
        imgViewStops.setOnClickListener(
            ViewStopsClickListener(
                recyStops,
                imgBackStops
            )
        )
        // Returns from the stop list to the summary view.
        imgBackStops.setOnClickListener(
            BackClickListener(
                recyStops,
                imgBackStops
            )
        )

    }

    // Random integer between start and endInclusive, both ends included
    fun ClosedRange<Int>.random() =
        Random().nextInt((endInclusive + 1) - start) + start

}
