package com.obvaria.sbt_integration.ui

import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun aParentSignsInAndReachesHome() {
        val home = AppDriver.home("parent")
        assertTrue(home is HomeActivity)
        assertEquals("user", userLogged!!.permission)
    }

    @Test
    fun aWrongPasswordShowsLoginNotCorrect() {
        val login = AppDriver.signIn("parent", "wrong")
        assertEquals(login.getString(R.string.login_not_correct), AppDriver.waitFor { AppDriver.lastToast() })
    }
}
