/*
 * Reports the result of the forgot-username request. A successful status shows a confirmation
 * toast and closes the dialog. Any other status or a network failure shows a connection-error
 * toast and leaves the dialog open for another try, using the activity and dialog held by the
 * listener that enqueued it.
 */
package com.obvaria.sbt_integration.ui

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotUsernameCallback(private val listener: ForgotUsernameClickListener) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // isSuccessful is true for status codes 200 through 299.
        if (response.isSuccessful) {
            showSuccessToast(listener.activity, listener.activity.getString(R.string.username_sent))
            listener.dialog.dismiss()
        } else {
            showFailToast(listener.activity, listener.activity.getString(R.string.connect_error))
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(listener.activity, listener.activity.getString(R.string.connect_error))
    }
}
