/*
 * Handles the submit button of the sign-up dialog in two steps. The current visibility of the code
 * field decides which step runs. Each click first requires all four fields to be filled, then a
 * valid email, then matching passwords, and shows only the toast for the first check that fails.
 * When the code field is hidden, it asks the API to send a code for the email. When the code field
 * is shown and filled, it sends the sign-up request. Both requests pass this listener to their
 * callbacks.
 */
package com.obvaria.sbt_integration.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.hashString
import com.obvaria.sbt_integration.utils.isEmailValid
import com.obvaria.sbt_integration.utils.showFailToast

/**
 * The activity supplies the context for toasts, strings and the API client, and the dialog is
 * where every field is looked up.
 */
class SignUpDialogClickListener(
    val activity: LoginActivity,
    val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.isNotEmpty() && dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.isNotEmpty() && dialog.findViewById<EditText>(R.id.txtEmail).text.isNotEmpty() && dialog.findViewById<EditText>(R.id.txtName).text.isNotEmpty()) {
            if (isEmailValid(dialog.findViewById<EditText>(R.id.txtEmail).text.toString())) {
                if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString() == dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.toString()) {
                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.VISIBLE
                    // While the code field is hidden, the first step is requesting a sign-up code
                    if(dialog.findViewById<EditText>(R.id.txtCode).visibility == View.GONE){
                        // If buildApiClient returns null, the safe calls skip the request and
                        // nothing is enqueued.
                        buildApiClient(activity)?.generateCodeSr(dialog.findViewById<EditText>(R.id.txtEmail).text.toString(), BuildConfig.idSchool)?.enqueue(SignUpCodeCallback(this))
                    }else{
                        if(dialog.findViewById<EditText>(R.id.txtCode).text.isNotEmpty()){
                            // The password is sent as the lowercased result of hashString with
                            // SHA-1, together with the email, name, code and BuildConfig.idSchool.
                            buildApiClient(activity)?.signUpSr(dialog.findViewById<EditText>(R.id.txtEmail).text.toString(), hashString("SHA-1", dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString()).toLowerCase(), dialog.findViewById<EditText>(R.id.txtName).text.toString(), dialog.findViewById<EditText>(R.id.txtCode).text.toString(), BuildConfig.idSchool)?.enqueue(SignUpCallback(this))
                        }else{
                            // The progress bar was already made visible above, before this
                            // empty-code branch is reached.
                            showFailToast(activity, activity.getString(R.string.all_fields))
                        }

                    }
                } else {
                    showFailToast(activity, activity.getString(R.string.not_equal_password))
                }
            } else {
                showFailToast(activity, activity.getString(R.string.invalid_email))
            }
        } else {
            showFailToast(activity, activity.getString(R.string.all_fields))
        }
    }
}
