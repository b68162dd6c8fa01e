/*
 * Runs the home screen, which shows a news or gallery fragment under two slide-in overlays: a
 * navigation menu and a notifications panel, both laid over constraintLayoutHome. onCreate
 * inflates both overlay views first, because setupProfile, setupNotifications and clicks bind
 * listeners to views inside them, and the lateinit fields would throw if used earlier. The
 * overlays are added to and removed from the root layout on demand. openMenu, openNotifications
 * and onBackPressed read their isAttachedToWindow state so that at most one overlay shows at a
 * time. Notifications are fetched once per creation, and a tap on one reaches onBookingClick,
 * which opens a booking or payment detail screen.
 */
package com.obvaria.sbt_integration.ui.news.Activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.PaymentMethodsActivity
import com.obvaria.sbt_integration.ui.news.Fragments.GalleryFragment
import com.obvaria.sbt_integration.ui.news.Fragments.NewsFragment
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.tabs.TabLayout
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import java.io.Serializable

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_news.*
import kotlinx.android.synthetic.main.nav_menu.view.*
import kotlinx.android.synthetic.main.nav_notifications.view.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements NotificationsAdapter.ClickListener so that the notifications adapter can hand taps
 * back to onBookingClick.
 */
class NewsActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {

    private var tabLayout: TabLayout? = null
    /**
     * Inflated once in onCreate and reused; it is a child of constraintLayoutHome only while the
     * menu is open.
     */
    lateinit var viewMenu: View
    lateinit var viewNotifications: View

    /**
     * Records which tab the rl1 and rl2 listeners last chose; those listeners also move the below1
     * and below2 underlines to match.
     */
    private var newsTabSelected = true

    // Number dialled by the emergency support button
    var alanNumber:String = "+44 7700 900123"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        supportActionBar?.elevation = 0.0f

        // Passing the parent with attachToRoot false gives the view layout params from
        // constraintLayoutHome but leaves it detached until openMenu adds it.
        viewMenu = LayoutInflater.from(this)
            .inflate(R.layout.nav_menu, constraintLayoutHome, false)
        viewNotifications = LayoutInflater.from(this)
            .inflate(R.layout.nav_notifications, constraintLayoutHome, false)

        // Must run after both inflations, since these set up views inside viewMenu and
        // viewNotifications.
        setupProfile()
        setupNotifications()
        // Makes bottom_appbar the action bar, so onCreateOptionsMenu inflates menu_bottom into it
        // and its navigation icon can open the menu.
        setSupportActionBar(findViewById(R.id.bottom_appbar))

