/*
 * Runs a map screen that opens and closes overlay panels (menu, notifications, settings, child
 * list, bus list, bus info, stop and car cards) by adding and removing views on one root
 * ConstraintLayout. While a panel is open, its floating buttons are hidden, and they are restored
 * when it closes. Opening methods share one guard, so the menu, notifications and settings panels
 * never stack, and back presses close panels in a fixed priority order. The repeating runnable is
 * stopped on pause. On destroy, the shared position socket is unsubscribed, told to leave each
 * tracked bus, then disconnected.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.utils.socketPosition
import com.obvaria.sbt_integration.utils.textToVoice
import com.github.nkzawa.emitter.Emitter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import jp.wasabeef.blurry.Blurry
import org.json.JSONObject

/**
 * Panels are plain views kept in fields rather than separate screens, so whether one is open is
 * read from isAttachedToWindow instead of from a flag.
 */
class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener,
    BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {
    //SETUP VARIABLES
    private var prefs: SharedPreferences? = null

    companion object {
        /**
         * Request codes that onActivityResult matches to decide what to reload.
         */
        private const val REQUEST_CODE_POST = 2
        private const val REQUEST_CODE_NOTIFICATION = 3
    }

    //MAP VARIABLES
    private val handler = Handler()

    //DATA VARIABLES
    private var currentBusesId: ArrayList<Int> = arrayListOf()

    //VIEW VARIABLES
    private var viewMenu: View? = null
    /**
     * The panel fields are used with !! in the open methods and onBackPressed, so they must be
     * assigned before either runs.
     */
    private var viewNotifications: View? = null
    private var viewSettings: View? = null
    private var viewChild: View? = null
    private var viewBus: View? = null
    private var viewBusInfo: View? = null
    private lateinit var viewCardStop: View
    lateinit var viewCardCar: View
    /**
     * Visibility applied to fabMenu when the menu, notifications or bus panel closes; it starts as
     * GONE, whereas closeSettings and closeMenuChild set fabMenu VISIBLE directly.
     */
    private var menuShow = View.GONE
    /**
     * Socket event names read in onDestroy; being lateinit, they must be assigned before the
     * activity is destroyed or onDestroy throws.
     */
    private lateinit var EVENT_POSITION: String
    private lateinit var EVENT_LEAVE: String

    //API VARIABLES
    private lateinit var onNewPosition: Emitter.Listener
    /**
     * Removed from the handler in onPause, so it must be initialized before the first pause.
     */
    private lateinit var runnable: Runnable

    /**
     * Unlike the other close methods, this one touches neither the blur nor fabAlertPoint.
     */
    private fun closeMenuBus() {
        // The transition must begin before the visibility changes and removeView, so those changes
        // are captured as the animated end state.
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewBus)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // The build flag picks the menu resource, so the calendar item exists only in calendar
        // builds.
        if (BuildConfig.isCalendar) {
            inflater.inflate(R.menu.menu_bottom, menu)
        }else{
            inflater.inflate(R.menu.menu_bottom_without_calendar, menu)
        }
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
            R.id.app_bar_notification -> {
                openNotifications(); true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openMenu() {
        // Any one of menu, notifications or settings already attached blocks opening another, so
        // at most one of them is shown and each blur gets exactly one delete.
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow && !viewSettings!!.isAttachedToWindow) {
            // Speaks the panel title only when this preference is set, defaulting to silent when
            // it was never stored.
            if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
                textToVoice(this, "Menu")
            }
            // Blurs the whole root layout with radius 25, sampling 2 and a dark tint over 500 ms;
            // closeMenu removes it with Blurry.delete.
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(R.color.BlueDark)
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
            TransitionManager.beginDelayedTransition(
                findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
                Slide(Gravity.START)
            )
            // All four buttons, fabAlertPoint included, are hidden so none sit over the open
            // panel.
            findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewMenu)
        }
    }

    private fun closeMenu() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.START)
        )
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // fabAlertPoint is not restored here; checkParentOnly runs after the three buttons are
        // shown and before the panel is removed.
        checkParentOnly()
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewMenu)
    }

    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow && !viewSettings!!.isAttachedToWindow) {
            if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
                textToVoice(this, "Notifications")
            }
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(R.color.BlueDark)
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
            // The buttons are hidden before the transition begins, so only adding the
            // notifications panel slides in.
            findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
            TransitionManager.beginDelayedTransition(
                findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
                Slide(Gravity.END)
            )
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewNotifications)
        }
    }

    private fun closeNotifications() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // As in opening, the buttons change before the transition begins, so only the panel
        // removal is animated.
        checkParentOnly()
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.END)
        )
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewNotifications)
    }

    private fun openSettings() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow && !viewSettings!!.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(R.color.BlueDark)
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
            TransitionManager.beginDelayedTransition(
                findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
                Slide(Gravity.BOTTOM)
            )
            findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewSettings)
        }
    }

    private fun closeSettings() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutSbt))
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )
        // fabMenu is forced VISIBLE here, ignoring menuShow.
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        // fabAlertPoint returns only in builds where the alert-point flag is set; otherwise it
        // stays GONE.
        if (BuildConfig.isAlertPoint) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewSettings)
    }

    private fun openMenuChild() {
        // The child panel obeys the same guard but adds no blur and no spoken title, so
        // closeMenuChild has nothing to delete.
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow && !viewSettings!!.isAttachedToWindow) {
            TransitionManager.beginDelayedTransition(
                findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
                Slide(Gravity.BOTTOM)
            )
            findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).addView(viewChild)
        }
    }

    private fun closeMenuChild() {
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutSbt),
            Slide(Gravity.BOTTOM)
        )
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabLocation).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fabRefresh).visibility = View.VISIBLE
        if (BuildConfig.isAlertPoint) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.constraintLayoutSbt).removeView(viewChild)
    }

    /**
     * This function is used to know when the back button is clicked
     * and what function is to be call depending on the view that is open
     */

    override fun onBackPressed() {
        // Each press closes only the first attached view in this order: notifications, menu,
        // settings, child, bus, bus info, car card, then stop card. The activity itself closes
        // only when none is attached.
        when {
            viewNotifications!!.isAttachedToWindow -> closeNotifications()
            viewMenu!!.isAttachedToWindow -> closeMenu()
            viewSettings!!.isAttachedToWindow -> closeSettings()
            viewChild!!.isAttachedToWindow -> closeMenuChild()
            viewBus!!.isAttachedToWindow -> closeMenuBus()
            viewBusInfo!!.isAttachedToWindow -> closeMenuBusInfo()
            // Both cards share closeCardStop, which is given the card view to close.
            viewCardCar.isAttachedToWindow -> closeCardStop(viewCardCar)
            viewCardStop.isAttachedToWindow -> closeCardStop(viewCardStop)
            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and RESULT_OK must match; cancelled results and other codes are
        // ignored.
        if (requestCode == REQUEST_CODE_POST && resultCode == Activity.RESULT_OK) {
            setupProfile()
        } else if (requestCode == REQUEST_CODE_NOTIFICATION && resultCode == Activity.RESULT_OK) {
            setupNotifications()
        }
    }

    /**
     * Override onPause method, it stops the runnable
     */
    override fun onPause() {
        super.onPause()
        // Without this, callbacks already posted would keep firing while the activity is paused.
        handler.removeCallbacks(runnable)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The listener is removed before leaving and disconnecting, so no position updates reach
        // this activity during teardown.
        socketPosition?.off(EVENT_POSITION, onNewPosition)

        // Emits one leave event per tracked bus, each with a payload of the form {"idBus": id}.
        // For ids [4, 7] it sends two events, and an empty list sends none.
        for (idBus in currentBusesId) {
            val dataLeaveObject = JSONObject()
            dataLeaveObject.put("idBus", idBus)
            socketPosition?.emit(EVENT_LEAVE, dataLeaveObject)
        }

        // socketPosition is shared, so it is nulled after disconnecting. The ?. calls above do
        // nothing when it is already null.
        socketPosition?.disconnect()
        socketPosition = null
    }
}
