/*
 * Logs in through buildApiClient with a lower-cased SHA-1 hashString of the password and stores
 * the returned token under the "token" preference. It then checks that isAlive answers 200 with
 * permission "user", and that once the preference is overwritten with an empty string, isAlive
 * answers 401.
 */
package com.obvaria.sbt_integration.utils

import android.content.Context
import com.obvaria.sbt_integration.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun sendsTheStoredTokenInTheTokenHeaderAndNoneWhenNoneIsStored() {
        val api = buildApiClient(context)!!
        val login = api.postLogin("parent", hashString("SHA-1", "pass-parent").lowercase(), "not_valid", "android", BuildConfig.idSchool).execute()
        assertEquals(200, login.code())

        putStringPref("token", login.body()!!.token, context)
        val alive = api.postIsAlive().execute()
        assertEquals(200, alive.code())
        assertEquals("user", alive.body()!!.permission)

        putStringPref("token", "", context)
        assertEquals(401, api.postIsAlive().execute().code())
    }
}