        // The title depends on the logged user's permission; if it matches none of these types,
        // the layout's own text stays.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            lblSchoolName.text = "CorporateNewsTracker"
        } else if (userLogged?.permission == UserTypes.UNIVERSITY.type) {
            lblSchoolName.text = "UniNewsTracker"
        } else if (userLogged?.permission == UserTypes.USER.type) {
            lblSchoolName.text = getString(R.string.schoolnewstracker)
        }

        // Shows the news tab first, matching the initial value of newsTabSelected.
        loadFragment(NewsFragment())

        // Each tap builds a new fragment instance rather than reusing the one already shown.
        rl1.setOnClickListener {
            loadFragment(NewsFragment())
            newsTabSelected = true
            below1.visibility = View.VISIBLE
            below2.visibility = View.INVISIBLE
        }

        rl2.setOnClickListener {
            loadFragment(GalleryFragment())
            newsTabSelected = false
            below1.visibility = View.INVISIBLE
            below2.visibility = View.VISIBLE
        }

        // For a build whose BuildConfig.idSchool equals 11, this replaces the title set above and
        // hides both tabs; the emergency button appears only for users with the student
        // permission.
        if(BuildConfig.idSchool == 11)
        {
            lblSchoolName.text = getString(R.string.info_support)
            rl1.visibility = View.GONE
            rl2.visibility = View.GONE
            if (userLogged?.permission == UserTypes.STUDENT.type)
            {
                clEmergencySupport.visibility = View.VISIBLE
            }
        }

        // Runs last because it binds listeners on both overlay views. Where it sets rows that
        // setupProfile also set, such as rlEditProfile, rlCalendar and rlContact, its listener
        // replaces theirs, since a view keeps a single click listener.
        clicks()
    }

    private fun clicks(){

        // Asks for confirmation before dialling. The positive button calls validatePermission,
        // which requests CALL_PHONE through Dexter and dials from its grant callback, only when
        // the permission is not yet held; otherwise it dials directly.
        clEmergencySupport.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert))
                .setMessage(getString(R.string.calls_recorded))
                .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                }
                .setPositiveButton(getString(R.string.call)) { _, _ ->
                    if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) !=
                        android.content.pm.PackageManager.PERMISSION_GRANTED) validatePermission()
                    if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED){
                        val intentCall = Intent(Intent.ACTION_CALL)
                        // The tel: URI is "tel:" followed by alanNumber; ACTION_CALL places the
                        // call with no further user step, which is why CALL_PHONE must be granted
                        // first.
                        intentCall.data = Uri.parse("tel:"+alanNumber)
                        startActivity(intentCall)
                    }
                }.setIcon(android.R.drawable.stat_sys_warning)
                .show()
        }

        // The bottom app bar's navigation icon is the only control in this class that opens the
        // menu.
        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        // A tap on the panel's root area closes it, so tapping outside its content dismisses the
        // overlay.
        viewNotifications.clNotifications.setOnClickListener {
            closeNotifications()
        }

        viewMenu.clNavMenu.setOnClickListener {
            closeMenu()
        }

        viewMenu.rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            startActivityForResult(intent, 2)
        }

        viewMenu.rlCalendar.setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        viewMenu.rlAbout.setOnClickListener {
            val aboutUrl = ""
            if (aboutUrl != "") {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl))
                startActivity(intent)
            } else {
                val intent = Intent(this, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }

        viewMenu.rlPrivacy.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://app-maker.example/privacy-policy.html"))
            startActivity(intent)
        }

        // The subject names the first school of the logged user, so this needs a logged user with
        // at least one entry in schools.
        viewMenu.rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT,
                "SchoolTrackerApp - Support ${userLogged!!.schools[0].school}")
            startActivity(intent)
        }

        // The floating button leaves this screen by finishing it.
        fab.setOnClickListener {
            finish()
        }

    }

    /**
     * Lint cannot see the CALL_PHONE check inside the listener, so the ACTION_CALL warning is
     * suppressed here.
     */
    @SuppressLint("MissingPermission")
    fun validatePermission(){
            Dexter
                .withContext(this)
                .withPermission(Manifest.permission.CALL_PHONE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(p0: PermissionGrantedResponse?) {
                        // Checks the permission again before ACTION_CALL, even inside the grant
                        // callback.
                        if(ContextCompat.checkSelfPermission(this@NewsActivity, android.Manifest.permission.CALL_PHONE) ==
                            android.content.pm.PackageManager.PERMISSION_GRANTED){
                            val intentCall = Intent(Intent.ACTION_CALL)
                            intentCall.data = Uri.parse("tel:"+alanNumber)
                            startActivity(intentCall)

                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        p0: PermissionRequest?,
                        p1: PermissionToken?
                    ) {

                    }

                    // On denial only a toast is shown and no call is made.
                    override fun onPermissionDenied(p0: PermissionDeniedResponse?) {
                        Toast.makeText(
                            this@NewsActivity,
                            "You should allow this permission to cal",
                            Toast.LENGTH_LONG
                        ).show()
                    }


                })
                .check()
        }

    /**
     * Binds the menu's profile data and rows. onActivityResult calls it again after a profile
     * edit, so each call reloads the image and names and rebinds every listener on the same reused
     * viewMenu.
     */
    private fun setupProfile() {
        val profileImage = viewMenu.imgProfile
        val backgroundImage = viewMenu.imgBackWhite
        val lblName = viewMenu.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblName)
        val lblEmail = viewMenu.lblUsername
        val rlHome = viewMenu.rlHome
        val rlCalendar = viewMenu.rlCalendar
        val rlEditProfile = viewMenu.rlEditProfile
        val rlContact = viewMenu.rlContact
        val facebook = viewMenu.facebook
        val twitter = viewMenu.twitter
        val instagram = viewMenu.instagram
        val linkedIn = viewMenu.linkedin
        val rlLogout = viewMenu.rlLogout
        val rlNotificationSettings = viewMenu.rlNotificationSettings
        val rlPaymentMethods = viewMenu.rlPaymentMethods
        val rlBooking = viewMenu.rlBooking
        val linearSocial = viewMenu.linearSocial
        val rlMyBookings = viewMenu.rlMyBookings
        val rlAccessibility = viewMenu.rlAccessibility

        rlAccessibility.setOnClickListener {
            val intent = Intent(this, AccessibilityActivity::class.java)
            startActivity(intent)
        }
        // BuildConfig feature flags decide which menu rows this build shows.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        // Picasso loads the user's image into imgProfile asynchronously, so the view may briefly
        // show its previous content.
        Picasso.get()
            .load(userLogged!!.img)
            .into(profileImage)

        backgroundImage.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            val intent = Intent(this, MyBookingsActivity::class.java)
            startActivity(intent)
        }

        lblName.text = userLogged!!.name
        // Shows both surnames joined by one space; surname1 "A" and surname2 "B" give "A B".
        lblEmail.text = "${userLogged!!.surname1} ${userLogged!!.surname2}"

        rlHome.setOnClickListener {
            finish()
        }

        rlCalendar.setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        }
        rlBooking.setOnClickListener {
            // Users whose permission is the literal "corporate" go to BookingActivity; everyone
            // else goes to BookingServiceActivity.
            if (userLogged?.permission == "corporate") {
                val intent = Intent(this,
                    BookingActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this,
                    BookingServiceActivity::class.java)
                startActivity(intent)
            }
        }

        rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            // Request code 2 is the one onActivityResult checks to refresh the menu after a
            // successful edit.
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolBusTracker - Support ${userLogged!!.schools[0].school}"
            )
            startActivity(intent)
        }

        facebook.setOnClickListener {
            // Each social button opens the first school's stored link in a viewer only when the
            // link is not an empty string; otherwise the tap does nothing.
            if (userLogged!!.schools[0].facebook != "") {
                val uri = Uri.parse(userLogged!!.schools[0].facebook)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val uri = Uri.parse(userLogged!!.schools[0].twitter)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val uri = Uri.parse(userLogged!!.schools[0].instagram)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        linkedIn.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val uri = Uri.parse(userLogged!!.schools[0].linkedin)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK empties the task, so back from the login screen cannot
            // return here after logOut.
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
     * Wires the notifications panel: a clear action, the initial fetch that fills the list, and
     * closing the panel from its background image.
     */
    private fun setupNotifications() {
        val recyNotification = viewNotifications.recyNotifications
        val backgroundImage = viewNotifications.imgBackWhiteNotif
        val lblEmpty = viewNotifications.lblEmptyNotif

        viewNotifications.imgClear.setOnClickListener {
            // Asks the server to remove notifications. On a successful response the list is
            // swapped for an empty adapter and the empty label is shown; a failed request changes
            // nothing on screen.
            val api = this.buildApiClient()?.postRemoveNotifications("SchoolNewsTracker")
            if (api != null) {
                api.enqueue(object :
                    Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful) {
                            val adapter = NotificationsAdapter(mutableListOf(),
                                this@NewsActivity
                            )
                            recyNotification.adapter = adapter
                            lblEmpty.visibility = View.VISIBLE
                        }
                    }

                    override fun onFailure(
                        call: Call<ResponseBody>,
                        t: Throwable
                    ) {

                    }
                })
            }
        }

        // Fetches notifications once per onCreate. The list only refreshes when the activity is
        // created again or the clear action empties it.
        this.buildApiClient()!!.getNotifications( "android").enqueue(object :
            Callback<List<Notification>> {
            override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>) {
                if (response.isSuccessful) {
                    // The body is cast unchecked to a List of untyped items, and
                    // NotificationsAdapter decides how to show each one; a body that is not a list
                    // throws here.
                    val notifications = response.body()!!
                    recyNotification.layoutManager =
                        LinearLayoutManager(this@NewsActivity, RecyclerView.VERTICAL, false)
                    val adapter =
                        NotificationsAdapter(notifications,
                            this@NewsActivity
                        )
                    // Routes item taps back to onBookingClick on this activity.
                    adapter.setClickListener(this@NewsActivity)
                    recyNotification.adapter = adapter

                    // Toggles the empty label, so an empty successful response shows it and a
                    // non-empty one hides it.
                    if (notifications.isEmpty()) {
                        lblEmpty.visibility = View.VISIBLE
                    } else {
                        lblEmpty.visibility = View.GONE
                    }
                }
            }

            // On network failure a pink toast shows the connect_error string and the panel keeps
            // its previous contents.
            override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                StyleableToast.Builder(this@NewsActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(getResources().getColor(R.color.Pink))
                    .show()
            }
        })
        backgroundImage.setOnClickListener {
            closeNotifications()
        }
    }


    /**
     * A booking takes precedence over a payment; if both are null, the tap does nothing. The
     * booking screen opens for result code 3 and the panel closes first, while the payment screen
     * opens with the panel left in place. Each object is passed as a Serializable extra, so the
     * cast throws unless its class implements Serializable.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable)
            startActivityForResult(intent, 3)
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment as Serializable)
            startActivity(intent)
        }
    }

    /** ACTIONBAR **/
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the bottom app bar show these items.
        menuInflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                true
            }
            R.id.app_bar_notification -> {
                // The notification action is the only path in this class that opens the
                // notifications panel.
                openNotifications()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /** METHODS **/

    private fun loadFragment(fragment: Fragment) {

        // replace swaps out whatever fragment is in news_fragment_container, and addToBackStack
        // records each swap as a back-stack entry.
        val transaction = this.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.news_fragment_container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun openMenu() {
        // Opens only when neither overlay is attached. This keeps the two overlays exclusive and
        // avoids adding viewMenu a second time while it already has a parent, which addView
        // rejects.
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            // Blurs the root with radius 25, sampling 2 and a BlueDark tint, animated over 500 ms.
            // Adding the menu afterwards places it above the blurred overlay.
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(ContextCompat.getColor(this, R.color.BlueDark))
                .animate(500)
                .onto(constraintLayoutHome)
            // The delayed transition must start before addView so that the menu slides in from the
            // start edge.
            TransitionManager.beginDelayedTransition(
                constraintLayoutHome,
                Slide(Gravity.START)
            )
            constraintLayoutHome.addView(viewMenu)
        }
    }

    private fun closeMenu() {
        // Clears the blur before the slide-out. Both steps run even if the menu is not attached,
        // and removing a view that is not a child does nothing.
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(
            constraintLayoutHome,
            Slide(Gravity.START)
        )
        constraintLayoutHome.removeView(viewMenu)
    }

    private fun openNotifications() {
        // Uses the same exclusivity guard as openMenu, but this panel slides in from the end edge.
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(ContextCompat.getColor(this, R.color.BlueDark))
                .animate(500)
                .onto(constraintLayoutHome)
            TransitionManager.beginDelayedTransition(
                constraintLayoutHome,
                Slide(Gravity.END)
            )
            constraintLayoutHome.addView(viewNotifications)
        }
    }

    private fun closeNotifications() {
        // Mirrors closeMenu for the notifications panel, sliding it out toward the end edge.
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(
            constraintLayoutHome,
            Slide(Gravity.END)
        )
        constraintLayoutHome.removeView(viewNotifications)
    }

    /**
     * Trace: with notifications open, back closes them. With nothing open, it finishes the
     * activity. With the menu open, the first two branches are skipped and the last check closes
     * the menu. Because super is never called, the back key does not pop fragment back-stack
     * entries.
     */
    override fun onBackPressed() {
        if (viewNotifications.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu.isAttachedToWindow) {
            finish()
        }
        if (viewMenu.isAttachedToWindow) {
            closeMenu()
        }
    }

    /**
     * Only request code 2 with RESULT_OK acts, rebuilding the menu's profile data through
     * setupProfile; every other result is passed to super alone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode==2) {
            if (resultCode== Activity.RESULT_OK) {
                setupProfile()
            }
        }
    }

}
