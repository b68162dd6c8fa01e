/*
 * Click handler for a confirmation dialog that asks the server to cancel one passenger's journeys.
 * The passenger's id goes to postCancelJourneys, and the result comes back asynchronously through
 * a Retrofit callback. A network failure shows a pink error toast. A successful reply shows a
 * green toast, calls the activity's getInfoSchoolRun and closes the dialog.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Dialog
import android.graphics.Color.WHITE
import android.view.View
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CancelJourneyClickListener(
    private val activity: MainSchoolRunActivity,
    val passenger: Passenger,
    val dialogConfirm: Dialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // If buildApiClient yields null, the safe calls below skip the request, so a click does
        // nothing.
        val api = buildApiClient(activity)
        val call = api?.postCancelJourneys(passenger.idPassenger)
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                StyleableToast.Builder(activity)
                    .text(activity.getString(R.string.connect_error))
                    .textColor(WHITE)
                    .backgroundColor(activity.resources.getColor(R.color.Pink)).show()
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A non-2xx reply shows no toast and leaves the dialog open.
                if (response.isSuccessful) {
                    StyleableToast.Builder(activity)
                        .text(activity.getString(R.string.journeys_cancelled))
                        .textColor(WHITE)
                        .backgroundColor(activity.resources.getColor(R.color.Green)).show()
                    activity.getInfoSchoolRun()
                    dialogConfirm.dismiss()
                }
            }
        })
    }
}
