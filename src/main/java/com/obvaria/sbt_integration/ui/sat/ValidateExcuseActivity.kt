/*
 * Shows one excuse received in the launching Intent and lets the user accept or reject it through
 * the API client. onCreate reads the excuse, then loadData fills the labels and attachments,
 * initView adjusts which actions are offered for the current state, and clicks wires the option
 * toggle and the two network actions. Both actions post the excuse id with a state string; a
 * successful response sets RESULT_OK and closes the screen. Every step reads the shared excuse
 * field, so it must be set before any of them runs.
 */
package com.obvaria.sbt_integration.ui.sat

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.utils.ExcuseState
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_validate_excuse.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ValidateExcuseActivity : AppCompatActivity() {
    var excuse: Excuse?=null
    /**
     * simpleDB parses the stored date and simpleShow formats it for display; in an English locale
     * "2019-03-05" is shown as "05 Mar".
     */
    var simpleDB= SimpleDateFormat("yyyy-MM-dd")
    var simpleShow= SimpleDateFormat("dd MMM")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_excuse)
        // The extras bundle is forced non-null, so launching without extras throws here, before
        // any view is filled.
        excuse=intent.extras!!.getSerializable("EXCUSE") as Excuse?
        loadData()
        initView()
        clicks()
    }
    fun loadData(){
        //LOAD EXCUSE DATA
        lblStudentNameValidateExcuse.text=excuse?.name
        lblStudentSurnameValidateExcuse.text=excuse?.surname1
        // A date that does not match yyyy-MM-dd makes parse throw ParseException and stops
        // loadData.
        lblDateValidateExcuse.text=simpleShow.format(simpleDB.parse(excuse?.date))
        // The capitalized raw type is only a fallback: the when below replaces it with a localized
        // string for the three known values, while any other type, such as "other", stays as
        // "Other".
        lblStateValidateExcuse.text=excuse?.type?.capitalize()

        when(excuse?.type){
            "accepted"->{
                lblStateValidateExcuse.text=getString(R.string.accepted)
            }
            "rejected"->{
                lblStateValidateExcuse.text=getString(R.string.rejected)
            }
            "sent"->{
                lblStateValidateExcuse.text=getString(R.string.sent)
            }
        }
        txtMessageParentValidateExcuse.setText(excuse!!.message)
        // An empty string means there is no attachment, and the view is hidden instead of loaded.
        if(excuse?.image1!=""){
            Picasso.get().load(excuse?.image1).into(imgPicValidateExcuse)
            imgPicValidateExcuse.setOnClickListener {
                // The tapped image URL is handed to ShowImageActivity under the "image" key.
                var siwtch=Intent(this, ShowImageActivity::class.java)
                siwtch.putExtra("image",excuse?.image1)
                startActivity(siwtch)
            }
        }else{
            imgPicValidateExcuse.visibility= View.GONE
        }
        if(excuse!!.image2!=""){
            Picasso.get().load(excuse!!.image2).into(imgPicValidateExcuse2)
            imgPicValidateExcuse2.setOnClickListener {
                var siwtch=Intent(this, ShowImageActivity::class.java)
                siwtch.putExtra("image",excuse?.image2)
                startActivity(siwtch)
            }
        }else{
            imgPicValidateExcuse2.visibility= View.GONE
        }
        if(excuse!!.file1!=""){
            // Files get a generic document icon rather than a preview, and tapping one hands its
            // URL to whichever app can view it through ACTION_VIEW.
            imgFileValidateExcuse.setImageDrawable(resources.getDrawable(R.drawable.doc))
            imgFileValidateExcuse.setOnClickListener {
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse(excuse?.file1))
                startActivity(intent)
            }
        }else{
            imgFileValidateExcuse.visibility= View.GONE
        }
        if(excuse!!.file2!=""){
            imgFileValidateExcuse2.setImageDrawable(resources.getDrawable(R.drawable.doc))
            imgFileValidateExcuse2.setOnClickListener {
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse(excuse?.file2))
                startActivity(intent)
            }
        }else{
            imgFileValidateExcuse2.visibility= View.GONE
        }
    }
    private fun clicks(){
        lblMoreOptionsValidateExcuse.setOnClickListener {
           // The reject button's visibility doubles as the toggle state: when it is hidden, the
           // press reveals it and the reason field and flips the label and arrow, and when it is
           // visible, the press hides both again.
           when(btnRejectValidateExcuse.visibility){
               View.GONE->{
                   btnRejectValidateExcuse.visibility= View.VISIBLE
                   txtReasonRejectValidateExcuse.visibility= View.VISIBLE
                   lblMoreOptionsValidateExcuse.text=getString(R.string.less_options)
                   imgMoreOptionsValidateExcuse.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp)
               }
               View.VISIBLE->{
                   btnRejectValidateExcuse.visibility= View.GONE
                   txtReasonRejectValidateExcuse.visibility= View.GONE
                   lblMoreOptionsValidateExcuse.text=getString(R.string.more_options)
                   imgMoreOptionsValidateExcuse.setImageResource(R.drawable.amdp_arrow_down)
               }
           }
        }
        btnRejectValidateExcuse.setOnClickListener {
            // The client is forced non-null, and whatever is typed in the reason field is sent,
            // including an empty string.
            var api=buildApiClient(this)!!
            api.postValidateExcuse(
                    excuse!!.idExcuse,
                    "rejected",
                    txtReasonRejectValidateExcuse.text.toString()
            ).enqueue(object: Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // An unsuccessful status code shows no message and leaves the screen open, so
                    // the user can press again.
                    if(response.isSuccessful){
                        StyleableToast.Builder(this@ValidateExcuseActivity).text(getString(R.string.excuse_validated))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.green))
                                .show()
                        // The result is set before finish so the launching activity receives
                        // RESULT_OK when this screen closes.
                        setResult(RESULT_OK)
                        finish()
                    }
                }

                // Network failures show the error, and the user can press again.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@ValidateExcuseActivity).text(t.localizedMessage ?: t.toString())
                            .textColor(Color.WHITE)
                            .backgroundColor(Color.RED)
                            .show()
                }
            })
        }
        btnAcceptValidateExcuse.setOnClickListener {
            var api=buildApiClient(this)!!
            // Accepting sends the same call as rejecting but with the "accepted" state and an
            // empty reason.
            api.postValidateExcuse(
                    excuse!!.idExcuse,
                    "accepted",
                    ""
            ).enqueue(object: Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if(response.isSuccessful){
                        StyleableToast.Builder(this@ValidateExcuseActivity).text(getString(R.string.excuse_validated))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.green))
                                .show()
                        setResult(RESULT_OK)

                        finish()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@ValidateExcuseActivity).text(t.localizedMessage ?: t.toString())
                            .textColor(Color.WHITE)
                            .backgroundColor(Color.RED)
                            .show()
                }
            })
        }
        // Closing finishes without setting a result.
        imgCloseValidateExcuse.setOnClickListener { finish() }

    }
    /**
     * For an accepted excuse only rejection is offered, with the reason field shown at once and
     * the toggle hidden; for a rejected one only acceptance remains. Any other type keeps the
     * layout's default visibility, so there the toggle controls the reject controls.
     */
    private fun initView(){
        when(excuse?.type){
            ExcuseState.ACEPTED.state->{
                btnAcceptValidateExcuse.visibility= View.GONE
                btnRejectValidateExcuse.visibility= View.VISIBLE
                txtReasonRejectValidateExcuse.visibility= View.VISIBLE
                lblMoreOptionsValidateExcuse.visibility= View.GONE
                imgMoreOptionsValidateExcuse.visibility= View.GONE
            }
            ExcuseState.REJECTED.state->{
                btnAcceptValidateExcuse.visibility= View.VISIBLE
                btnRejectValidateExcuse.visibility= View.GONE
                txtReasonRejectValidateExcuse.visibility= View.GONE
                lblMoreOptionsValidateExcuse.visibility= View.GONE
                imgMoreOptionsValidateExcuse.visibility= View.GONE
            }
        }
    }
}
