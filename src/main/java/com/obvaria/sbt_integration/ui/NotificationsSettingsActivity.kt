/*
 * Shows the logged-in user's notification modules as a list of switches and lets the user save
 * them to the server or discard them. onCreate copies each module into notificationsAux before the
 * list is built. The switches then write "1" or "0" straight into the shared
 * userLogged.notificationModules. Closing or pressing back puts the copied list back in place.
 * Saving posts the current values as an indexed form map and closes the screen only when the
 * response is successful.
 */
package com.obvaria.sbt_integration.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.NotificationSetting
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged

import es.renvaria.recycleradapter.RecyclerAdapter

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsSettingsActivity : AppCompatActivity() {

    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    // Copy of the original settings, restored when closing without saving
    private var notificationsAux = ArrayList<NotificationSetting>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notifications_settings)

        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        // The title is spoken only when this preference is true; it is off if the key is missing.
        if(prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
            textToVoice(this@NotificationsSettingsActivity,  this@NotificationsSettingsActivity.getString(R.string.notifications_settings))

        // Each element is copied rather than the list, because the switches change the elements
        // themselves, and a list of the same objects would pick up those changes too.
        userLogged!!.notificationModules.forEach {
            notificationsAux.add(it.copy())
        }

        checkModulesActivated()
        clicks()
    }

    private fun checkModulesActivated(){
        val layoutManager = LinearLayoutManager(this@NotificationsSettingsActivity, LinearLayoutManager.VERTICAL, false)

        findViewById<RecyclerView>(R.id.recyNotificationSetting).layoutManager = layoutManager
        
        // The adapter is given the live userLogged list, so toggling a switch edits the user's
        // settings directly until they are restored or saved.
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(userLogged!!.notificationModules, R.layout.item_notification_setting, ViewHolderImpl::class.java) {

            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {

                when(userLogged!!.notificationModules[position].key){

                    "moduleAttendanceTrackerNotifications" ->{
                        viewHolder.lblNotif.text = this@NotificationsSettingsActivity.getString(R.string.attendance_notifications)
                    }

                    "moduleNewsTrackerNotifications" ->{
                        viewHolder.lblNotif.text = this@NotificationsSettingsActivity.getString(R.string.news_notifications)
                    }

                    "moduleBusTrackerNotifications" ->{
                        viewHolder.lblNotif.text = this@NotificationsSettingsActivity.getString(R.string.bus_notifications)
                    }

                    "moduleSchoolRunNotifications" ->{
                        viewHolder.lblNotif.text = this@NotificationsSettingsActivity.getString(R.string.schoolrun_notifications)
                    }

                    "moduleFeedbackChannelNotifications" ->{
                        viewHolder.lblNotif.text =this@NotificationsSettingsActivity.getString(R.string.feedback_notifications)

                    }

                    "modulePerformanceTrackerNotifications" ->{
                        viewHolder.lblNotif.text = this@NotificationsSettingsActivity.getString(R.string.performance_notifications)
                    }

                    "moduleNotesTrackerNotifications" ->{
                        viewHolder.lblNotif.text = this@NotificationsSettingsActivity.getString(R.string.notes_notifications)
                    }
                }
                // The listener is removed before setting isChecked; otherwise, on a recycled
                // holder, the new state would fire the previous row's listener and overwrite that
                // row's value.
                viewHolder.switchButton.setOnCheckedChangeListener(null)
                // The stored string is parsed as an Int: "1" turns the switch on and any other
                // number turns it off; a non-numeric value throws.
                viewHolder.switchButton.isChecked = userLogged!!.notificationModules[position].value.toInt() == 1

                // The listener captures the position from bind time and stores the state in the
                // form the save request sends.
                viewHolder.switchButton.setOnCheckedChangeListener { _, isChecked ->
                    userLogged!!.notificationModules[position].value = if (isChecked) "1" else "0"
                }
            }
        }


        findViewById<RecyclerView>(R.id.recyNotificationSetting).adapter = mAdapter
    }


    /**
     * Reassigning the list to the snapshot drops every toggle made on this screen.
     */
    override fun onBackPressed() {
        userLogged!!.notificationModules = notificationsAux
        super.onBackPressed()
    }

    private fun clicks(){
        findViewById<ImageView>(R.id.imgCloseEditProfile).setOnClickListener {
            userLogged!!.notificationModules = notificationsAux
            finish()
        }

        findViewById<Button>(R.id.btnSaveChangesNotifSettings).setOnClickListener {
            // The map is flattened by list index: with two modules it holds modules[0][key],
            // modules[0][value], modules[1][key] and modules[1][value].
            val moduleNotif = mutableMapOf<String, String>()

            userLogged!!.notificationModules.forEachIndexed { index, notificationSetting ->
                moduleNotif["modules[${index}][key]"] = notificationSetting.key
                moduleNotif["modules[${index}][value]"] = notificationSetting.value
            }

            val api = buildApiClient(this@NotificationsSettingsActivity)!!
            // The request runs asynchronously. An unsuccessful response returns early and
            // onFailure is empty, so in both cases the screen stays open and userLogged keeps the
            // edited values.
            api.postUpdateNotificationsSettings(moduleNotif).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (!response.isSuccessful)
                        return

                    finish()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })
        }
    }

    /**
     * Looks up the label and switch once per holder; the !! throws if the item layout lacks either
     * id.
     */
    class ViewHolderImpl(val view: View): RecyclerView.ViewHolder(view){
        val lblNotif = view.findViewById<TextView>(R.id.lblNotif)!!
        val switchButton = view.findViewById<Switch>(R.id.switchBus)!!
    }
}
