/*
 * Receives the server's answer to an edit-note request started by EditHealthConfirmListener,
 * reading the activity and dialog from that listener. A transport failure shows a pink
 * connection-error toast with the dialog left open. A successful response reloads the children,
 * closes the dialog and shows a green toast.
 */
package com.obvaria.sbt_integration.ui.health

import android.graphics.Color
import com.obvaria.sbt_integration.R
import com.muddzdev.styleabletoastlibrary.StyleableToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditHealthCallback(
    private val listener: EditHealthConfirmListener
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        StyleableToast.Builder(listener.activity)
            .text(listener.activity.getString(R.string.connect_error))
            .textColor(Color.WHITE)
            .backgroundColor(listener.activity.resources.getColor(R.color.Pink)).show()
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Unsuccessful HTTP statuses are ignored, leaving the dialog open and showing nothing.
        if (response.isSuccessful) {
            listener.activity.getChildren()
            listener.dialogConfirm.dismiss()
            StyleableToast.Builder(listener.activity)
                .text(listener.activity.getString(R.string.health_created))
                .textColor(Color.WHITE)
                .backgroundColor(listener.activity.resources.getColor(R.color.green)).show()
        }
    }
}
