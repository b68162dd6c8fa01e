/*
 * Sends a late-route assignment for the activity's selected child when clicked, reading the chosen
 * days and the pickup and dropoff ids from shared Ref holders that other listeners fill in. Start
 * and end dates come from two text views in one format and are re-formatted for the request. On
 * success it shows a toast, closes the confirmation dialog and reloads the activity's data. A 410
 * reply and a network failure each show a failure toast, and an empty day list stops the request
 * from being sent.
 */
package com.obvaria.sbt_integration.ui.late

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Message
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfirmAssignClickListener(
    private val activity: LateRouteActivity,
    private val days: Ref.ObjectRef<String?>,
    private val route: Route,
    private val idPickup: Ref.IntRef,
    private val idDropoff: Ref.IntRef,
    private val simpleDB: SimpleDateFormat,
    private val sdf: SimpleDateFormat,
    private val spnStartDateChangeRouteSbt: TextView,
    private val spnEndDateChangeRouteSbt: TextView,
    private val dialogConfirm: Dialog
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // days holds the comma list built by the day-selection listeners; an empty string means no
        // weekday is ticked, so no request is made.
        if (days.element!!.isNotEmpty()) {
            val api = activity.buildApiClient()
            // When buildApiClient returns null, call is null and the later enqueue is skipped, so
            // the click does nothing. Each date is parsed with sdf and re-written with simpleDB;
            // if the text does not match sdf, parse throws before any call is built.
            val call = api?.postAssignStudentLate(
                activity.selectedChild,
                route.idRoute,
                idPickup.element,
                idDropoff.element,
                simpleDB.format(sdf.parse(spnStartDateChangeRouteSbt.text.toString())),
                simpleDB.format(sdf.parse(spnEndDateChangeRouteSbt.text.toString())),
                days.element!!
            )
            // The request runs asynchronously, and Retrofit on Android delivers these callbacks on
            // the main thread.
            call?.enqueue(object : Callback<Message?> {
                override fun onResponse(
                    call: Call<Message?>,
                    response: Response<Message?>
                ) {
                    if (response.isSuccessful) {
                        val msgSuccess: String = activity.getString(R.string.assigned_succes)
                        activity.showSuccessToast(msgSuccess)
                        dialogConfirm.dismiss()
                        // Reloading after the dismiss refreshes the activity's data so it reflects
                        // the new assignment.
                        activity.loadData()
                    } else if (response.code() == 410) {
                        // 410: the assignment can no longer be made in time
                        val msgError = activity.getString(R.string.out_of_time)
                        activity.showFailToast(msgError)
                    }
                }

                override fun onFailure(call: Call<Message?>, t: Throwable) {
                    val msgError: String = activity.getString(R.string.connect_error)
                    activity.showFailToast(msgError)
                }
            })
        } else {
            val msgError: String = activity.getString(R.string.select_day_least)
            activity.showFailToast(msgError)
        }
    }
}
