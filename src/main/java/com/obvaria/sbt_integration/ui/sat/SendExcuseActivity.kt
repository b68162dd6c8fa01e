/*
 * Screen for either composing a new absence excuse in advance or viewing and answering an existing
 * one, with the mode chosen by a boolean intent extra read in getIntentData. In advance mode the
 * user picks a date, the subjects for that date are fetched and listed, the user checks subjects,
 * writes a message and may attach up to two images and two PDFs. Each attachment tap stores a slot
 * key in whoSelect, then goes through a permission check and a picker or the camera.
 * onActivityResult reads whoSelect to decide which view, flag and file to fill. The send methods
 * turn the set flags into multipart parts and post them, deleting the temporary files after a
 * successful response.
 */
package com.obvaria.sbt_integration.ui.sat

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.sat.adapter.SubjectExcuseAdapter
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.model.SubjectExcuse
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.copyInputStreamToFile
import com.obvaria.sbt_integration.utils.savebitmap
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_send_excuse.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements SubjectClickListener so each adapter built here reports subject taps back to
 * onChangeSubjectListener.
 */
class SendExcuseActivity : AppCompatActivity(), SubjectExcuseAdapter.SubjectClickListener {
    private lateinit var vm: AttendanceViewModel
    /**
     * Set only in existing-excuse mode from the "EXCUSE" extra; it stays null in advance mode.
     */
    var excuse: Excuse? = null
    lateinit var adapterSubjects: SubjectExcuseAdapter
    /**
     * Intent key of the mode flag; if the extra is absent the screen opens in existing-excuse
     * mode.
     */
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"

    private var isExcuseInAdvance: Boolean = false
    /**
     * Index 0 holds the all-day placeholder with id -1 whenever the list is built here, and
     * onChangeSubjectListener relies on that position.
     */
    var subjectsAll: ArrayList<SubjectExcuse> = ArrayList()
    /**
     * Date in year-month-day form with zero-padded month and day, built by the date picker and
     * sent with a new excuse; it stays empty until a date is chosen.
     */
    var date = ""
    /**
     * Read only in advance mode, defaulting to 0 when the extra is missing.
     */
    var idStudent = 0

    /**
     * Request codes for the camera and the gallery; the PDF picker uses the literal 111 instead.
     */
    val REQUEST_CAMERA = 1
    val SELECTED_FILE = 0
    /**
     * PDF copied for the "file1" slot (icon imgFileExcuse1); selectedFile1 below holds the "file2"
     * slot (icon imgFileExcuse).
     */
    var selectedFile: File? = null
    var selectedFile1: File? = null
    /**
     * Temporary files written from the displayed bitmaps at send time, deleted after a successful
     * upload.
     */
    var fileImage1: File? = null
    var fileImage2: File? = null
    /**
     * Slot key "img1", "img2", "file1" or "file2", set by the tap handlers and read later in
     * validatePermissions and onActivityResult.
     */
    var whoSelect = ""
    var bm: Bitmap? = null
    /**
     * Set to true in onActivityResult when the matching slot gets content; the send methods build
     * a part only for slots whose flag is set.
     */
    var image1 = false
    var image2 = false
    var file1 = false
    var file2 = false
    /**
     * Multipart parts for the image1, image2, file1 and file2 form fields, in that order; a slot
     * with nothing chosen stays null and is passed as null.
     */
    var fileToUpload1: MultipartBody.Part? = null
    var fileToUpload2: MultipartBody.Part? = null
    var fileToUpload3: MultipartBody.Part? = null
    var fileToUpload4: MultipartBody.Part? = null

