/*
 * Runs the username/password login from LoginActivity. After checking that both fields are filled,
 * it stores the auto-login choice and shows the progress bar. It then posts the username, the
 * lowercased SHA-1 hash string of the password, the stored device token, the platform name and
 * BuildConfig.idSchool. The asynchronous reply either records the logged-in user and token and
 * routes by permission, or shows an error.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.hashString
import com.obvaria.sbt_integration.utils.putStringPref
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginClickListener internal constructor(private val loginActivity: LoginActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        if (loginActivity.findViewById<EditText>(R.id.txtUsername).length() == 0 || loginActivity.findViewById<EditText>(R.id.txtPassword).length() == 0) {
            showFailToast(loginActivity, loginActivity.getString(R.string.all_fields))
            return
        }

        // The auto preference holds "auto" when the checkbox is ticked and an empty string
        // otherwise. It is written before the request, so it is saved even if login then fails.
        if (loginActivity.findViewById<CheckBox>(R.id.checkBox).isChecked)
            putStringPref("auto", "auto", loginActivity)
        else
            putStringPref("auto", "", loginActivity)

        loginActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // Each !! throws if the API client, the hash, prefs or the stored token is null. A missing
        // token_device falls back to "not_valid" rather than failing.
        loginActivity.buildApiClient()!!
                .postLogin(loginActivity.findViewById<EditText>(R.id.txtUsername).text.toString(), hashString("SHA-1", loginActivity.findViewById<EditText>(R.id.txtPassword).text.toString())!!.toLowerCase(), loginActivity.prefs!!.getString("token_device", "not_valid")!!, "android", BuildConfig.idSchool)
                .enqueue(object : Callback<Login> {
                    override fun onResponse(call: Call<Login>, response: Response<Login>) {
                        if (response != null && response.isSuccessful) {
                            userLogged = response.body()
                            // The body is dereferenced again with !!, so a 2xx reply with an empty
                            // body throws here after userLogged has already been set to null.
                            putStringPref("token", response.body()!!.token, loginActivity)
                            if (userLogged?.permission == "vtc_user") {
                                loginActivity.validatePermissions()
                            } else {
                                val intentWeb = Intent(loginActivity, HomeActivity::class.java)
                                // FLAG_ACTIVITY_CLEAR_TASK together with FLAG_ACTIVITY_NEW_TASK
                                // clears the existing task, so Back from HomeActivity does not
                                // return to the login screen.
                                intentWeb.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                loginActivity.startActivity(intentWeb)
                            }
                        } else if (response != null && !response.isSuccessful && response.code() == 401) {
                            showFailToast(loginActivity, loginActivity.getString(R.string.login_not_correct))
                        }
                        // Statuses other than 2xx and 401 show no message; on those, the progress
                        // bar is only hidden.
                        loginActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }

                    override fun onFailure(call: Call<Login>, t: Throwable) {
                        loginActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        showFailToast(loginActivity, loginActivity.getString(R.string.connect_error))
                    }
                })
    }
}
