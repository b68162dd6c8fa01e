/*
 * Shows one note passed in the launching intent and adapts the screen to the logged-in user's
 * permission. Users and corporate passengers can answer the note's options, optionally with a
 * drawn signature, and send them. Teachers and corporate accounts instead get a delete button that
 * hides the note. onCreate fills the views in loadNoteData and then wires the handlers in clicks.
 * Answer state is kept in the shared noteToSend, which is reset here for unread notes and read
 * back when sending. The signature dialog blurs clNotes, and its close, send and cancel paths each
 * remove that blur.
 */
package com.obvaria.sbt_integration.ui.notes

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.notes.adapter.OptionsNoteAdapter
import com.obvaria.sbt_integration.ui.notes.model.NoteAnswer
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.NoteType
import com.obvaria.sbt_integration.utils.UserTypes
import com.github.gcacace.signaturepad.views.SignaturePad
import com.muddzdev.styleabletoastlibrary.StyleableToast
import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_details_note.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat

class DetailsNoteActivity : AppCompatActivity() {
    /**
     * Must match the key the launching screen used to store the note; otherwise
     * getSerializableExtra returns null and the cast to NoteModel throws.
     */
    private val EXTRA_NOTE = "EXTRA_NOTE"

    private lateinit var note : NoteModel
    /**
     * Only assigned by the signature dialog's send button, so reading it before a signature is
     * captured throws; the send path reads it only when imgSign is visible or needsSign is 1.
     */
    private lateinit var signBitmap : Bitmap
    /**
     * Stays null for notes that need no signature, and is passed as-is as the optional sign part
     * of the answer request.
     */
    var fileToUpload1 : MultipartBody.Part? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_note)

        // Must run before clicks, because the handlers read the note that loadNoteData assigns.
        loadNoteData()
        clicks()
    }

    private fun loadNoteData(){
        note = intent.getSerializableExtra(EXTRA_NOTE) as NoteModel

        // The user and corporate passenger branches do the same thing. For an unread note they
        // reset noteToSend.answers to one false per option, so a 3-option note starts as [false,
        // false, false]. noteToSend must be non-null here or the !! throws.
        if(userLogged?.permission == UserTypes.USER.type){
            if(note.needsSign == 1){
                lblSign.visibility = View.VISIBLE
            }
            if(!noteToSend!!.read!!){
                val answers = arrayListOf<Boolean>()
                for (x in note.options.indices){
                    answers.add(false)
                }
                noteToSend!!.answers = NoteAnswer(reason = "", options = answers)
            }
        }else if(userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type){
            if(note.needsSign == 1){
                lblSign.visibility = View.VISIBLE
            }
            if(!noteToSend!!.read!!){
                val answers = arrayListOf<Boolean>()
                for (x in note.options.indices){
                    answers.add(false)
                }
                noteToSend!!.answers = NoteAnswer(reason = "", options = answers)
            }
        }else if(userLogged?.permission == UserTypes.TEACHER.type){
            // Staff roles get no answer form: the send button is relabelled as delete, which its
            // click handler turns into a hide request.
            btnSendNoteResponse.text = getString(R.string.delete)
            btnDiscardNoteResponse.visibility = View.GONE
        }else if(userLogged?.permission == UserTypes.CORPORATE.type){
            btnSendNoteResponse.text = getString(R.string.delete)
            btnDiscardNoteResponse.visibility = View.GONE
        }

        // The note type decides whether the reason field and the option list appear. The reason
        // variants prefill the field with a previously sent reason.
        when (note.type) {
            NoteType.MULTIPLE.type -> {
                txtNoteDetailsReason.visibility = View.GONE
                setupOptionList()
            }
            NoteType.SINGLE.type -> {
                txtNoteDetailsReason.visibility = View.GONE
                setupOptionList()
            }
            NoteType.MULTIPLE_REASON.type -> {
                setupOptionList()
                if(note.answers != null){
                    txtNoteDetailsReason.setText(note.answers.reason)
                }
            }
            NoteType.SINGLE_REASON.type -> {
                setupOptionList()
                if(note.answers != null){
                    txtNoteDetailsReason.setText(note.answers.reason)
                }
            }
            NoteType.INFO.type -> {
                rcNoteOptions.visibility = View.GONE
                txtNoteDetailsReason.visibility = View.GONE
                // The send button stays visible only for the "teacher" permission, so a teacher
                // can still delete an info note.
                if(userLogged!!.permission != "teacher") {
                    btnSendNoteResponse.visibility = View.GONE
                }
                btnDiscardNoteResponse.visibility = View.GONE
            }
            NoteType.TRIP.type -> {
                txtNoteDetailsReason.visibility = View.GONE
                setupOptionList()
            }
        }

        // An answered note becomes read-only. This runs after the per-role setup, so it hides the
        // buttons for every role, including the delete button.
        if(note.answers != null){
            txtNoteDetailsReason.isEnabled = false
            btnSendNoteResponse.visibility = View.GONE
            btnDiscardNoteResponse.visibility = View.GONE
        }

        lblNoteDetailsTittle.text = note.title
        lblNoteDetailsSubtitle.text = note.subtitle
        lblNoteDetailsDescription.text = note.content
        // note.date is parsed with the yyyy-MM-dd HH:mm:ss pattern and then split into a
        // day-month-year label and an hour:minute label. A date in any other shape throws
        // ParseException.
        val formatter = SimpleDateFormat("dd-MM-yyyy")
        val formatter2 = SimpleDateFormat("HH:mm")
        val formatter3 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        if(note.date != ""){
            lblNoteDetailsDate.text = formatter.format(formatter3.parse(note.date))
            lblNoteDetailsHour.text = formatter2.format(formatter3.parse(note.date))
        }else{
            // With no date, textView12 and textView14 are hidden along with the empty date values.
            textView12.visibility = View.GONE
            textView14.visibility = View.GONE
        }
    }

    private fun clicks(){
        btnCloseDetailsNote.setOnClickListener {
            finish()
        }

        btnDiscardNoteResponse.setOnClickListener {
            finish()
        }

        lblSign.setOnClickListener {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_sign_note)

            val btnSend = dialog.findViewById<Button>(com.obvaria.sbt_integration.kingswood.R.id.btnSend)
            val pad = dialog.findViewById<SignaturePad>(R.id.signaturePad)
            val clear = dialog.findViewById<TextView>(R.id.lblClear)
            val close = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.kingswood.R.id.imgClose)
            close.setOnClickListener {
                dialog.dismiss()
                Blurry.delete(clNotes as ViewGroup)
            }
            clear.setOnClickListener {
                pad.clear()
            }
            btnSend.setOnClickListener {
                // Showing imgSign is the only signal the send handler uses to know a signature was
                // captured; the green tint marks the label as done.
                signBitmap = pad.signatureBitmap
                lblSign.background.setTint(resources.getColor(R.color.green))
                imgSign.visibility = View.VISIBLE
                dialog.dismiss()
                Blurry.delete(clNotes as ViewGroup)
            }

            dialog.show()
            val window = dialog.window
            // Sizing and the transparent background are applied once the dialog is shown. The
            // dialog spans the full width, fits its content's height, and lets the layout's own
            // background show.
            val params: WindowManager.LayoutParams = window!!.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = params

            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Back presses or outside touches cancel without going through the close button, so
            // the blur must be removed here as well.
            dialog.setOnCancelListener {
                Blurry.delete(clNotes as ViewGroup)
            }

            // The blur is applied after the dialog is shown, onto the activity's root layout
            // behind it.
            openDialog()
        }

        btnSendNoteResponse.setOnClickListener {
            if(userLogged?.permission == UserTypes.USER.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
                // Each option becomes a form field named answers[i] with 1 or 0. For example,
                // [true, false] gives answers[0]=1 and answers[1]=0, and sets haveAnyOption. The
                // loop runs over noteToSend.options but indexes noteToSend.answers.options, so
                // both lists must be the same length.
                val options = mutableMapOf<String, Int>()
                var haveAnyOption = false
                for (i in noteToSend!!.options.indices) {
                    if (noteToSend!!.answers.options[i]) {
                        options["answers[$i]"] = 1
                        haveAnyOption = true
                    } else {
                        options["answers[$i]"] = 0
                    }
                }

                if (haveAnyOption) {
                    // The request proceeds when needsSign is 0, or when it is 1 and a signature
                    // was captured. Any other needsSign value falls through to the must-sign
                    // message.
                    if ((imgSign.visibility == View.VISIBLE && note.needsSign == 1) || note.needsSign == 0) {

                        if(note.needsSign == 1){
                            // The signature bitmap is written to a file by savebitmap and sent as
                            // the multipart part named sign, using that file's name.
                            val file = savebitmap(signBitmap)
                            val requestBody =
                                RequestBody.create(MediaType.parse("image/*"), file)
                            fileToUpload1 =
                                MultipartBody.Part.createFormData("sign", file!!.name, requestBody)
                        }

                        val apiEndpoints = buildApiClient(this@DetailsNoteActivity)

                        // The reason text is always sent as plain text, even for note types that
                        // hide the reason field, in which case it is whatever the hidden field
                        // holds.
                        apiEndpoints!!.postAnswerNote(
                            idNote = note.idNote,
                            fieldMap = options,
                            reason = RequestBody.create(
                                MediaType.parse("text/plain"),
                                txtNoteDetailsReason.text.toString()
                            ),
                            sign = fileToUpload1
                        )
                            .enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {
                                    // A non-successful HTTP status leaves the screen open with no
                                    // message. Only transport failures reach onFailure and show
                                    // the connection error toast.
                                    if (response.isSuccessful) {
                                        finish()
                                    }
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    StyleableToast.Builder(this@DetailsNoteActivity)
                                        .text(getString(R.string.connect_error))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.Pink))
                                        .show()
                                }
                            })
                    } else {
                        StyleableToast.Builder(this)
                            .text(getString(R.string.must_sign_note))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    }
                } else {
                    StyleableToast.Builder(this)
                        .text(getString(R.string.least_one_option))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            }else if (userLogged?.permission == UserTypes.TEACHER.type || userLogged?.permission == UserTypes.CORPORATE.type) {
                val apiEndpoints = buildApiClient(this)

                // Hiding needs only the note id. On success a confirmation toast is shown and the
                // activity closes, which returns RESULT_OK to the caller.
                apiEndpoints!!.postHideNote(
                    idNote = note.idNote
                ).enqueue(object: Callback<ResponseBody>{
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if(response.isSuccessful){
                            StyleableToast.Builder(this@DetailsNoteActivity)
                                .text(getString(R.string.note_deleted))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.green))
                                .show()

                            finish()
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        StyleableToast.Builder(this@DetailsNoteActivity)
                            .text(getString(R.string.connect_error))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    }
                })
            }
        }
    }

    fun openDialog(){
        // The blur uses radius 25 at half sampling with a black tint, fading in over 100 ms. Every
        // path that closes the dialog undoes it with Blurry.delete on the same clNotes view.
        Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.black))
            .animate(100)
            .onto(clNotes as ViewGroup)
    }

    override fun finish() {
        // Every exit, including close and discard, reports RESULT_OK, so the caller cannot tell
        // from the result whether anything was sent.
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    private fun setupOptionList(){
        val rcManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rcNoteOptions.layoutManager = rcManager
        // An answered note hands its stored option flags to the adapter; an unanswered one passes
        // an empty list. note.type must be non-null or the !! throws.
        val adapter : OptionsNoteAdapter = if(note.answers != null){
            OptionsNoteAdapter(note.answers.options, note.type!!, note.options)
        }else{
            OptionsNoteAdapter(arrayListOf(), note.type!!, note.options)
        }
        rcNoteOptions.adapter = adapter

        // Size the list to fit every option without scrolling
        val height = note.options.size * resources.getDimension(R.dimen.item_option_note_height).toInt()
        // Each option row contributes the item_option_note_height dimension, truncated to whole
        // pixels. For example, if that resolves to 50 px, 4 options give a height of 200.
        changeParamsView(null, height, rcNoteOptions)
    }
}