    var subjectsSelected: ArrayList<SubjectExcuse> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_excuse)
        // getIntentData runs after setContentView because it touches the layout's views.
        vm = ViewModelProviders.of(this).get(AttendanceViewModel::class.java)

        getIntentData()

        // The list starts empty on screen because an adapter is only attached after a date's
        // subjects arrive or a subject is tapped.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recySubjects.setLayoutManager(layoutManager)

        clicks()
    }


    private fun getIntentData() {
        if (intent != null) {
            // Without the extra, isExcuseInAdvance keeps its false default.
            if (intent.hasExtra(EXCUSETYPE))
                isExcuseInAdvance = intent.getBooleanExtra(EXCUSETYPE, false)

        }
        if (isExcuseInAdvance) {
            clExcuseInAdvance.visibility = View.VISIBLE
            clExcuse.visibility = View.GONE
            idStudent = intent.getIntExtra("idStudent", 0)
            // Seeds the all-day placeholder so index 0 exists before any date is fetched.
            subjectsAll.add(SubjectExcuse(-1, getString(R.string.all_day), false))
        } else {
            // Existing-excuse mode requires the "EXCUSE" extra; the non-null cast throws if it is
            // absent.
            excuse = intent.extras?.get("EXCUSE") as Excuse

            // Marks the excuse as read on the server; both callbacks are empty, and if
            // buildApiClient returns null the safe calls skip the request.
            buildApiClient(this@SendExcuseActivity)
                    ?.postReadExcuse(excuse!!.idExcuse)?.enqueue(object : Callback<ResponseBody> {
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        }

                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        }
                    })

            clExcuseInAdvance.visibility = View.GONE
            clExcuse.visibility = View.VISIBLE
            // Any type other than "pending" gives a read-only view: send and discard are hidden,
            // the message is locked and the stored attachments are shown; a pending excuse keeps
            // the form editable so it can be answered.
            if (excuse!!.type != "pending") {
                btnSendExcuse.visibility = View.GONE
                btnDiscardExcuse.visibility = View.GONE
                txtMessageExcuse.isEnabled = false
                txtMessageExcuse.setText(excuse!!.message)
                // An empty string means no stored image, so the view is hidden instead of loaded;
                // loaded images are rotated 90 degrees.
                if (excuse?.image1 != "") {
                    Picasso.get().load(excuse!!.image1)
                            .rotate(90F)
                            .into(imgPicExcuse)
                } else {
                    imgPicExcuse.visibility = View.GONE
                }
                if (excuse?.image2 != "") {
                    Picasso.get().load(excuse!!.image2)
                            .rotate(90F)
                            .into(imgPicExcuse1)
                } else {
                    imgPicExcuse1.visibility = View.GONE
                }
                if (excuse?.file1 != "") {
                    // Stored files appear only as a document icon; tapping it opens the URL, as
                    // set up in clicks.
                    imgFileExcuse1.setImageDrawable(resources.getDrawable(R.drawable.doc))
                } else {
                    imgFileExcuse1.visibility = View.GONE
                }
                if (excuse?.file2 != "") {
                    imgFileExcuse.setImageDrawable(resources.getDrawable(R.drawable.doc))
                } else {
                    imgFileExcuse.visibility = View.GONE
                }

            }
            // The date and subject labels are filled for pending and read-only excuses alike.
            lblDateExcuse1.setText(excuse!!.date)
            lblSubjectExcuse1.setText(excuse!!.subject)
        }
    }

    private fun clicks() {

        // Opens a date picker preset to today; each chosen date reloads the subject list.
        txtDateExcuse2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var mYear = 0
                var mMonth = 0
                var mDay = 0
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)
                val dpd = DatePickerDialog(this@SendExcuseActivity, R.style.AppThemeDatePickerNote,
                        DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                            val month = monthOfYear + 1
                            // The four branches zero-pad day and month when below 10: day 5 with
                            // monthOfYear 2 gives month 3, shown as "05/03/" plus the year and
                            // stored as the year plus "-03-05".
                            if (dayOfMonth < 10 && month < 10) {
                                txtDateExcuse2.setText("0$dayOfMonth/0$month/$year")
                                date = "$year-0$month-0$dayOfMonth"
                            } else if (dayOfMonth < 10 && month >= 10) {
                                txtDateExcuse2.setText("0$dayOfMonth/$month/$year")
                                date = "$year-$month-0$dayOfMonth"
                            } else if (dayOfMonth >= 10 && month < 10) {
                                txtDateExcuse2.setText("$dayOfMonth/0$month/$year")
                                date = "$year-0$month-$dayOfMonth"
                            } else {
                                txtDateExcuse2.setText("$dayOfMonth/$month/$year")
                                date = "$year-$month-$dayOfMonth"
                            }
                            // Fetches the subjects timetabled for idStudent on that date; on
                            // failure a pink toast shows the error and the current list is kept.
                            buildApiClient(this@SendExcuseActivity)
                                    ?.postSubjectsByDate(idStudent, date)?.enqueue(object : Callback<List<SubjectExcuse>> {
                                        override fun onFailure(call: Call<List<SubjectExcuse>>, t: Throwable) {
                                            StyleableToast.Builder(this@SendExcuseActivity)
                                                    .text(t.localizedMessage ?: t.toString())
                                                    .textColor(Color.WHITE)
                                                    .backgroundColor(resources.getColor(R.color.Pink))
                                                    .show()
                                        }

                                        override fun onResponse(call: Call<List<SubjectExcuse>>, response: Response<List<SubjectExcuse>>) {
                                            if (response.isSuccessful) {
                                                // Results are appended to subjectsAll after it is
                                                // reset to hold only the all-day entry at index 0,
                                                // so entries from an earlier date are dropped.
                                                subjectsAll.clear()
                                                subjectsAll.add(SubjectExcuse(-1, getString(R.string.all_day), false))
                                                // A successful response with a null body throws
                                                // here.
                                                subjectsAll.addAll(response.body()!!)
                                                // A fresh adapter is built each time, so the click
                                                // listener has to be attached again.
                                                adapterSubjects = SubjectExcuseAdapter(subjectsAll)
                                                adapterSubjects.setChangeChildStateClickListener(this@SendExcuseActivity)
                                                recySubjects.setAdapter(adapterSubjects)
                                            }
                                        }
                                    })

                        }, mYear, mMonth, mDay)
                dpd.show()
            }
        })

        // Routes to the create or update request depending on the screen mode.
        btnSendExcuse.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isExcuseInAdvance) sendNewExcuse()
                else updateExcuse()
            }
        })

        // Discard and close both finish without setting a result.
        btnDiscardExcuse.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        btnCloseExcuse.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // In read-only existing-excuse mode the tap opens the full image viewer and returns; in
        // advance or pending mode it starts picking an image for slot one.
        imgPicExcuse.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isExcuseInAdvance)
                    if (excuse?.type != "pending") {
                        val intent = Intent(this@SendExcuseActivity, ShowImageActivity::class.java).putExtra("image", excuse?.image1).putExtra("rotate", 1)
                        startActivity(intent)
                        return
                    }
                whoSelect = "img1"
                validatePermissions()
            }
        })
        imgPicExcuse1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isExcuseInAdvance)
                    if (excuse?.type != "pending") {
                        val intent = Intent(this@SendExcuseActivity, ShowImageActivity::class.java).putExtra("image", excuse?.image2).putExtra("rotate", 1)
                        startActivity(intent)
                        return
                    }
                whoSelect = "img2"
                validatePermissions()
            }
        })
        // This icon belongs to the "file2" slot: it opens the stored file2 URL in read-only mode
        // and otherwise picks a PDF for file2.
        imgFileExcuse.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isExcuseInAdvance)
                    if (excuse?.type != "pending") {

                        val i = Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(excuse?.file2));
                        startActivity(i);
                        return
                    }
                whoSelect = "file2"
                validatePermissions()
            }
        })
        // This icon belongs to the "file1" slot, mirroring the handler above.
        imgFileExcuse1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isExcuseInAdvance)
                    if (excuse?.type != "pending") {

                        val i = Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(excuse?.file1));
                        startActivity(i);
                        return
                    }
                whoSelect = "file1"
                validatePermissions()
            }
        })
    }

    /**
     * Answers a pending excuse: with a non-empty message it builds parts for the flagged slots and
     * posts them with idExcuse. On success it deletes the temporary files, sets RESULT_OK for the
     * caller and finishes. On failure a toast appears, and a non-successful HTTP response does
     * nothing.
     */
    private fun updateExcuse() {
        if (txtMessageExcuse.text.length != 0) {
            if (image1) {
                // The upload is taken from the ImageView's bitmap, so what is shown is what is
                // sent; setImageBitmap in onActivityResult supplies the BitmapDrawable this cast
                // needs, and a null from savebitmap throws.
                val drawable = imgPicExcuse.drawable as BitmapDrawable
                val bitmap = drawable.bitmap
                fileImage1 = savebitmap(bitmap)!!
                val requestBodyFile = RequestBody.create(MediaType.parse("image/*"), fileImage1)
                fileToUpload1 = MultipartBody.Part.createFormData("image1", fileImage1!!.name, requestBodyFile)
            }
            if (image2) {
                val drawable = imgPicExcuse1.drawable as BitmapDrawable
                val bitmap = drawable.bitmap
                fileImage2 = savebitmap(bitmap)!!
                val requestBodyFile = RequestBody.create(MediaType.parse("image/*"), fileImage2)
                fileToUpload2 = MultipartBody.Part.createFormData("image2", fileImage2!!.name, requestBodyFile)
            }
            if (file1) {
                // selectedFile goes out under the "file1" form field and selectedFile1 under
                // "file2".
                val requestBodyFile = RequestBody.create(MediaType.parse("application/pdf"), selectedFile)
                fileToUpload3 = MultipartBody.Part.createFormData("file1", selectedFile!!.name, requestBodyFile)
            }

            if (file2) {
                val requestBodyFile = RequestBody.create(MediaType.parse("application/pdf"), selectedFile1)
                fileToUpload4 = MultipartBody.Part.createFormData("file2", selectedFile1!!.name, requestBodyFile)
            }
            buildApiClient(this)!!.postUpdateExcuse(excuse!!.idExcuse, RequestBody.create(MediaType.parse("text/plain"), txtMessageExcuse.text.toString())
                    , fileToUpload1, fileToUpload2, fileToUpload3, fileToUpload4).enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            if (response.isSuccessful) {
                                selectedFile?.delete()
                                selectedFile1?.delete()
                                fileImage1?.delete()
                                fileImage2?.delete()
                                StyleableToast.Builder(this@SendExcuseActivity)
                                        .text(getString(R.string.excuse_sent))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.green))
                                        .show()
                                setResult(RESULT_OK)
                                finish()
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            StyleableToast.Builder(this@SendExcuseActivity)
                                    .text(t.localizedMessage ?: t.toString())
                                    .textColor(Color.WHITE)
                                    .backgroundColor(resources.getColor(R.color.Pink))
                                    .show()
                        }
                    })
        } else {
            StyleableToast.Builder(this)
                    .text(getString(R.string.message_empty))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
        }
    }

    /**
     * Creates a new excuse after checks in this order: a date was chosen (the label no longer
     * shows the select-date text), at least one subject is checked, and the message is non-empty;
     * each failed check shows its own pink toast.
     */
    private fun sendNewExcuse() {
        if (txtDateExcuse2.text.toString() != getString(R.string.select_date)) {
            var ok = false
            // The loop includes the all-day entry, so a checked placeholder alone passes this
            // check.
            for (i in subjectsAll) {
                if (i.check)
                    ok = true
            }
            if (ok) {
                if (txtMessageExcuse.text.length != 0) {
                    if (image1) {
                        val drawable = imgPicExcuse.drawable as BitmapDrawable
                        val bitmap = drawable.bitmap
                        fileImage1 = savebitmap(bitmap)!!
                        val requestBodyFile = RequestBody.create(MediaType.parse("image/*"), fileImage1)
                        fileToUpload1 = MultipartBody.Part.createFormData("image1", fileImage1!!.name, requestBodyFile)
                    }
                    if (image2) {
                        val drawable = imgPicExcuse1.drawable as BitmapDrawable
                        val bitmap = drawable.bitmap
                        fileImage2 = savebitmap(bitmap)!!
                        val requestBodyFile = RequestBody.create(MediaType.parse("image/*"), fileImage2)
                        fileToUpload2 = MultipartBody.Part.createFormData("image2", fileImage2!!.name, requestBodyFile)
                    }
                    if (file1) {
                        val requestBodyFile = RequestBody.create(MediaType.parse("application/pdf"), selectedFile)
                        fileToUpload3 = MultipartBody.Part.createFormData("file1", selectedFile!!.name, requestBodyFile)
                    }

                    if (file2) {
                        val requestBodyFile = RequestBody.create(MediaType.parse("application/pdf"), selectedFile1)
                        fileToUpload4 = MultipartBody.Part.createFormData("file2", selectedFile1!!.name, requestBodyFile)
                    }


                    // Keys use each subject's position in subjectsAll and skip the placeholder, so
                    // they start at 1 and may have gaps: with [all-day, A id 12, B id 15 checked,
                    // C id 20 checked] the map is {"subjects[2]": 15, "subjects[3]": 20}.
                    val subjects = mutableMapOf<String, Int>()
                    for (i in 0 until subjectsAll.size) {
                        if (subjectsAll[i].idSubjectTimetable != -1 && subjectsAll[i].check)
                            subjects["subjects[" + i + "]"] = subjectsAll[i].idSubjectTimetable
                    }
                    // Unlike updateExcuse, a successful create finishes without setting a result.
                    buildApiClient(this)!!.postNewExcuse(idStudent, RequestBody.create(MediaType.parse("text/plain"), date), RequestBody.create(MediaType.parse("text/plain"), txtMessageExcuse.text.toString())
                            , subjects, fileToUpload1, fileToUpload2, fileToUpload3, fileToUpload4).enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    if (response.isSuccessful) {
                                        selectedFile?.delete()
                                        selectedFile1?.delete()
                                        fileImage1?.delete()
                                        fileImage2?.delete()
                                        StyleableToast.Builder(this@SendExcuseActivity)
                                                .text(getString(R.string.excuse_sent))
                                                .textColor(Color.WHITE)
                                                .backgroundColor(resources.getColor(R.color.green))
                                                .show()
                                        finish()
                                    }
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    StyleableToast.Builder(this@SendExcuseActivity)
                                            .text(t.localizedMessage ?: t.toString())
                                            .textColor(Color.WHITE)
                                            .backgroundColor(resources.getColor(R.color.Pink))
                                            .show()
                                }

                            })


                } else {
                    StyleableToast.Builder(this)
                            .text(getString(R.string.message_empty))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                }
            } else {
                StyleableToast.Builder(this)
                        .text(getString(R.string.you_select_subject))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
            }
        } else {
            StyleableToast.Builder(this)
                    .text(getString(R.string.you_select_date))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
        }
    }

    /**
     * If all is true every entry is checked. A tap on the placeholder (id -1) with all false
     * unchecks everything. Any other tap toggles that subject, then index 0 is set to whether
     * every real subject is checked: with two real subjects and one checked, checking the other
     * makes ok true and checks all-day. A new adapter is then attached to redraw the list.
     */
    override fun onChangeSubjectListener(position: Int, subject: SubjectExcuse, all: Boolean) {
        var ok = true
        if (all) {
            for (i in subjectsAll)
                i.check = true
        } else {
            if (subject.idSubjectTimetable == -1) {
                for (i in subjectsAll)
                    i.check = false
            } else {
                subjectsAll[position].check = !subjectsAll[position].check
                for (i in subjectsAll) {
                    if (i.idSubjectTimetable != -1) {
                        if (!i.check) {
                            ok = false
                        }
                    }
                }
                subjectsAll[0].check = ok
            }
        }
        adapterSubjects = SubjectExcuseAdapter(subjectsAll)
        adapterSubjects.setChangeChildStateClickListener(this)
        recySubjects.setAdapter(adapterSubjects)
    }

    /**
     * Asks for external storage write permission; only a grant continues, sending image slots to
     * the source dialog and file slots to the PDF picker, while a denial leaves the tap with no
     * effect.
     */
    private fun validatePermissions() {
        Dexter.withContext(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {

                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {

                    }

                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        if (whoSelect == "img1" || whoSelect == "img2")
                            showPictureDialog()
                        else openFile()
                    }

                }).check()
    }

    private fun openFile() {
        val intent = Intent()
                .setType("application/pdf")
                .setAction(Intent.ACTION_GET_CONTENT)

        // Its result comes back in onActivityResult under the literal code 111.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_pdf)), 111)
    }


    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle(getString(R.string.select_action))
        val pictureDialogItems = arrayOf(getString(R.string.select_photo_gallery),
                getString(R.string.capture_photo))
        // The item order sets the index checked below: 0 is the gallery and 1 the camera.
        pictureDialog.setItems(pictureDialogItems
        ) { dialog, which ->
            when (which) {
                0 -> openGallery()
                1 -> openCamera()
            }
        }
        pictureDialog.show()
    }

    //Function call to the camera
    private fun openCamera() {
        // With no output location given, the camera app returns only a small bitmap in the "data"
        // extra, which onActivityResult reads.
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, REQUEST_CAMERA)
    }

    //Function call to the gallery
    private fun openGallery() {
        val intent = Intent()
                .setType("image/*")
                .setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), SELECTED_FILE)
    }

    /**
     * Branches on the request code and a non-null data intent; resultCode is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECTED_FILE && data != null) {

            try {
                bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)

                // Any slot key other than "img1" fills the second image slot.
                if (whoSelect == "img1") {
                    image1 = true
                    imgPicExcuse.setImageBitmap(bm)
                } else {
                    image2 = true
                    imgPicExcuse1.setImageBitmap(bm)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else if (requestCode == REQUEST_CAMERA && data != null) {
            // If the result carries no bitmap, the method returns without changing any slot.
            val bm = data.extras?.get("data") as? Bitmap ?: return
            val bytes = ByteArrayOutputStream()
            bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            // Writes a 90-quality JPEG copy to the external storage root under the current time in
            // milliseconds; write errors are only printed, and the bitmap is shown either way.
            val f = File(Environment.getExternalStorageDirectory(), System.currentTimeMillis().toString() + ".jpg")
            try {
                f.createNewFile()
                val fo = FileOutputStream(f)
                fo.write(bytes.toByteArray())
                fo.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Only the flag and the displayed bitmap matter for sending, because the upload
            // re-encodes from the view through savebitmap.
            if (whoSelect == "img1") {
                image1 = true
                imgPicExcuse.setImageBitmap(bm)
            } else {
                image2 = true
                imgPicExcuse1.setImageBitmap(bm)

            }

        } else if (requestCode == 111 && data != null) {
            // The picked PDF is copied to a fixed name in the external storage root, "example.pdf"
            // for file1 and "example1.pdf" otherwise, so picking again overwrites the earlier
            // copy; a null URI or stream throws.
            if (whoSelect == "file1") {
                val path = data.data
                val `in` = contentResolver.openInputStream(path!!)
                selectedFile = File(Environment.getExternalStorageDirectory(), "example.pdf")

                selectedFile?.let { it.copyInputStreamToFile(`in`!!) }
                // Swapping in the document icon shows that the slot now has a file.
                imgFileExcuse1.setImageDrawable(getDrawable(R.drawable.doc))
                file1 = true
            } else {
                val path = data.data
                val `in` = contentResolver.openInputStream(path!!)
                selectedFile1 = File(Environment.getExternalStorageDirectory(), "example1.pdf")
                selectedFile1?.let {
                    it.copyInputStreamToFile(`in`!!)
                }
                imgFileExcuse.setImageDrawable(getDrawable(R.drawable.doc))
                file2 = true
            }
        }
    }


}
