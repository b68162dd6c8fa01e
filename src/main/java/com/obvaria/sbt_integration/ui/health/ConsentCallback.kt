package com.obvaria.sbt_integration.ui.health

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This runs on any response, error codes included, so the children reload and the dialog closes
 * either way. A failed request leaves the dialog open and says so.
 */
internal class ConsentCallback (private val listener: ConsentClickListener):Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        listener.activity.getChildren()
        listener.dialogConfirm.dismiss()

    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(listener.activity, listener.activity.getString(R.string.connect_error))
    }
}
