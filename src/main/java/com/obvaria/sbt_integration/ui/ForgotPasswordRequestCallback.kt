/*
 * Handles the reply to a forgot-password code request, using the dialog and loginActivity held by
 * the ForgotPasswordClickListener. A successful reply reveals the password, repeat-password,
 * explanation and code inputs and relabels the button to save, which moves the dialog into its
 * reset stage. Statuses 411 to 413 map to specific toasts.
 */
package com.obvaria.sbt_integration.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordRequestCallback internal constructor(private val listener: ForgotPasswordClickListener) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Only a 2xx reply changes the dialog; any other status leaves its fields as they were.
        if (response.isSuccessful) {
            listener.dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).visibility = View.VISIBLE
            listener.dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).visibility = View.VISIBLE
            listener.dialog.findViewById<TextView>(R.id.lblExplainCode).visibility = View.VISIBLE
            listener.dialog.findViewById<EditText>(R.id.txtCode).visibility = View.VISIBLE

            listener.dialog.findViewById<Button>(R.id.btnSaveFirstLogin).text = listener.loginActivity.getString(R.string.save)
        } else if (response.code() == 411) {
            showFailToast(listener.loginActivity, listener.loginActivity.getString(R.string.school_demo_error))
        } else if (response.code() == 412) {
            showFailToast(listener.loginActivity, listener.loginActivity.getString(R.string.username_doesnt_exist))
        } else if (response.code() == 413) {
            showFailToast(listener.loginActivity, listener.loginActivity.getString(R.string.username_valid_email))
        }
        // This runs after every status branch, including unhandled ones, so the spinner is cleared
        // on every reply.
        listener.dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
    }

    /**
     * A transport failure shows the connection error and also clears the progress bar, matching
     * onResponse.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(listener.loginActivity, listener.loginActivity.getString(R.string.connect_error))
        listener.dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
    }
}
