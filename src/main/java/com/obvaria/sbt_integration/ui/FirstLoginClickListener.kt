/*
 * Handles the confirm tap of the first-login dialog. It checks that the txtPasswordFirstLogin
 * field is non-empty and passes isEmailValid, then asks the API client to generate a first-time
 * password for that text and BuildConfig.idSchool. The Retrofit call runs asynchronously, and its
 * callback turns the HTTP status into a toast, dismissing the dialog only on success.
 */
package com.obvaria.sbt_integration.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.isEmailValid
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FirstLoginClickListener internal constructor(private val loginActivity: LoginActivity, private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View) {
        // An empty field is rejected before the format check, so a blank field shows the
        // all_fields message rather than invalid_email.
        if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).length() > 0) {
            if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString().isEmailValid()) {
                // buildApiClient is reached through a safe call, so when it returns null no
                // request is enqueued and the tap gives no feedback.
                val generateCall = loginActivity
                        .buildApiClient()
                        ?.postGenerateFirstTimePassword(dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString(), BuildConfig.idSchool)
                generateCall?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // Status 411 is handled the same as a 2xx reply. Any non-successful status
                        // other than 411, 412 or 413 shows nothing and leaves the dialog open.
                        if (response.isSuccessful || response.code() == 411) {
                            showSuccessToast(loginActivity, loginActivity.getString(R.string.password_success))
                            dialog.dismiss()
                        } else if (response.code() == 412) {
                            showFailToast(loginActivity, loginActivity.getString(R.string.error_email_server))
                        } else if (response.code() == 413) {
                            showFailToast(loginActivity, loginActivity.getString(R.string.this_user_logged))
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        showFailToast(loginActivity, loginActivity.getString(R.string.connect_error))
                    }
                })
            } else {
                showFailToast(loginActivity, loginActivity.getString(R.string.invalid_email))
            }
        } else {
            showFailToast(loginActivity, loginActivity.getString(R.string.all_fields))
        }
    }
}
