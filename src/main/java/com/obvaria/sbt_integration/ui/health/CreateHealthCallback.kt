/*
 * Handles the reply to creating a health entry. A successful status reloads the children, closes
 * the confirmation dialog and shows a pink success toast. A network failure shows a pink
 * connection-error toast. An unsuccessful status does nothing, so the dialog stays open.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import android.graphics.Color

import com.obvaria.sbt_integration.R
import com.muddzdev.styleabletoastlibrary.StyleableToast

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CreateHealthCallback(private val activity: HealthActivity, private val dialogConfirm: Dialog) :Callback<ResponseBody>{
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if(response.isSuccessful) {
            activity.getChildren()
            dialogConfirm.dismiss()
            StyleableToast.Builder(activity).text(activity.getString(R.string.health_created)).textColor(Color.WHITE).backgroundColor(activity.resources.getColor(R.color.Pink)).show()
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        StyleableToast.Builder(activity).text(activity.getString(R.string.connect_error)).textColor(Color.WHITE).backgroundColor(activity.resources.getColor(R.color.Pink)).show()
    }
}
