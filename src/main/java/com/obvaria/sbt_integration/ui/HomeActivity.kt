/*
 * Runs the home screen shown after login: it shows the welcome text and the module list for the
 * global userLogged, and overlays three inflated panels (side menu, notification list,
 * boarding-pass card with a QR code) by adding them to and removing them from
 * constraintLayoutHome. onCreate inflates all three panels before the setup methods use them, so
 * every later `!!` on those views depends on that order; each setup step also assumes userLogged
 * is set and has at least one school. Module and notification taps open feature screens with
 * request code 1, and a RESULT_OK from any of them finishes this screen; codes 2 and 3 rebuild the
 * menu profile and the notification list. The bus-tracker map is reached only through the storage
 * permission check, either at once or from the permission callback. A first-login dialog forces a
 * password change through the API and then logs the user out.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.ModuleAdapter
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Module
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.feedback.FeedbackModuleActivity
import com.obvaria.sbt_integration.ui.health.HealthActivity
import com.obvaria.sbt_integration.ui.late.LateRouteActivity
import com.obvaria.sbt_integration.ui.news.Activities.NewsActivity
import com.obvaria.sbt_integration.ui.notes.NotesActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceTeacherActivity
import com.obvaria.sbt_integration.ui.sat.AttendanceActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.schoolrun.MainSchoolRunActivity
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.putStringPref
import com.obvaria.sbt_integration.utils.hashString
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.EnumMap

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_home.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the click listener for both adapters: ModuleAdapter reports taps to onModuleClick, and
 * NotificationsAdapter reports them to onBookingClick and onNotificationClick.
 */
