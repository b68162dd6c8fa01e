/*
 * Shows the School Bus Tracker settings as a full-screen dialog over the map. Accessibility
 * preferences and build flags decide which labels are recolored or shown. Four notification
 * switches are seeded from the logged-in user, and each change is sent to the server. The activity
 * also acts as click listener for child, bus and notification adapters. The shared childs list
 * feeds the dialog's route actions, which pass it to the next screen and refuse to open while it
 * is empty.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.textToVoice
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable

class MapActivity: AppCompatActivity(), ChildSbtAdapter.ClickListener,
    BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {
    /**
     * Accessibility preferences, read with !! in the dialog, so this must be assigned before
     * openDialogSettings is called.
     */
    private var prefs : SharedPreferences? = null
    /**
     * Children of the logged-in user. It starts empty, and while it is empty the no-attendance,
     * change-route and late-arrival actions show a loading toast instead of opening their screen.
     */
    var childs: List<ChildSbt> = mutableListOf<ChildSbt>()

    /**
     * Builds a new dialog on each call and keeps no reference to it, so the close icon is the only
     * control here that dismisses it.
     */
    private fun openDialogSettings() {
        val dialog = Dialog(this@MapActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.card_menu)

        // When the voice-title preference is on, the screen title is spoken before any view is
        // looked up.
        if(prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) textToVoice(this, "School Bus Tracker settings" )

        // Every lookup is forced with !!, so card_menu must contain each of these ids or opening
        // the dialog throws a NullPointerException.
        val switchOneStop = dialog.findViewById<SwitchCompat>(R.id.switchOneStop)!!
        val switchArrives = dialog.findViewById<SwitchCompat>(R.id.switchArrives)!!
        val switchArrives3 = dialog.findViewById<SwitchCompat>(R.id.switchArrives3)!!
        val switchArrives2 = dialog.findViewById<SwitchCompat>(R.id.switchArrives2)!!
        val lblNoAttendance = dialog.findViewById<TextView>(R.id.lblNoAttendancce)!!
        val lblChangeRoute = dialog.findViewById<TextView>(R.id.lblChangeRoute)!!
        val lblAssignments = dialog.findViewById<TextView>(R.id.lblAssignments)!!
        val lblArrival = dialog.findViewById<TextView>(R.id.lblArrival)!!
        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)!!
        val imgCancellations = dialog.findViewById<ImageView>(R.id.imgCancellations)!!
        val imgChangeRoute = dialog.findViewById<ImageView>(R.id.imgChangeRoute)!!
        val imgAssignments = dialog.findViewById<ImageView>(R.id.imgAssignments)!!
        val imgArrival = dialog.findViewById<ImageView>(R.id.imgArrival)!!
        val textView9 = dialog.findViewById<TextView>(R.id.textView9)!!
        val selectableRoundedImageView1 = dialog.findViewById<ImageView>(R.id.selectableRoundedImageView1)!!
        // High-contrast mode recolors only these three labels; lblArrival keeps its layout color.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
            lblAssignments.setTextColor(getColor(R.color.sbtContrast))
            lblNoAttendance.setTextColor(getColor(R.color.sbtContrast))
            lblChangeRoute.setTextColor(getColor(R.color.sbtContrast))
        }

            // Each feature label and its icon read the same build flag, so they always appear or
            // vanish as a pair.
            lblNoAttendance.visibility = if(BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
            imgCancellations.visibility = if(BuildConfig.isRouteCancellationAvailable) View.VISIBLE else View.GONE
            lblChangeRoute.visibility = if(BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
            imgChangeRoute.visibility = if(BuildConfig.isChangeRouteAvailable) View.VISIBLE else View.GONE
            lblArrival.visibility = if(BuildConfig.isArrivingLate) View.VISIBLE else View.GONE
            imgArrival.visibility = if(BuildConfig.isArrivingLate) View.VISIBLE else View.GONE
            lblAssignments.visibility = if(BuildConfig.isRouteAssignmentAvailable) View.VISIBLE else View.GONE
            imgAssignments.visibility = if(BuildConfig.isRouteAssignmentAvailable) View.VISIBLE else View.GONE

        // With all four feature flags off, the section header and its image are hidden too, so no
        // empty heading stays above the switches.
        if (!BuildConfig.isRouteAssignmentAvailable && !BuildConfig.isArrivingLate && !BuildConfig.isChangeRouteAvailable && !BuildConfig.isRouteCancellationAvailable){
            textView9.visibility = View.GONE
            selectableRoundedImageView1.visibility = View.GONE
        }

        // This runs after the flag-based visibility above, so a student never sees change route,
        // even in a build where isChangeRouteAvailable is true.
        if (getUserLogged()?.permission == UserTypes.STUDENT.type) {
            lblChangeRoute.visibility = View.GONE
            imgChangeRoute.visibility = View.GONE
        }
        imgClose.setOnClickListener { dialog.dismiss() }
        // Switches are seeded before their listeners are attached, so setting the initial state
        // sends no request. A stored value of 1 means on; any other value, such as 0 or 2, leaves
        // the switch off.
        switchArrives.isChecked = getUserLogged()!!.destinationNotifications == 1
        switchOneStop.isChecked = getUserLogged()!!.oneStopNotifications == 1
        switchArrives3.isChecked = getUserLogged()!!.routeStartNotifications == 1
        switchArrives2.isChecked = getUserLogged()!!.childStateChangeNotification == 1

        // Each toggle sends 1 or 0 to its endpoint and writes the cached user only when a reply
        // arrives. Retrofit calls onResponse for any HTTP status, so an error status still updates
        // the cache, while a network failure leaves the switch moved but the cached value
        // unchanged.
        switchOneStop.setOnCheckedChangeListener { _, active ->
            buildApiClient(this)!!.postOneStopAwayNotification(if(active)1 else 0).enqueue(
                object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        getUserLogged()?.oneStopNotifications = if(active)1 else 0
                    }
                }
            )
        }
        // switchArrives drives the destination-arrival setting.
        switchArrives.setOnCheckedChangeListener { _, active ->
            buildApiClient(this)!!.postDestinationNotification(if(active)1 else 0).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    getUserLogged()?.destinationNotifications = if(active)1 else 0
                }
            })
        }

        // switchArrives3 drives the route-start setting, not an arrival one.
        switchArrives3.setOnCheckedChangeListener { _, active ->
            buildApiClient(this)!!.postStartNotification(if(active)1 else 0).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    getUserLogged()?.routeStartNotifications = if(active)1 else 0
                }
            })
        }

        // switchArrives2 drives the child state change setting.
        switchArrives2.setOnCheckedChangeListener { _, active ->
            buildApiClient(this)!!.postChildStateNotification(if(active)1 else 0).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    getUserLogged()?.childStateChangeNotification = if(active)1 else 0
                }
            })
        }

        // The list travels as a Serializable extra under the key childs, so the runtime list must
        // be Serializable for the cast to succeed, as the ArrayList behind mutableListOf is.
        lblNoAttendance.setOnClickListener {
            if(this.childs.isNotEmpty()){
                val intent = Intent(this@MapActivity, NoSchoolBusAttendanceActivity::class.java)
                intent.putExtra("childs", this.childs as Serializable)
                this@MapActivity.startActivity(intent)
            } else  showFailToast(this, getString(R.string.loading_childs))

        }

        // Same empty-list guard and extra as no-attendance, but opens ChangeRouteActivity.
        lblChangeRoute.setOnClickListener{
            if(this.childs.isNotEmpty()){
                val intent = Intent(this@MapActivity, ChangeRouteActivity::class.java)
                intent.putExtra("childs", this.childs as Serializable)
                this@MapActivity.startActivity(intent)
            } else  showFailToast(this, getString(R.string.loading_childs))
        }

        // Same guard and extra again, opening ArrivingDropActivity for late arrivals.
        lblArrival.setOnClickListener {
            if(this.childs.isNotEmpty()){
                val intent = Intent(this@MapActivity, ArrivingDropActivity::class.java)
                intent.putExtra("childs", this.childs as Serializable)
                this@MapActivity.startActivity(intent)
            } else  showFailToast(this, getString(R.string.loading_childs))
        }

        // Assignments opens without the child list, so it needs no loading check.
        lblAssignments.setOnClickListener{
            val intent = Intent(this@MapActivity, AssignmentsActivity::class.java)
            this@MapActivity.startActivity(intent)
        }

        findViewById<RecyclerView>(R.id.recyChild).setOnClickListener { }
        dialog.show()
        // Size and a transparent background are set after show(), making the dialog window fill
        // the screen while only the card drawn by its layout is visible.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }


}
