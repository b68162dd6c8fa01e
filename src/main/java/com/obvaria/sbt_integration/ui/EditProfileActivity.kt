/*
 * Lets the signed-in user change their name, surnames, password and profile photo, starting from
 * the values held in the shared userLogged object. The save button checks the form and sends the
 * text fields through postUpdateUser. When that succeeds and a new picture was picked, it chains
 * into uploadPhoto, which sends the bitmap as a multipart part; both paths end with RESULT_OK and
 * finish. A picture comes from a permission check, a chooser dialog and onActivityResult, which
 * store it in bm and set changePhoto. Those two fields are the state shared between picking and
 * uploading.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.hashString
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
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

import kotlinx.android.synthetic.main.activity_edit_profile.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and read there for the accessibility flag.
     */
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    /**
     * Latest picked picture, kept until save so uploadPhoto can send it.
     */
    var bm: Bitmap? = null
    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result.
     */
    val SELECTED_FILE = 0
    val REQUEST_CAMERA = 1
    /**
     * Set only when a picture was successfully taken from a result, and gates the second upload
     * request after saving.
     */
    var changePhoto = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        // A missing key defaults to false, so the title is only spoken when the user enabled the
        // option.
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
            textToVoice(this, getString(R.string.edit_profile))

        // Runs after setContentView because the synthetic view references it uses need the
        // inflated layout.
        Clicks()
    }

    private fun Clicks() {

        // Picasso shows the ic_add_photo placeholder until the current profile image from
        // userLogged.img has loaded.
        Picasso.get().load(userLogged!!.img)
            .placeholder(R.drawable.ic_add_photo)
            .into(imgAddPhoto)

        txtNameEditProfile!!.setText(userLogged!!.name)
        txtSurname1EditProfile!!.setText(userLogged!!.surname1)
        txtSurname2EditProfile!!.setText(userLogged!!.surname2)

        btnSaveChangesEditProfile!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Name and first surname are required, while the second surname may be empty; for
                // example a blank first surname shows not_empty_name and sends nothing.
                if (txtNameEditProfile.length() == 0 || txtSurname1EditProfile.length() == 0) {
                    StyleableToast.Builder(this@EditProfileActivity).text(getString(R.string.not_empty_name)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                } else if (txtPasswordEditProfile.text.toString() != txtRepeatPasswordEditProfile.text.toString()) {
                    StyleableToast.Builder(this@EditProfileActivity).text(getString(R.string.not_equal_password)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                } else {
                    progressBar.visibility = View.VISIBLE

                    // If both password fields are empty they compare equal, so the request goes
                    // out with this empty string instead of a hash.
                    var password = ""
                    if(txtPasswordEditProfile.length() != 0)
                        // A non-empty password is hashed with SHA-1 and lowercased before sending,
                        // and hashString's result is forced non-null here.
                        password = hashString("SHA-1", txtPasswordEditProfile.text.toString())!!.toLowerCase()

                    val api = buildApiClient(this@EditProfileActivity)!!
                    api.postUpdateUser(password, txtNameEditProfile.text.toString(), txtSurname1EditProfile.text.toString(), txtSurname2EditProfile.text.toString()).enqueue(object: Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            // Only a successful HTTP status continues; otherwise the progress bar
                            // is hidden and an error toast lets the user try again.
                            if (response != null && response.isSuccessful) {
                                // With a new picture, finishing is left to uploadPhoto's callback,
                                // so the progress bar stays visible across both requests.
                                if (changePhoto)
                                    uploadPhoto()
                                else
                                {
                                    progressBar.visibility = View.GONE
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                                // These assignments run in both branches, since finish() does not
                                // stop the callback, so the shared user object gets the new names
                                // without a reload.
                                userLogged!!.name = txtNameEditProfile.text.toString()
                                userLogged!!.surname1 = txtSurname1EditProfile.text.toString()
                                userLogged!!.surname2 = txtSurname2EditProfile.text.toString()
                            } else {
                                progressBar.visibility = View.GONE
                                StyleableToast.Builder(this@EditProfileActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                            }
                        }
                        // Transport failures such as no network end the same way as a rejected
                        // response.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            progressBar.visibility = View.GONE
                            StyleableToast.Builder(this@EditProfileActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                        }
                    })
                }
            }
        })

        // Discard and close finish without setResult, so the caller gets the default cancelled
        // result and sees no change.
        btnDiscardEditProfile!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) { finish() }
        })

        imgCloseEditProfile!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) { finish() }
        })

        imgAddPhoto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) { validatePermissions() }
        })
    }

    /**
     * Reached only from the save callback when changePhoto is true, and onActivityResult sets
     * changePhoto together with bm, so bm is set here. The bitmap is written to a file by
     * savebitmap and sent under the form field "image".
     */
    internal fun uploadPhoto()
    {
        val file = savebitmap(bm!!)
        val requestBody = RequestBody.create(MediaType.parse("image/*"), file)
        var body = MultipartBody.Part.createFormData("image", file.name, requestBody)

        val api = buildApiClient(this)!!
        api.postUpdateUserImg(body).enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response != null && response.isSuccessful) {
                    // The body is parsed as JSON and its "img" string replaces the stored image
                    // path; a body without that key makes getString throw before finish.
                    userLogged!!.img = JSONObject(response.body()!!.string()).getString("img")
                    progressBar.visibility = View.GONE
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    progressBar.visibility = View.GONE
                    StyleableToast.Builder(this@EditProfileActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                StyleableToast.Builder(this@EditProfileActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        })
    }

    private fun validatePermissions() {
        // Only a granted WRITE_EXTERNAL_STORAGE leads to the picture dialog; a denial leaves the
        // screen unchanged.
        Dexter.withContext(this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse) { showPictureDialog() }
            override fun onPermissionDenied(response: PermissionDeniedResponse) {}
            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) { }}).check()
    }

    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle(getString(R.string.select_action))
        val pictureDialogItems = arrayOf(getString(R.string.select_photo_gallery), getString(R.string.capture_photo))
        // which is the tapped item's index, so 0 and 1 follow the order of pictureDialogItems:
        // gallery first, camera second.
        pictureDialog.setItems(pictureDialogItems
        ) { dialog, which ->
            when (which)
            {
                0 -> openGallery()
                1 -> openCamera()
            }
        }
        pictureDialog.show()
    }

    private fun openCamera() {
        // No EXTRA_OUTPUT is given, so the camera app returns its result as a small bitmap in the
        // "data" extra, which onActivityResult reads.
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, REQUEST_CAMERA)
    }

    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), SELECTED_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null data intent matches neither branch, leaving any earlier bm and changePhoto in
        // place.
        if (requestCode == SELECTED_FILE && data != null)
        {
            try {
                // The full image is decoded from the returned URI; if that throws, changePhoto and
                // the preview keep their earlier values, so a failed pick adds no upload.
                bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)
                changePhoto = true
                imgAddPhoto.setImageBitmap(bm)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        else if (requestCode == REQUEST_CAMERA && data != null) {
            // A missing or non-Bitmap "data" extra returns early, so changePhoto is only set when
            // a thumbnail actually arrived.
            val bitmap = data.extras?.get("data") as? Bitmap ?: return
            val bytes = ByteArrayOutputStream()
            // The thumbnail is compressed to JPEG at quality 90 in memory, then written to a file
            // in the external storage root named from System.currentTimeMillis plus ".jpg".
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

            val destination = File(Environment.getExternalStorageDirectory(), System.currentTimeMillis().toString() + ".jpg")
            try {
                destination.createNewFile()
                val fo = FileOutputStream(destination)
                fo.write(bytes.toByteArray())
                fo.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Write errors are only printed, so the in-memory thumbnail is still used for the
            // preview and for a later upload even if no file was saved.
            changePhoto = true
            bm = bitmap
            imgAddPhoto.setImageBitmap(bitmap)
        }
    }
}