class HomeActivity : AppCompatActivity(), ModuleAdapter.ClickListener,
    NotificationsAdapter.ClickListener, NotificationsAdapter.NotifClickListener {

    /**
     * Name of the SharedPreferences file opened in onCreate; the accessibility voice flag and
     * "token_device" are read from it.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Assigned in onCreate from userLogged.modules before setupRecycler reads it; reading it
     * before that assignment throws.
     */
    lateinit var modules: List<Module>
    /**
     * Stays null until onCreate runs; every prefs!! later in the class relies on that.
     */
    var prefs: SharedPreferences? = null
    //MENU
    var viewMenu: View? = null
    //NOTIFICATIONS
    var viewNotifications: View? = null
    //VIRTUAL BOARDING PASS
    var viewVirtualBoarding: View? = null

    /**
     * Parses the stored pay-valid date, which must be year-month-day; simpleNormal re-formats it
     * for display, e.g. "2019-08-22" becomes "22/08/2019".
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd")
    private val simpleNormal = SimpleDateFormat("dd/MM/yyyy")

    /**
     * setContentView must come first, because the synthetic view properties used below resolve
     * against that layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        firstLogin()
        prefs = getSharedPreferences(PREFS_FILENAME, 0)
        // Takes the first school's name; the safe calls cover a null user or list, but an empty
        // schools list makes get(0) throw.
        textViewWelcome.text = String.format(getString(R.string.welcome_to), userLogged?.schools?.get(0)?.school)
        lblPoweredBy.visibility = if (BuildConfig.isPoweredBy) View.VISIBLE else View.GONE
        //Load modules
        modules = userLogged?.modules!!
        //MENU
        viewMenu = (LayoutInflater.from(this).inflate(
            R.layout.nav_menu, constraintLayoutHome, false
        ))
        //NOTIFICATIONS
        viewNotifications = (LayoutInflater.from(this).inflate(
            R.layout.nav_notifications, constraintLayoutHome, false
        ))
        //VIRTUAL BOARDING PASS
        viewVirtualBoarding = (LayoutInflater.from(this).inflate(
            R.layout.card_virtual_boarding, constraintLayoutHome, false
        ))
        // The QR bitmap is built only once, here; when qr is empty the card never gets an image,
        // and the fab handler at the same check never opens it.
        if (userLogged?.qr != "") {
            setupVirtualBoardingPass()
        }

        userLogged!!.schools[0].payValue = 200.25
        userLogged!!.schools[0].payCurrencySymbol = "€"
        userLogged!!.schools[0].payCurrency = "eur"
        userLogged!!.schools[0].payNecessary = false
        userLogged!!.schools[0].payValidDate = "2019-08-22"
        // Corporate users and corporate passengers both get the meeting-room background; every
        // other permission keeps the layout's default image.
        when (userLogged?.permission) {
            UserTypes.CORPORATE.type -> {
                imgBackground.setImageDrawable(getDrawable(R.drawable.meeting_room_image))
            }
            UserTypes.CORPORATE_PASSENGER.type -> {
                imgBackground.setImageDrawable(getDrawable(R.drawable.meeting_room_image))
            }
        }
        if (BuildConfig.idSchool == 28) {
            window.statusBarColor = Color.parseColor("#D12429")
            constraintLayoutHome.setBackgroundColor(Color.parseColor("#D12429"))
        }
        //voice
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
            // Speaks the screen title only when the stored accessibility flag is true; a missing
            // key counts as false.
            this.textToVoice("Home")
        //calling
        setupProfile()
        setupNotifications()
        // Makes the bottom app bar the action bar, so onCreateOptionsMenu fills it and
        // onOptionsItemSelected handles its calendar and notification items.
        setSupportActionBar(bottom_appbar)
        setupRecycler()
        // Must run after the three panels are inflated, since it adds listeners to views inside
        // viewMenu and viewNotifications.
        clicks()
    }

    /**
     * The dialog appears only when firstLogin equals exactly 1; any other value, or a null user,
     * skips it.
     */
    private fun firstLogin() {
        if (userLogged?.firstLogin == 1) {
            showDialog()
        }
    }

    /**
     * Builds a full-screen dialog with a transparent background that cannot be cancelled; the user
     * can leave it only through the password flow that ends in closeDialog.
     */
    private fun showDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_first_login)
        val btnSaveFirstLogin = dialog.findViewById(R.id.btnSaveFirstLogin) as Button
        btnSaveFirstLogin.setOnClickListener {
            val edtFirstLoginPass = dialog.findViewById<View>(R.id.txtPasswordFirstLogin) as EditText
            val passwordString = edtFirstLoginPass.text.toString()
            val edtFirstLoginRepeatPass = dialog.findViewById<View>(R.id.txtRepeatPasswordFirstLogin) as EditText
            val repeatPasswordString = edtFirstLoginRepeatPass.text.toString()
            // Both fields must match and must not be empty; any other input only shows the
            // mismatch toast and leaves the dialog open.
            if (passwordString == repeatPasswordString && passwordString.isNotEmpty()) {

                // The password is never sent as typed: it is run through hashString with SHA-1 and
                // lowercased, and only that hash goes to changePassword.
                val hashPass = hashString("SHA-1", passwordString).toLowerCase()

                val call = buildApiClient(this)!!.changePassword(hashPass)
                call.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>?,
                        response: Response<ResponseBody>?
                    ) {
                        // On success the global user and the stored "token" and "auto" prefs are
                        // cleared, then closeDialog posts the logout and moves to the login
                        // screen.
                        if (response != null && response.isSuccessful) {
                            userLogged = null
                            putStringPref("token", "", dialog.context)
                            putStringPref("auto", "", dialog.context)
                            this@HomeActivity.closeDialog(dialog)
                        } else {
                            StyleableToast.Builder(dialog.context).text(getString(R.string.connect_error))
                                .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                                .show()
                        }
                    }

                    // On a network failure the global user is cleared, but the dialog stays open
                    // with only an error toast.
                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        userLogged = null

                        StyleableToast.Builder(dialog.context).text(getString(R.string.connect_error))
                            .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    }
                })
            } else {
                StyleableToast.Builder(this).text(getString(R.string.not_equal_password))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }
        val window: Window?
        val wlp: WindowManager.LayoutParams
        // Sets the dialog's window animation style before show(), so the style already applies
        // when the dialog first appears.
        window = dialog.window
        if (window != null) {
            wlp = window.attributes
            if (wlp != null) {
                wlp.windowAnimations = R.style.DialogUpTheme
            }
        }
        // With cancelable off, the back key and outside taps cannot dismiss the dialog; only the
        // success path in closeDialog calls dismiss().
        dialog.setCancelable(false)
        dialog.show()
        val windows = dialog.window
        // The window is stretched to match the parent both ways after show(), and its background
        // is then made transparent so only the layout's own drawing shows.
        windows!!.attributes.width = LinearLayout.LayoutParams.MATCH_PARENT
        windows.attributes.height = LinearLayout.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
    }

    /**
     * Posts a logout for the device token kept in prefs, sending "not_valid" when none is stored.
     * The dialog is dismissed and the login screen started only on a successful reply; an
     * unsuccessful reply does nothing, and a failure shows a toast.
     */
    fun closeDialog(dialog: Dialog) {
        val call = buildApiClient(this)!!.postLogout(prefs!!.getString("token_device", "not_valid")!!)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>?,
                response: Response<ResponseBody>?
            ) {
                if (response != null && response.isSuccessful) {
                    userLogged = null
                    putStringPref("token", "", dialog.context)
                    putStringPref("auto", "", dialog.context)
                    dialog.dismiss()
                    val intent = Intent(this@HomeActivity, LoginActivity::class.java)
                    // NEW_TASK with CLEAR_TASK empties the task, so the back key cannot return to
                    // this screen after logout.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                userLogged = null

                StyleableToast.Builder(dialog.context).text(getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    //ONCLICKS
    private fun clicks() {
        // Only these three permission strings get the QR icon and its handler; every other user
        // keeps the layout's default fab with no listener set here.
        if (userLogged?.permission in listOf("uni_passenger", "corporate_passenger", "student")) {
            fab.setImageDrawable(getDrawable(R.drawable.qr_icon))
            fab.setOnClickListener {
                // The qr check is repeated at tap time, so an empty code leaves the tap with no
                // effect.
                if (userLogged?.qr != "") {
                    openVirtual()
                }
            }
        }
        // The navigation icon of the bottom bar opens the side menu.
        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }
        // A tap on the notification panel's root container closes the panel.
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }
        // A tap on the menu panel's root container closes the menu, in the same way as the
        // notification panel above.
        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            if ("" != "") {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(""))
                startActivity(intent)
            } else {
                val intent = Intent(this, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }
        // The privacy row hands the policy page to whatever app handles ACTION_VIEW for that
        // address.
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy-site.example/privacy-policy.html"))
            startActivity(intent)
        }
    }

    /**
     * Called once from onCreate, and only for a non-empty qr; it wires the card's close and manage
     * buttons and renders the QR code into the card's image.
     */
    private fun setupVirtualBoardingPass() {
        val imgClose = viewVirtualBoarding!!.findViewById<ImageView>(R.id.imgClose)
        val imgQR = viewVirtualBoarding!!.findViewById<ImageView>(R.id.imgQR)
        val btnManage = viewVirtualBoarding!!.findViewById<Button>(R.id.btnManage)
        // The manage button is made visible only here; without the haveBalance flag it keeps the
        // layout's default visibility and has no click handler.
        if (BuildConfig.haveBalance) {
            btnManage.visibility = View.VISIBLE
            btnManage.setOnClickListener {
                val intent = Intent(this, ManageBalanceActivity::class.java)
                startActivity(intent)
            }
        }

        val qr = userLogged?.qr!!
        // encodeAsBitmap returns null when the encoder rejects its input, which leaves the image
        // empty.
        imgQR.setImageBitmap(encodeAsBitmap(qr))

        imgClose.setOnClickListener {
            closeVirtual()
        }
    }

    /**
     * Opens only when neither the menu nor the notification panel is attached and the card has no
     * parent; the parent check also stops a second addView, which Android rejects for a view that
     * already has a parent.
     */
    private fun openVirtual() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow && viewVirtualBoarding!!.parent == null) {
            if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
                this.textToVoice(getString(R.string.virtual_boarding_pass))
            // beginDelayedTransition has to come before addView, so that adding the card animates
            // as a slide from the bottom.
            TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.BOTTOM))
            constraintLayoutHome.addView(viewVirtualBoarding)

            // ANIMATION
            val animate = YoYo.with(Techniques.Shake).duration(1000)
            // The shake on the QR image starts 500 ms after the card is added and lasts 1000 ms.
            animate.delay(500)
            animate.playOn(viewVirtualBoarding!!.findViewById(R.id.imgQR))
        }
    }

    /**
     * Has no guard; removing a view that is not a child of the layout leaves the layout as it was.
     */
    private fun closeVirtual() {
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.BOTTOM))
        constraintLayoutHome.removeView(viewVirtualBoarding)
    }

    /**
     * Encodes str as a 150 by 150 QR matrix with a UTF-8 character set and a one-module margin,
     * then copies it pixel by pixel into an ARGB_8888 bitmap. An IllegalArgumentException from the
     * encoder returns null, while a WriterException is passed up to the caller.
     */
    @Throws(WriterException::class)
    fun encodeAsBitmap(str: String): Bitmap? {
        val result: BitMatrix
        try {
            val hintMap = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hintMap[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hintMap[EncodeHintType.MARGIN] = 1
            result = MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 150, 150, hintMap)
        } catch (iae: IllegalArgumentException) {
            return null
        }
        val w = result.width
        val h = result.height
        // The array is filled row by row: cell (x, y) goes to y * w + x, so in a 150-wide matrix
        // cell (3, 2) lands at 2 * 150 + 3 = 303.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                // Set modules and unset modules get two fixed ARGB values, so the bitmap holds
                // exactly two colors.
                pixels[offset + x] = if (result.get(x, y)) -0x1000000 else -0x1
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // A stride of w with offset 0 copies the whole array onto the bitmap, one row per w
        // entries.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    /**
     * Runs from onCreate and again after EditProfileActivity returns RESULT_OK, reloading the
     * photo and names and replacing every click listener. Build flags set row visibility first;
     * the permission check below can then hide booking even when its flag is on.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val facebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val twitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val instagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val linkedin = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlPaymentMethods = viewMenu!!.findViewById<RelativeLayout>(R.id.rlPaymentMethods)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener {
            val intent = Intent(this, AccessibilityActivity::class.java)
            startActivity(intent)
        }
        // Each of these rows is shown or removed only by its BuildConfig flag; GONE also removes
        // the row from the layout.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE
        rlMyBookings.setOnClickListener {
            val intent = Intent(this, MyBookingsActivity::class.java)
            startActivity(intent)
        }

        // Picasso loads the profile image asynchronously, so imgProfile may show its previous
        // content until the load completes.
        Picasso.get().load(userLogged!!.img)
            .into(imgProfile)
        imgBackWhite.setOnClickListener {
            closeMenu()
        }
        lblName.text = userLogged!!.name
        // The two surnames are joined with one space; a null surname would appear in the label as
        // the text "null".
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2
        rlHome.setOnClickListener {
            closeMenu()
        }
        rlCalendar.setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }
        // Applied after the build flag at the start of this method, so these three permissions
        // never see the booking row.
        when (userLogged?.permission) {
            UserTypes.CORPORATE_PASSENGER.type -> rlBooking.visibility = View.GONE
            UserTypes.SCHOOLRUN.type -> rlBooking.visibility = View.GONE
            UserTypes.ADMIN.type -> rlBooking.visibility = View.GONE
        }
        if (!BuildConfig.isContactUsAvailable) {
            rlContact.visibility = View.GONE
        }
        rlBooking.setOnClickListener {
            // Only the "corporate" permission goes to BookingActivity; every other user who sees
            // the row goes to BookingServiceActivity.
            if (userLogged?.permission == "corporate") {
                val intent = Intent(this, BookingActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, BookingServiceActivity::class.java)
                startActivity(intent)
            }
        }
        rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            // Request code 2 makes onActivityResult rerun setupProfile when the edit screen
            // returns RESULT_OK.
            startActivityForResult(intent, 2)
        }
        rlContact.setOnClickListener {
            val email = Intent(Intent.ACTION_SENDTO)
            email.data = Uri.parse("mailto:") // only email apps should handle this

            email.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            // The subject ends with the first school's name, so support mail carries the school
            // that sent it.
            email.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support " + userLogged!!.schools[0].school)

            startActivity(email)
        }
        facebook.setOnClickListener {
            // Each social row opens its link only when the first school's field is non-empty; an
            // empty value makes the tap do nothing.
            if (userLogged!!.schools[0].facebook != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(userLogged!!.schools[0].facebook)
                )
                startActivity(browserIntent)
            }
        }
        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(userLogged!!.schools[0].twitter)
                )
                startActivity(browserIntent)
            }
        }
        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(userLogged!!.schools[0].instagram)
                )
                startActivity(browserIntent)
            }
        }
        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(userLogged!!.schools[0].linkedin)
                )
                startActivity(browserIntent)
            }
        }
        rlLogout.setOnClickListener {
            // Clears the session with logOut, then restarts the login screen in a cleared task so
            // this screen cannot be reached with the back key.
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        rlNotificationSettings.setOnClickListener {
            val intent = Intent(this, NotificationsSettingsActivity::class.java)
            startActivity(intent)
        }
        rlPaymentMethods.setOnClickListener {
            val intent = Intent(this, PaymentMethodsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Runs from onCreate and again after BookingDetailsActivity returns RESULT_OK. The clear
     * button asks the API to remove all notifications; the list is then loaded for "android" and
     * shown through a new adapter.
     */
    private fun setupNotifications() {
        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val imgClear = viewNotifications!!.findViewById<ImageView>(R.id.imgClear)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        imgClear.setOnClickListener {
            val api = buildApiClient(this)
            api?.postRemoveNotifications("all")?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Only a successful removal swaps in an empty adapter and shows the empty
                    // label; failures are ignored and the list stays as it was.
                    if (response.isSuccessful) {
                        // The empty replacement adapter gets no click listeners, since it has no
                        // rows to tap.
                        recyNotification.adapter =
                            NotificationsAdapter(
                                arrayListOf(),
                                this@HomeActivity
                            )
                        lblEmptyNotif.visibility = View.VISIBLE

                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }

            })
        }
        val api = buildApiClient(this)!!
        api.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            override fun onResponse(
                call: Call<List<Notification>>?,
                response: Response<List<Notification>>?
            ) {
                if (response != null && response.isSuccessful) {
                    val notifications = response.body()
                    val manager = LinearLayoutManager(this@HomeActivity, LinearLayoutManager.VERTICAL, false)
                    recyNotification.layoutManager = manager

                    // A successful response is expected to carry a body; a null body makes the
                    // `!!` throw.
                    val adapter = NotificationsAdapter(notifications!!, this@HomeActivity)
                    adapter.setClickListener(this@HomeActivity)
                    adapter.setNotifClickListener(this@HomeActivity)
                    recyNotification.adapter = adapter
                    // The empty label tracks the list each time it loads: visible for zero
                    // notifications, gone otherwise.
                    if (notifications.isEmpty()) {
                        lblEmptyNotif.visibility = View.VISIBLE

                    } else {
                        lblEmptyNotif.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                StyleableToast.Builder(this@HomeActivity).text(getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * A booking takes priority over a payment: it opens BookingDetailsActivity with request code 3
     * and closes the panel, while a payment opens PaymentDetailsActivity and leaves the panel
     * open. When both are null nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this@HomeActivity, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable)
            startActivityForResult(intent, 3)
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this@HomeActivity, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment as Serializable)
            startActivity(intent)
        }
    }

    //OPTIONS
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu resource depends on isCalendar, so the calendar item is left out entirely when
        // the flag is off.
        if (BuildConfig.isCalendar)
            menuInflater.inflate(R.menu.menu_bottom, menu)
        else
            menuInflater.inflate(R.menu.menu_bottom_without_calendar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                // The item's visibility is set from isCalendar at tap time, and the calendar
                // screen opens in either case.
                item.isVisible = BuildConfig.isCalendar
                val intent = Intent(this, CalendarActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //RECYCLER
    fun setupRecycler() {
        // Uses the modules list assigned in onCreate; this activity receives each row's tap in
        // onModuleClick.
        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyModules.layoutManager = manager

        val adapter = ModuleAdapter(modules, this)
        adapter.setClickListener(this)
        recyModules.adapter = adapter
    }

    /**
     * Closes the panel first, then maps the module name to its screen; names that match no case
     * only close the panel. For "SchoolPerformanceTracker", teachers get the teacher screen.
     */
    override fun onNotificationClick(notification: Notification) {
        closeNotifications()
        when (notification.module) {
            "SchoolAttendanceTracker" -> startActivityForResult(Intent(this, AttendanceActivity::class.java), 1)

            "FeedbackChannel" -> startActivityForResult(Intent(this, FeedbackModuleActivity::class.java), 1)

            "SchoolBusTracker" -> validatePermissions()

            "SchoolNewsTracker" -> startActivityForResult(Intent(this, NewsActivity::class.java), 1)

            "SchoolNotesTracker" -> startActivityForResult(Intent(this, NotesActivity::class.java), 1)

            "SchoolPerformanceTracker" -> {
                if (userLogged?.permission == "teacher")
                    startActivityForResult(Intent(this, PerformanceTeacherActivity::class.java), 1)
                else
                    startActivityForResult(Intent(this, PerformanceActivity::class.java), 1)
            }
        }
    }

    /**
     * Opens only when neither the menu nor the notification panel is attached. The root is blurred
     * with radius 25, sampling 2 and a BlueDark tint, animated over 500 ms, and the menu then
     * slides in from the start edge.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
                this.textToVoice("Menu")
            Blurry.with(this).radius(25).sampling(2).color(ContextCompat.getColor(this, R.color.BlueDark)).animate(500)
                .onto(constraintLayoutHome)
            TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
            constraintLayoutHome.addView(viewMenu)
        }
    }

    private fun closeMenu() {
        // Both panels blur the same root layout, so closing either one removes the single blur
        // overlay.
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
        constraintLayoutHome.removeView(viewMenu)
    }

    private fun openNotifications() {
        // Uses the same guard and blur as openMenu, but the panel slides in from the end edge.
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
                this.textToVoice("Notifications")
            Blurry.with(this).radius(25).sampling(2).color(ContextCompat.getColor(this, R.color.BlueDark)).animate(500)
                .onto(constraintLayoutHome)
            TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
            constraintLayoutHome.addView(viewNotifications)
        }
    }

    /**
     * Removes the shared blur and slides the panel out through the end edge; called from the back
     * key, the panel's own buttons and notification and booking taps.
     */
    private fun closeNotifications() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
        constraintLayoutHome.removeView(viewNotifications)
    }

    /**
     * Trace: with the notification panel open, back closes it. With nothing open, it starts the
     * launcher home screen and finishes this activity. With the menu or the card attached, it
     * closes them; when both are attached, one press closes both.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow && !viewVirtualBoarding!!.isAttachedToWindow) {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(startMain)
            finish()
        }

        // Runs after the if/else above, so with no panel open the activity has already called
        // finish() before these checks.
        if (viewMenu!!.isAttachedToWindow)
            closeMenu()

        if (viewVirtualBoarding!!.isAttachedToWindow)
            closeVirtual()
    }

    /**
     * While the first school's payNecessary is true every module tap opens the pay dialog.
     * Otherwise the id picks the screen: 2 and 7 open attendance, 4 and 8 notes, 10 and 11 health,
     * 1 goes through the storage permission check, and unlisted ids do nothing.
     */
    override fun onModuleClick(v: View, position: Int, module: Module) {
        if (userLogged!!.schools[0].payNecessary) {
            showDialogPay()
        } else {
            if (module.moduleId == 2) {
                startActivityForResult(Intent(this, AttendanceActivity::class.java), 1)
            } else if (module.moduleId == 7) {
                startActivityForResult(Intent(this, AttendanceActivity::class.java), 1)
            } else if (module.moduleId == 1) {
                validatePermissions()
            } else if (module.moduleId == 3) {
                startActivityForResult(Intent(this, NewsActivity::class.java), 1)
            } else if (module.moduleId == 4) {
                startActivityForResult(Intent(this, NotesActivity::class.java), 1)
            } else if (module.moduleId == 8) {
                startActivityForResult(Intent(this, NotesActivity::class.java), 1)
            } else if (module.moduleId == 5) {
                // Unlike onNotificationClick, id 5 always opens the student performance screen;
                // the teacher screen is reached through id 9.
                startActivityForResult(Intent(this, PerformanceActivity::class.java), 1)
            } else if (module.moduleId == 9) {
                startActivityForResult(Intent(this, PerformanceTeacherActivity::class.java), 1)
            } else if (module.moduleId == 6) {
                startActivityForResult(Intent(this, FeedbackModuleActivity::class.java), 1)
            } else if (module.moduleId == 10) {
                startActivityForResult(Intent(this, HealthActivity::class.java), 1)
            } else if (module.moduleId == 11) {
                startActivityForResult(Intent(this, HealthActivity::class.java), 1)
            } else if (module.moduleId == 12) {
                startActivityForResult(Intent(this, LateRouteActivity::class.java), 1)
            } else if (module.moduleId == 13) {
                startActivityForResult(Intent(this, MainSchoolRunActivity::class.java), 1)
            } else if (module.moduleId == 14) {
                startActivityForResult(Intent(this, BookingServiceActivity::class.java), 1)
            }
        }
    }

    /**
     * Shows a full-screen unlock dialog with the price, currency symbol and valid date. Yes starts
     * PaymentActivity without dismissing the dialog; No only dismisses it.
     */
    private fun showDialogPay() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_unlock_modules)
        val lblQuestion = dialog.findViewById<TextView>(R.id.lblQuestion)
        // payValidDate must be year-month-day or parse throws; e.g. "2019-08-22" is shown as
        // "22/08/2019".
        lblQuestion.text = String.format(getString(R.string.pay_modules), userLogged!!.schools[0].payValue, userLogged!!.schools[0].payCurrencySymbol, simpleNormal.format(simpleDB.parse(userLogged!!.schools[0].payValidDate)))
        val btnNoDialog = dialog.findViewById<TextView>(R.id.btnDiscardClassDialogClass)
        val btnYesDialog = dialog.findViewById<TextView>(R.id.btnStartClassDialogClass)
        btnNoDialog.setOnClickListener { dialog.dismiss() }
        btnYesDialog.setOnClickListener {
            val intent = Intent(this, PaymentActivity::class.java)
            intent.putExtra("price", userLogged!!.schools[0].payValue)
            intent.putExtra("currency", userLogged!!.schools[0].payCurrency)
            intent.putExtra("currencySymbol", userLogged!!.schools[0].payCurrencySymbol)
            // "buyApp" and idBuy 0 tell PaymentActivity what is being bought, next to the price
            // and currency extras.
            intent.putExtra("code", "buyApp")
            intent.putExtra("idBuy", 0)
            startActivity(intent)
        }
        val window = dialog.window
        val wlp: WindowManager.LayoutParams
        wlp = window!!.attributes
        wlp.width = LinearLayout.LayoutParams.MATCH_PARENT
        wlp.height = LinearLayout.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * When the storage permission is granted, MapActivity opens at once with request code 1.
     * Otherwise a request is made with the same code, and onRequestPermissionsResult opens the map
     * once the user grants it.
     */
    private fun validatePermissions() {
        //Request permission
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent(this, MapActivity::class.java)
            startActivityForResult(intent, 1)
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }
    }

    /**
     * Code 1 comes from every module and notification screen and from the map; any of them
     * returning RESULT_OK finishes this screen. Code 2 rebuilds the profile and code 3 reloads the
     * notifications; other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setupProfile()
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            setupNotifications()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // request code 1 comes from validatePermissions()
        when (requestCode) {
            1 -> {
                // An empty grantResults array means the request was interrupted, which is treated
                // the same as a denial: the map stays closed and a toast is shown.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(
                        Intent(
                            this,
                            MapActivity::class.java
                        ), 1
                    )
                } else {
                    StyleableToast.Builder(this)
                        .text("You must accept the permission to enter in SchoolBusTracker@")
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            }

        }
    }
}
