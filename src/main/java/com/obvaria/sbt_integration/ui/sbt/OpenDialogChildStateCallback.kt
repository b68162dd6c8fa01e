package com.obvaria.sbt_integration.ui.sbt

import com.obvaria.sbt_integration.utils.userLogged

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback

/**
 * Mirrors the new setting into userLogged as 1 or 0 once the server accepts it. A network failure
 * leaves the cached value unchanged.
 */
class OpenDialogChildStateCallback(private val isChecked: Boolean) : Callback<ResponseBody> {

    override fun onResponse(
        call: Call<ResponseBody>,
        response: retrofit2.Response<ResponseBody>
    ) {
        if (response.isSuccessful) userLogged!!.childStateChangeNotification = if (isChecked) 1 else 0
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}

}
