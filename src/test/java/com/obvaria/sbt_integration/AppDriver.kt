package com.obvaria.sbt_integration

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.utils.userLogged
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

/** Drives the app as a user would, against the backend stand-in that StandInListener started. */
object AppDriver {
    /** The one stand-in StandInListener started; a test class sees it when it runs with AppTestRunner. */
    val server: BackendServer get() = BackendServer.start(System.getProperty("backend.address", "127.0.0.1"))

    /** A mark in the stand-in's socket log: socketSince(mark) gives only the events logged after it. */
    fun socketMark(): Long = synchronized(server.store()) { server.store().socketEvents }

    fun socketSince(mark: Long): List<JsonObject> = synchronized(server.store()) {
        server.store().socketLog.filter { it["seq"].asLong > mark }
    }

    /** Runs the main looper until condition gives a value (network callbacks post to it). */
    fun <T> waitFor(timeoutMs: Long = 20000, condition: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Idles the main looper, letting its clock run, until condition gives a value. */
    fun <T> waitUntil(timeoutMs: Long = 20000, condition: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            condition()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Draws a stroke on a signature pad, as a finger would. */
    fun draw(pad: View) {
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        for (i in 1..10) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10f + i * 8, 10f + i * 5, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 90f, 60f, 0))
    }

    /** Starts the launcher, types the seed account's username and password and taps Log in. */
    fun signIn(username: String, password: String = "pass-$username", remember: Boolean = false): Activity {
        tutorialSeen()
        // Without a remembered session LoginActivity.onResume logs out (utils.logOut), whose reply
        // clears userLogged: wait for it, as a user typing would, or it may land after the sign-in's.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFERENCES", 0)
        val loggingOut = prefs.getString("auto", "") != "auto" || prefs.getString("token", "") == ""
        if (loggingOut) userLogged = Gson().fromJson("{}", Login::class.java)
        val login = StartApp.launch()
        if (loggingOut) waitFor { (userLogged == null).takeIf { it } }
        login.findViewById<EditText>(R.id.txtUsername).setText(username)
        login.findViewById<EditText>(R.id.txtPassword).setText(password)
        if (remember) login.findViewById<View>(R.id.checkBox).performClick()
        login.findViewById<View>(R.id.btnEnter).performClick()
        return login
    }

    /** A user who has been through the tutorial: LoginActivity starts TutorialActivity until this flag is set. */
    fun tutorialSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFERENCES", 0).edit().putBoolean("tutorialComplete", true).commit()
    }

    /** Waits for the activity that `from` starts, and starts it as Android would. */
    fun next(from: Activity, timeoutMs: Long = 20000): Activity = open(waitFor(timeoutMs) { shadowOf(from).nextStartedActivity })

    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Signs in with a seed account and opens the screen that sign-in leads to (Home for most). */
    fun home(username: String): Activity = next(signIn(username))

    /** Taps Home's row for a module id and opens the screen it starts. */
    fun openModule(home: Activity, moduleId: Int): Activity {
        val list = home.findViewById<RecyclerView>(R.id.recyModules)
        val position = com.obvaria.sbt_integration.utils.userLogged!!.modules.indexOfFirst { it.moduleId == moduleId }
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return next(home)
    }

    /** The text of the last toast (StyleableToast shows a TextView). */
    fun lastToast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()
}
