/*
 * Drives the forgot-password dialog's button in two phases, chosen by whether the code field is
 * visible. While the field is hidden, it asks the server to generate a reset code for the entered
 * email. Once the field is shown, it checks that the code, new password and repeat are filled and
 * equal. It then sends the code with the lowercased SHA-1 hash of the new password. Each request
 * is enqueued with a callback that is handed this listener, and any failed check shows a toast
 * without sending anything.
 */
package com.obvaria.sbt_integration.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.hashString
import com.obvaria.sbt_integration.utils.showFailToast

class ForgotPasswordClickListener(val loginActivity: LoginActivity, val dialog: Dialog) : View.OnClickListener{
    override fun onClick(view: View?) {
        if(dialog.findViewById<EditText>(R.id.txtEmail).text.isNotEmpty()){
            // While the code field is hidden, no reset code has been requested yet
            if(dialog.findViewById<EditText>(R.id.txtCode).visibility == View.GONE) {
                // buildApiClient can yield null, and the safe calls then send nothing and show no
                // message.
                val call = buildApiClient(loginActivity)?.generateCodeForgotPassword(
                    dialog.findViewById<EditText>(R.id.txtEmail).text.toString(),
                    BuildConfig.idSchool
                )
                call?.enqueue(ForgotPasswordRequestCallback(this))
            }
            else{
                if(dialog.findViewById<EditText>(R.id.txtCode).text.isNotEmpty() && dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.isNotEmpty() &&
                    dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.isNotEmpty()){
                    // The strings must match exactly, so a difference in case or trailing spaces
                    // counts as unequal.
                    if(dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString() == dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.toString()){
                        // Only the hashed, lowercased password goes into the request; the plain
                        // text from the field is not sent.
                        val call = buildApiClient(loginActivity)?.checkCodeForgotPassword(dialog.findViewById<EditText>(R.id.txtEmail).text.toString(),
                            BuildConfig.idSchool, dialog.findViewById<EditText>(R.id.txtCode).text.toString(),
                            hashString("SHA-1", dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString()).lowercase())
                        call?.enqueue(ForgotPasswordResetCallback(this))
                    }
                    else{
                        showFailToast(loginActivity, loginActivity.getString(R.string.not_equal_password))
                    }
                }
                else{
                    // The same message as an empty email, so the user is not told which field is
                    // missing.
                    showFailToast(loginActivity, loginActivity.getString(R.string.all_fields))
                }
            }
        }
        else{
            showFailToast(loginActivity, loginActivity.getString(R.string.all_fields))

        }
    }

}
