package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R

/**
 * About screen opened from the side menu: the build's about text (BuildConfig.about, or the
 * default text when the flavour leaves it empty) and the app version.
 */
class AboutUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        findViewById<TextView>(R.id.lblAbout).text =
            if (BuildConfig.about != "") BuildConfig.about else getString(R.string.about_text)
        findViewById<TextView>(R.id.lblVersion).text =
            String.format(getString(R.string.version), BuildConfig.VERSION_NAME)

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
    }
}
