/*
 * Checks that starting the app as its launcher does lands on LoginActivity, with the username
 * field, the password field and the enter button all shown.
 */
package com.obvaria.sbt_integration.ui

import android.widget.Button
import android.widget.EditText
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.StartApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun theManifestsLauncherShowsTheLoginForm() {
        val activity = StartApp.launch()
        assertTrue(activity is LoginActivity)
        // isShown is true only when the view and each of its ancestors are visible, so these
        // checks also cover the layouts that hold the fields.
        assertTrue(activity.findViewById<EditText>(R.id.txtUsername).isShown)
        assertTrue(activity.findViewById<EditText>(R.id.txtPassword).isShown)
        assertTrue(activity.findViewById<Button>(R.id.btnEnter).isShown)
    }
}
