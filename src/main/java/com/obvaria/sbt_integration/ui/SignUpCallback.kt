/*
 * Handles the account-creation response for the sign-up dialog. Success shows a toast and
 * dismisses the dialog, status 410 reports an invalid code, and any other status or a network
 * failure reports a connection error. Every path hides the dialog's progress bar.
 */
package com.obvaria.sbt_integration.ui

import android.view.View
import android.widget.ProgressBar

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignUpCallback(private val listener: SignUpDialogClickListener) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if(response.isSuccessful){
            showSuccessToast(listener.activity, listener.activity.getString(R.string.account_created))
            listener.dialog.dismiss()
        }
        else if (response.code() == 410){
            showFailToast(listener.activity,listener.activity.getString(R.string.invalid_code))
        }
        else{
            showFailToast(listener.activity,listener.activity.getString(R.string.connect_error))
        }
        // This runs after all three branches, including after the dismiss on success.
        listener.dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(listener.activity,listener.activity.getString(R.string.connect_error))
        listener.dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
    }
}
