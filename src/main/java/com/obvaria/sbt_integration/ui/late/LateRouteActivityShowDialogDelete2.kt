/*
 * Sends the request that removes the activity's selected child from a late route when the confirm
 * view is clicked, then reacts to the asynchronous result. Success shows a toast, closes the
 * dialog and reloads the activity's data, while a 410 reply or a connection failure only shows an
 * error toast.
 */
package com.obvaria.sbt_integration.ui.late

import android.app.Dialog
import android.view.View
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Message
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LateRouteActivityShowDialogDelete2(
    private val activity: LateRouteActivity,
    private val idRoute: Int,
    private val dialogConfirm: Dialog
) : View.OnClickListener {

    override fun onClick(view: View) {

        // If buildApiClient returns null, the safe calls skip the request and the click does
        // nothing.
        activity.buildApiClient()?.postUnassignStudentLate(idRoute, activity.selectedChild)?.enqueue(object :
            Callback<Message> {
            override fun onResponse(call: Call<Message>, response: Response<Message>) {
                if (response.isSuccessful) {
                    showSuccessToast(activity, activity.getString(R.string.unassign_success))
                    dialogConfirm.dismiss()
                    activity.loadData()
                } else if (response.code() == 410) {
                    showFailToast(
                        activity,
                        activity.getString(R.string.out_of_time)
                    )
                }
            }

            override fun onFailure(call: Call<Message>, t: Throwable) {
                showFailToast(
                    activity,
                    activity.getString(R.string.connect_error)
                )
            }
        })
    }
}
