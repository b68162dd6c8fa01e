/*
 * Handles the reply to the password reset sent from the ForgotPasswordClickListener dialog.
 * Success shows a confirmation and dismisses the dialog, statuses 412 to 414 show specific errors,
 * and any other failure status shows nothing.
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

class ForgotPasswordResetCallback internal constructor(private val listener: ForgotPasswordClickListener) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            showSuccessToast(listener.loginActivity, listener.loginActivity.getString(R.string.password_changed))
            listener.dialog.dismiss()
        } else if (response.code() == 412) {
            showFailToast(listener.loginActivity, listener.loginActivity.getString(R.string.username_doesnt_exist))
        } else if (response.code() == 413) {
            showFailToast(listener.loginActivity, listener.loginActivity.getString(R.string.invalid_code))
        } else if (response.code() == 414) {
            showFailToast(listener.loginActivity, listener.loginActivity.getString(R.string.could_not_be_updated))
        }
        // The progress bar is hidden whatever the status, so a failed attempt leaves the dialog
        // open for another try without a lingering spinner.
        listener.dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
    }

    /**
     * This is reached for network or conversion errors rather than HTTP error codes, and it also
     * clears the progress bar.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(listener.loginActivity, listener.loginActivity.getString(R.string.connect_error))
        listener.dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
    }
}
