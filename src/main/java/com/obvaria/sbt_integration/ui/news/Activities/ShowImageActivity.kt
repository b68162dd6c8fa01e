/*
 * Displays a single image that Picasso loads from the "image" string extra of the launching
 * Intent, rotated 90 degrees when the "rotate" extra is 1. Before loading, onCreate styles the
 * window by screen shape through setAcionBar. The screen closes either through the close icon,
 * which finishes it, or through the menu close item, which goes back.
 */
package com.obvaria.sbt_integration.ui.news.Activities

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obvaria.sbt_integration.R
import com.squareup.picasso.Picasso

class ShowImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_image)
        setAcionBar()

        val intent = intent
        val bundle = intent.extras
        val imageData: String? = bundle?.getString("image")
        // getInt gives 0 when the key is absent, and with no extras at all rotate is null, so only
        // an explicit 1 rotates; GalleryAdapter sets no "rotate" extra.
        val rotate: Int? = bundle?.getInt("rotate")
        val image = findViewById<ImageView>(R.id.detail_galery_image)

        if (rotate == 1) {
            Picasso.get().load(imageData).rotate(90f).into(image)
        }else{
            Picasso.get().load(imageData).into(image)
        }

        val imageClose = findViewById<ImageView>(R.id.imgClose)

        imageClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.news_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.close_menu_button){
            // After going back, the item still goes on to the default handling, and that result is
            // returned.
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setAcionBar() {

        val display = Point()
        windowManager.defaultDisplay.getSize(display)

        // Compares the current display width with its height. A 1080 by 1920 display counts as
        // portrait and gets a coloured status bar. A 1920 by 1080 or square display takes the
        // full-screen branch, which also hides the navigation bar.
        if(display.x < display.y){

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.screenBackground)

            Log.d(javaClass.canonicalName, "ORIENTATION PORTRAIT")
        }else{

            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.systemUiVisibility = uiOptions;
            Log.d(javaClass.canonicalName, "ORIENTATION Landscape")
        }

    }

}
