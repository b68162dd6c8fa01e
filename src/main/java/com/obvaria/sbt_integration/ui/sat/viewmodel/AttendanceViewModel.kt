/*
 * Holds attendance screen state and loads the children list and the teacher schedule into LiveData
 * through asynchronous API calls. getTransactions and getSchedule each create a fresh
 * MutableLiveData before starting the request, so the callback writes into the holder that was
 * just returned. Calling getChildren or getScheduleTeacher directly only updates a holder that
 * already exists. Network failures are logged and shown as a toast, while unsuccessful HTTP
 * responses leave the value unset.
 */
package com.obvaria.sbt_integration.ui.sat.viewmodel

import android.content.Context
import android.util.Log
import android.view.Menu

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.fragment.CheckFragment
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast

import java.io.Serializable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceViewModel : ViewModel(), Serializable {

    /**
     * Null until getTransactions runs, and reassigned on every call to it.
     */
    var childs: MutableLiveData<List<Child>>? = null
    var schedule: MutableLiveData<Schedule>? = null
    lateinit var teacherClasses: List<Subject>
    lateinit var excuses: List<Excuse>
    var selectChild: Child? = null
    var fragment: Fragment = CheckFragment()

    var menu: Menu? = null
    lateinit var excuseClicked: Excuse

    /**
     * Each call replaces childs, so observers of an earlier LiveData get no further updates.
     */
    fun getTransactions(context: Context): LiveData<List<Child>> {
        childs = MutableLiveData()
        getChildren(context)
        return childs!!
    }

    fun getSchedule(context: Context): LiveData<Schedule> {
        schedule = MutableLiveData()
        getScheduleTeacher(context)
        return schedule!!
    }

    fun getChildren(context: Context) {
        // Throws if no API client can be built for this context.
        val call = buildApiClient(context) ?: throw NullPointerException()
        call.getChildren().enqueue(object : Callback<List<Child>> {
            override fun onResponse(call: Call<List<Child>>, response: Response<List<Child>>) {
                if (response.isSuccessful) {
                    // If childs is null the response is dropped; a successful response with no
                    // body throws.
                    childs?.value = response.body() ?: throw NullPointerException()
                }
            }

            override fun onFailure(call: Call<List<Child>>, t: Throwable) {
                Log.e("AttendanceViewModel", "Children request failed: " + t.localizedMessage, t)
                showFailToast(context, context.getString(R.string.connect_error))
            }

        })
    }

    /**
     * Works like getChildren but for the schedule endpoint, writing into schedule.
     */
    fun getScheduleTeacher(context: Context) {
        val call = buildApiClient(context) ?: throw NullPointerException()
        call.getSchedule().enqueue(object : Callback<Schedule> {
            override fun onResponse(call: Call<Schedule>, response: Response<Schedule>) {
                if (response.isSuccessful) {
                    schedule?.value = response.body() ?: throw NullPointerException()
                }
            }

            override fun onFailure(call: Call<Schedule>, t: Throwable) {
                Log.e("AttendanceViewModel", "Schedule request failed: " + t.localizedMessage, t)
                showFailToast(context, context.getString(R.string.connect_error))
            }
        })
    }
}
