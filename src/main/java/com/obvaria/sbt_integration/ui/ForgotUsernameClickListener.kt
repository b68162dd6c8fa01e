/*
 * Handles the forgot-username dialog's button. It checks that the email field is filled and passes
 * isEmailValid, then enqueues the forgotUsername request with a ForgotUsernameCallback holding
 * this listener. If either check fails, it shows a toast and sends nothing.
 */
package com.obvaria.sbt_integration.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.isEmailValid
import com.obvaria.sbt_integration.utils.showFailToast

class ForgotUsernameClickListener(val activity: LoginActivity, val dialog: Dialog): View.OnClickListener {

    override fun onClick(view: View?) {
        // Emptiness is checked first, so an empty field reports missing fields rather than an
        // invalid email.
        if(dialog.findViewById<EditText>(R.id.txtEmail).text.isNotEmpty()) {
            if(isEmailValid(dialog.findViewById<EditText>(R.id.txtEmail).text.toString())) {
                // If buildApiClient yields null, no request is sent and no message appears.
                val call = buildApiClient(activity)?.forgotUsername(dialog.findViewById<EditText>(R.id.txtEmail).text.toString())
                call?.enqueue(ForgotUsernameCallback(this))
            }
            else{
                showFailToast(activity, activity.getString(R.string.invalid_email))
            }
        }
        else{
            showFailToast(activity, activity.getString(R.string.all_fields))
        }
    }
}
