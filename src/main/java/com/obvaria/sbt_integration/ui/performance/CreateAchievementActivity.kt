/*
 * Screen for creating an achievement from a title, a details text and an image picked from the
 * list passed in the launching intent. Tapping the photo opens a dialog with a three-column grid
 * of those images and blurs the clPerformance background. Picking an image records its id, shows
 * it with Picasso, closes the dialog and removes the blur. Save checks the image, then the title,
 * then the details, and toasts the first one missing. It then posts the achievement and finishes
 * with RESULT_OK on a successful response.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementImageAdapter
import com.obvaria.sbt_integration.ui.performance.model.Image
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_create_achievement.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateAchievementActivity : AppCompatActivity(),
    AchievementImageAdapter.ClickListener {

    /**
     * Replaced in onCreate by the "images" extra, which the caller must supply as an ArrayList of
     * Image.
     */
    var images: ArrayList<Image> = ArrayList()
    /**
     * Id sent with the save request; it only means something once selectedImage is true.
     */
    var idImage = 0
    /**
     * Set by onAchievementClick and required before save proceeds; nothing clears it afterwards.
     */
    var selectedImage = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_achievement)
        images = intent.getSerializableExtra("images") as ArrayList<Image>
        clicks()
    }


    private fun clicks() {
        imgClose.setOnClickListener {
            finish()
        }

        imgPhoto.setOnClickListener {
            // A new Dialog is built on every tap and kept in the shared field so that
            // onAchievementClick can dismiss it.
            dialogConfirm = Dialog(this)
            dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogConfirm.setContentView(R.layout.dialog_achievement_logos)
            val recy = dialogConfirm.findViewById<RecyclerView>(R.id.recyAch)
            val imgClose = dialogConfirm.findViewById<ImageView>(R.id.imgClose)
            val lblAssign = dialogConfirm.findViewById<TextView>(R.id.lblAssign)
            // The dialog layout also has an assign label, which this screen hides.
            lblAssign.visibility = View.GONE

            val layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
            recy.layoutManager = layoutManager

            val adapter = AchievementImageAdapter(images, this)
            // The activity itself receives the picks through onAchievementClick.
            adapter.setClickListener(this)
            recy.adapter = adapter


            imgClose.setOnClickListener {
                dialogConfirm.dismiss()
                val bg = this@CreateAchievementActivity.findViewById<ConstraintLayout>(R.id.clPerformance)
                // Closing the dialog must also remove the blur added by openDialog, or the screen
                // stays blurred.
                Blurry.delete(bg)
            }

            dialogConfirm.show()
            // The dialog uses full width and content height, and its transparent background lets
            // only the layout's own drawing show.
            dialogConfirm.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Cancelling, for example with back, skips imgClose, so the blur is removed here as
            // well.
            dialogConfirm.setOnCancelListener {
                val bg = this@CreateAchievementActivity.findViewById<ConstraintLayout>(R.id.clPerformance)
                Blurry.delete(bg)
            }

            // The blur is applied after show(), onto the activity layout beneath the dialog.
            openDialog()
        }

        btnSave.setOnClickListener {
            // The checks run in order: image, then title, then details. Only the first one that
            // fails is toasted.
            if(selectedImage){
                if(txtTitle.text.isNotEmpty()){
                    if(txtDetails.text.isNotEmpty()){
                        // Sends the title text, the details text and idImage. A non-successful
                        // response or a failure leaves the screen open with no message.
                        buildApiClient(this)!!.postCreateAchievement(
                            txtTitle.text.toString(),
                            txtDetails.text.toString(),
                            idImage
                        ).enqueue(object : Callback<ResponseBody>{
                            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                if(response.isSuccessful){
                                    // Lets a caller that started this screen for a result see that
                                    // the creation succeeded.
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                            }
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) { }
                        })

                    } else {
                        StyleableToast.Builder(this)
                            .text(this.getString(R.string.details_not_empty))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    }
                } else {
                    StyleableToast.Builder(this)
                        .text(this.getString(R.string.title_empty))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            } else {
                StyleableToast.Builder(this)
                    .text(this.getString(R.string.must_select_image))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }

    }

    /**
     * Assigned on each imgPhoto tap; reading it before the first tap throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialogConfirm: Dialog

    internal fun openDialog() {

        // The blur uses radius 25, sampling 2 (the view is downscaled before blurring), a black
        // tint and a 100 ms fade-in.
        val composer = Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.black))
            .animate(100)
        val bg = this@CreateAchievementActivity.findViewById<ConstraintLayout>(R.id.clPerformance)
        composer.onto(bg)
    }

    override fun onAchievementClick(v: View, position: Int, achievement: Image) {
        selectedImage = true
        // Shows the chosen image in place of the placeholder and hides the add icon.
        Picasso.get().load(achievement.image).into(imgPhoto)
        imgAdd.visibility = View.GONE
        // The id is kept for the later save request, and then the dialog closes and its blur is
        // removed, as with imgClose.
        idImage = achievement.idImage
        dialogConfirm.dismiss()
        val bg = this@CreateAchievementActivity.findViewById<ConstraintLayout>(R.id.clPerformance)
        Blurry.delete(bg)
    }
}
