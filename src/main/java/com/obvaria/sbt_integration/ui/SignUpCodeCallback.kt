/*
 * Handles the response to the sign-up code request. Success makes the explanation label and the
 * code field visible so the user can enter the code. Status 410 shows an invalid-email toast, and
 * any other status or a network failure shows a connection-error toast. On every path the dialog's
 * progress bar is hidden.
 */
package com.obvaria.sbt_integration.ui

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignUpCodeCallback(val listener: SignUpDialogClickListener) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if(response.isSuccessful){
            listener.dialog.findViewById<TextView>(R.id.lblExplainCode).visibility = View.VISIBLE
            listener.dialog.findViewById<EditText>(R.id.txtCode).visibility = View.VISIBLE
        }
        else if(response.code() == 410){
            showFailToast(listener.activity,listener.activity.getString(R.string.invalid_email))
        }
        else{
            showFailToast(listener.activity,listener.activity.getString(R.string.connect_error))
        }
        listener.dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(listener.activity,listener.activity.getString(R.string.connect_error))
        // This runs on failure as well, so the progress bar does not stay visible after a network
        // error.
        listener.dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
    }
}
