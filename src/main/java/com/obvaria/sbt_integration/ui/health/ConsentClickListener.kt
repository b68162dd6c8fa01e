/*
 * On click, builds the API client and posts a health consent for the student at childSelected in
 * childHealth, handing the reply to ConsentCallback. No request is sent when buildApiClient
 * returns null.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import android.view.View

import com.obvaria.sbt_integration.utils.Api
import com.obvaria.sbt_integration.utils.buildApiClient

import okhttp3.ResponseBody

import retrofit2.Call

internal class ConsentClickListener(val activity: HealthActivity, val dialogConfirm :Dialog):View.OnClickListener {
    override fun onClick(view: View) {
        val api : Api? = activity.buildApiClient()
        val call : Call<ResponseBody>? = api?.postGiveChildHealthConsent(activity.childHealth[activity.childSelected].idStudent)
        call?.enqueue(ConsentCallback(this))
    }
}
