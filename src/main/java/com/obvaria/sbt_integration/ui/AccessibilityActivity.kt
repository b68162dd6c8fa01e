/*
 * Shows the accessibility settings screen, mirroring three boolean flags from the private
 * "SHARED_PREFERENCES" store into switches and writing each toggle back through putBoolPref.
 * onCreate sets the switch states before clicks() attaches the listeners, so filling in the stored
 * values neither rewrites the preferences nor shows the contrast toast. When the screen-title
 * voice flag is already on, the screen's title is spoken on open.
 */
package com.obvaria.sbt_integration.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.putBoolPref
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice

import kotlinx.android.synthetic.main.activity_accessibility.*

class AccessibilityActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accessibility)

        //Get shared preferences values and populate switchs
        val prefs: SharedPreferences = getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
        val spContrast: Boolean = prefs.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)
        val spScreenTittle: Boolean = prefs.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)
        val spToast: Boolean = prefs.getBoolean("ACCESSIBILITY_TOAST_VOICE", false)

        // Each stored flag defaults to false when missing, so a first run shows all switches off.
        swContrast.isChecked = spContrast
        swVoiceScreen.isChecked = spScreenTittle
        swVoiceMessage.isChecked = spToast

        //Voice to screen tittle
        if(spScreenTittle){
            textToVoice(this, getString(R.string.accessibility))
        }
        
        // Must run after the switches are populated; attaching listeners first would fire them for
        // every flag stored as true.
        clicks()
    }

    private fun clicks(){

        imgClose.setOnClickListener {
            finish()
        }

        swContrast.setOnCheckedChangeListener { _, isChecked ->
            putBoolPref("ACCESSIBILITY_CHANGE_CONTRAST", isChecked, this)
            // Shown on every toggle, both on and off, right after the new value is saved.
            showSuccessToast(this, "Please, close the app and open it again")
        }

        swVoiceScreen.setOnCheckedChangeListener { _, isChecked ->
            putBoolPref("ACCESSIBILITY_SCREEN_TITTLE_VOICE", isChecked, this)
        }

        swVoiceMessage.setOnCheckedChangeListener { _, isChecked ->
            putBoolPref("ACCESSIBILITY_TOAST_VOICE", isChecked, this)
        }

        // Hands the address to whatever app handles ACTION_VIEW; the app itself renders nothing.
        lblStatement.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://sample-company.example/accessibility-statement.html"))
            startActivity(browserIntent)
        }

    }
    
}
