/*
 * Runs the attendance screen. It swaps a check view and an excuse view in one container, and lays
 * a side menu, a notifications panel and a child picker over a blurred layout. onCreate branches
 * on the logged-in user's permission: a user-type account observes its list of children, and a
 * teacher observes a schedule. The view model holds the chosen child, the current fragment and the
 * bottom-bar menu, and loadViewModelFragment reads that fragment and rebuilds that menu. Each
 * overlay is open exactly while it is attached, so isAttachedToWindow serves as its open or closed
 * state.
 */
package com.obvaria.sbt_integration.ui.sat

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
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.obvaria.sbt_integration.ui.sat.adapter.ChildAdapter
import com.obvaria.sbt_integration.ui.sat.fragment.CheckFragment
import com.obvaria.sbt_integration.ui.sat.fragment.ExcuseFragment
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import java.io.Serializable
import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_attendance.*
import kotlinx.android.synthetic.main.dialog_child_list.view.*
import kotlinx.android.synthetic.main.nav_menu.view.*
import kotlinx.android.synthetic.main.nav_notifications.view.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements NotificationsAdapter.ClickListener so that taps on booking or payment rows in the
 * notifications panel arrive at onBookingClick.
 */
class AttendanceActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {

    /**
     * Scoped to this activity, so the selected child, the current fragment and the menu reference
     * survive a configuration change.
     */
    private lateinit var vm : AttendanceViewModel
    private lateinit var adapter : ChildAdapter
    /**
     * Assigned only by the user-type observer. The child picker and the analytics button read it,
     * and reading a lateinit property before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var childs: List<Child>
    /**
     * Filled by the teacher observer and read by the other-class button that the same observer
     * wires.
     */
    private lateinit var schedule: Schedule
    /**
     * The overlay views are inflated once in onCreate and attached or detached later. Every later
     * use force-unwraps them, so they must be inflated before click() and the setup methods run.
     */
    private var viewMenu: View? = null
    private var viewNotifications: View? = null
    private var dialogChild: View? = null
    /**
     * Extra key that openSendExcuseInAdvance sets to true for SendExcuseActivity.
     */
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"

    /**
     * loadViewModelFragment force-unwraps this. LiveData delivers only once the owner is at least
     * started, so the observers' fragment loads run after onCreate has assigned it.
     */
    private var mFragManager: FragmentManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_attendance)

        // attachToRoot is false, so the views take layout parameters from bottom_appbar but stay
        // detached until an open method adds them.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, bottom_appbar, false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, bottom_appbar, false)
        dialogChild = LayoutInflater.from(this).inflate(R.layout.dialog_child_list, bottom_appbar, false)

        vm = ViewModelProviders.of(this)[AttendanceViewModel::class.java]

        // A permission matching neither type loads no data and shows no fragment until a tab is
        // tapped.
        when (userLogged?.permission) {
            UserTypes.USER.type -> {
                imgAnalytics.visibility = View.VISIBLE
                vm.getTransactions(this).observe(this,
                        Observer<List<Child>> { list ->
                            childs = list!!
                            // An empty list leaves selectChild unset and lblSon unchanged, but the
                            // check view is still requested.
                            if (childs.isNotEmpty()) {
                                loadChild(childs[0])
                                vm.selectChild = childs[0]
                            }
                            vm.fragment = CheckFragment()
                            loadViewModelFragment("CHECK")
                        })
            }
            UserTypes.TEACHER.type -> {
                // Teachers get no child picker. They switch classes through OtherClassActivity,
                // which receives the schedule's classes and symbols.
                rlSon.visibility = View.GONE
                imgOtherClass.visibility = View.VISIBLE

                vm.getSchedule(this).observe(this, Observer<Schedule> { schedule ->
                    this.schedule = schedule!!

                    // The listener is replaced on every schedule emission, so it always passes the
                    // latest classes and symbols.
                    imgOtherClass.setOnClickListener {
                        val intent = Intent(this, OtherClassActivity::class.java)
                        intent.putExtra("classes", this.schedule.classes as Serializable)
                        // The cast needs symbols to be an ArrayList at runtime; any other List
                        // type throws ClassCastException here.
                        intent.putExtra("symbols", this.schedule.symbols as ArrayList<Symbol>)
                        startActivity(intent)
                    }

                    vm.fragment = CheckFragment()
                    loadViewModelFragment("CHECK")
                })
            }
        }

        mFragManager = supportFragmentManager

        // Making bottom_appbar the action bar sends onCreateOptionsMenu's items to it and lets its
        // navigation icon open the side menu.
        setSupportActionBar(bottom_appbar)

        setupView()
        setupProfile()
        setupNotifications()
        click()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        // Kept so loadViewModelFragment can clear and refill the items for each tab. Until this
        // runs, vm.menu is null and that method leaves the menu alone.
        vm.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_bar_notification -> {
                openNotifications()
            }
            R.id.app_add_excuse -> {
                openSendExcuseInAdvance()
            }
            R.id.app_bar_calendar -> {
                // The calendar item's visibility follows the build flag, set when the menu is
                // filled and again here; a tap opens the calendar screen.
                val show = BuildConfig.isCalendar
                item.isVisible = show
                startActivity(Intent(this, CalendarActivity::class.java))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun openSendExcuseInAdvance() {
        val intent = Intent(this, SendExcuseActivity::class.java)
        intent.putExtra(EXCUSETYPE, true)
        // With no selected child, as for teachers or an empty list, the student extra is null.
        intent.putExtra("idStudent", vm.selectChild?.idStudent)
        startActivity(intent)
    }

    /**
     * After recreation the view model still holds the last fragment instance, which is reloaded
     * under the CHECK tag.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        loadViewModelFragment("CHECK")
    }

    private fun click() {
        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        // Each tab sets vm.fragment before loading, because loadViewModelFragment puts exactly
        // that instance into the container.
        rl1.setOnClickListener {
            vm.fragment = CheckFragment()
            loadViewModelFragment("CHECK")
        }

        rl2.setOnClickListener {
            vm.fragment = ExcuseFragment()
            loadViewModelFragment("EXCUSE")
        }

        // The adapter is rebuilt from the current childs on every open, so the picker reflects the
        // latest emitted list.
        rlSon.setOnClickListener {
            if (!::childs.isInitialized) return@setOnClickListener
            openChildDialog()
            val manager = LinearLayoutManager(
                    this, LinearLayoutManager.VERTICAL, false)
            dialogChild!!.lvchildsDialogAttendance.layoutManager = manager
            adapter = ChildAdapter(childs)
            dialogChild!!.lvchildsDialogAttendance.adapter = adapter
        }

        viewNotifications!!.clNotifications.setOnClickListener {
            closeNotifications()
        }
        viewMenu!!.clNavMenu.setOnClickListener {
            closeMenu()
        }

        viewMenu!!.rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            startActivity(intent)
        }
        viewNotifications!!.imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
        viewMenu!!.imgBackWhite.setOnClickListener {
            closeMenu()
        }
        viewMenu!!.rlAbout.setOnClickListener {
            // An empty URL falls back to the in-app about screen
            val url = ""
            if (url != "") {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(i)
            } else {
                val intent = Intent(this, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }
        viewMenu!!.rlPrivacy.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy-policy.html"))
            startActivity(i)
        }
        dialogChild!!.imgCloseChildDialogAttendance.setOnClickListener {
            closeChildDialog()
        }

        // A pick updates the initials, stores the selection and closes the picker, then recreates
        // the active fragment so it reads the new selectChild. The type follows the current
        // fragment's tag: if the excuse tab is showing, the tag is EXCUSE and a new ExcuseFragment
        // is loaded.
        dialogChild!!.lvchildsDialogAttendance.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                loadChild(childs[position])
                vm.selectChild = childs[position]
                closeChildDialog()
                if (vm.fragment!!.tag.toString() == "CHECK") {
                    vm.fragment = CheckFragment()
                    loadViewModelFragment("CHECK")
                } else {
                    vm.fragment = ExcuseFragment()
                    loadViewModelFragment("EXCUSE")
                }
            }
        })

        dialogChild!!.clCloseChildList.setOnClickListener {
            closeChildDialog()
        }

        // The floating button only finishes this activity.
        fab.setOnClickListener {
            finish()
        }

        imgAnalytics.setOnClickListener {
            if (!::childs.isInitialized) return@setOnClickListener
            val intent = Intent(this, AnalyticsActivity::class.java)
            intent.putExtra("childs", childs as Serializable)
            startActivity(intent)
        }
    }

    /**
     * Shows the first letter of name and of surname1; for example, name "Ab" and surname1 "Cd"
     * give "AC". An empty string in either throws StringIndexOutOfBoundsException.
     */
    private fun loadChild(child: Child) {
        lblSon.text = String.format("%s%s", child.name[0], child.surname1[0])
    }

    private fun setupView() {
        // statusBarColor only shows once translucency is cleared and the window draws system bar
        // backgrounds, hence these two flag changes first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resources.getColor(R.color.attendance)
    }

    /**
     * Replaces flAttendance with vm.fragment under myTag, then rebuilds the menu. CHECK shows
     * below1 and the standard menu. Any other tag shows below2, with the add-excuse menu for
     * user-type accounts, the standard menu for teachers and no items for other permissions. The
     * tag passed here is what closeChildDialog and the picker's item handler read back.
     */
    fun loadViewModelFragment(myTag: String) {
        val transaction = mFragManager!!.beginTransaction()
        transaction.replace(R.id.flAttendance, vm.fragment!!, myTag).commit()
        // Cleared first so that reinflating does not duplicate items.
        vm.menu?.clear()

        if (myTag == "CHECK") {
            below1.visibility = View.VISIBLE
            below2.visibility = View.INVISIBLE
            if (vm.menu != null)
            menuInflater.inflate(R.menu.menu_bottom, vm.menu)
        } else {
            below1.visibility = View.INVISIBLE
            below2.visibility = View.VISIBLE
            if (vm.menu != null) {
                val permission = userLogged!!.permission
                if (permission == UserTypes.USER.type) {
                    menuInflater.inflate(R.menu.menu_bottom_addexcuse, vm.menu)
                } else if (permission == UserTypes.TEACHER.type) {
                    menuInflater.inflate(R.menu.menu_bottom, vm.menu)
                }
            }
        }
        vm.menu?.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
    }

    /**
     * If notifications are open, back closes them. If the menu is not open, the default back runs.
     * If the menu is open, back closes it. The child picker is not checked here, so with only the
     * picker open, back runs the default action.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow) {
            super.onBackPressed()
        }
        if (viewMenu!!.isAttachedToWindow) {
            closeMenu()
        }
    }

    /**
     * Fills the menu header from userLogged, shows rows according to build flags and wires their
     * listeners. It runs again after a successful profile edit, which refreshes the name and photo
     * and replaces the listeners.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.imgProfile
        val imgBack = viewMenu!!.imgBackWhite
        val name = viewMenu!!.lblName
        val username = viewMenu!!.lblUsername

        val rlHome = viewMenu!!.rlHome
        val rlCalendar = viewMenu!!.rlCalendar
        val rlEditProfile = viewMenu!!.rlEditProfile
        val rlContact = viewMenu!!.rlContact

        val fb = viewMenu!!.facebook
        val twitter = viewMenu!!.twitter
        val instagram = viewMenu!!.instagram
        val linkedin = viewMenu!!.linkedin

        val logout = viewMenu!!.rlLogout
        val rlNotificationSettings = viewMenu!!.rlNotificationSettings
        val rlPaymentMethods = viewMenu!!.rlPaymentMethods
        val rlBooking = viewMenu!!.rlBooking
        val linearSocials = viewMenu!!.linearSocial
        val rlMyBookings = viewMenu!!.rlMyBookings

        viewMenu!!.rlAccessibility.setOnClickListener {
            val intent = Intent(this, AccessibilityActivity::class.java)
            startActivity(intent)
        }

        // Each row's presence is fixed by a build-time flag.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        linearSocials.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        Picasso.get().load(userLogged?.img).into(imgProfile)

        imgBack.setOnClickListener {
            closeMenu()
        }
        rlMyBookings.setOnClickListener {
            val intent = Intent(this, MyBookingsActivity::class.java)
            startActivity(intent)
        }
        name.text = userLogged?.name
        username.text = "${userLogged?.surname1} ${userLogged?.surname2}"
        rlHome.setOnClickListener {
            finish()
        }
        rlCalendar.setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        // This check hides the booking row when permission equals the CORPORATE_PASSENGER
        // constant's name, even if the build flag above showed it.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.name) {
            rlBooking.visibility = View.GONE
        }

        rlBooking.setOnClickListener {
            // A permission of "corporate" opens BookingActivity; every other permission opens
            // BookingServiceActivity.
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
            // Request code 2 is the one onActivityResult answers by reloading the profile.
            startActivityForResult(intent, 2)
        }
        rlContact.setOnClickListener {
            // ACTION_SENDTO with a mailto: URI offers only email apps. The subject uses the first
            // school's name, so userLogged needs at least one school or this throws.
            val i = Intent(Intent.ACTION_SENDTO)
            i.data = Uri.parse("mailto:")
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            i.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support " + userLogged!!.schools[0].school)
            startActivity(i)
        }
        fb.setOnClickListener {
            // Each social link opens only when the first school's URL for it is non-empty;
            // otherwise the tap does nothing.
            if (userLogged!!.schools[0].facebook != "") {
                val uri = Uri.parse(userLogged!!.schools[0].facebook)
                val like = Intent(Intent.ACTION_VIEW, uri)
                startActivity(like)
            }
        }
        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val uri = Uri.parse(userLogged!!.schools[0].twitter)
                val like = Intent(Intent.ACTION_VIEW, uri)
                startActivity(like)
            }
        }
        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val uri = Uri.parse(userLogged!!.schools[0].instagram)
                val like = Intent(Intent.ACTION_VIEW, uri)
                startActivity(like)
            }
        }
        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val uri = Uri.parse(userLogged!!.schools[0].linkedin)
                val like = Intent(Intent.ACTION_VIEW, uri)
                startActivity(like)
            }
        }
        logout.setOnClickListener {
            logOut(this)
            val i = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the back stack, so back from the login screen
            // cannot return here.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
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
     * Fetches notifications once when the screen is created and fills the panel's list. The clear
     * button asks the server to remove them and, on success, swaps in an empty adapter. A failed
     * clear is ignored, while a failed fetch shows an error toast.
     */
    private fun setupNotifications() {
        val recyNotification = viewNotifications!!.recyNotifications
        val imgBack = viewNotifications!!.imgBackWhiteNotif
        val lblEmpty = viewNotifications!!.lblEmptyNotif
        viewNotifications!!.imgClear.setOnClickListener {
            val call = buildApiClient(this)?.postRemoveNotifications("SchoolAttendanceTracker")
            call?.enqueue(object :  Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        // The empty adapter gets no click listener, and the empty label is shown.
                        val adapter = NotificationsAdapter(ArrayList(), this@AttendanceActivity)
                        recyNotification.adapter = adapter
                        lblEmpty.visibility = View.VISIBLE
                    }
                }
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })
        }

        // Force-unwrapped here, so a null client throws during setup. The clear button uses safe
        // calls instead and simply does nothing.
        val api = buildApiClient(this)!!
        api.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                if (response != null && response.isSuccessful) {
                    val list = response.body()

                    val manager = LinearLayoutManager(this@AttendanceActivity,
                            LinearLayoutManager.VERTICAL, false)
                    recyNotification.layoutManager = manager

                    // The body is force-unwrapped, so a successful response without a body throws.
                    val adapter = NotificationsAdapter(list!!, this@AttendanceActivity)
                    adapter.setClickListener(this@AttendanceActivity)
                    recyNotification.adapter = adapter

                    if (list.isEmpty()){
                        lblEmpty.visibility = View.VISIBLE
                    } else {
                        lblEmpty.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                StyleableToast.Builder(this@AttendanceActivity)
                        .text(getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
            }
        })

        imgBack.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * A booking takes precedence when both are present. It opens for result with code 3 and closes
     * the panel, while a payment opens its details and leaves the panel open.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable?)
            startActivityForResult(intent, 3)
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment as Serializable?)
            startActivity(intent)
        }
    }

    /**
     * Removes the blur and slides the picker out. It then reloads the fragment matching the
     * container's current tag, so the bottom menu matches the visible tab.
     */
    private fun closeChildDialog() {
        Blurry.delete(clBlurryAttendance as ViewGroup)
        TransitionManager.beginDelayedTransition(clAttendanceMain, Slide(Gravity.END))
        clAttendanceMain.removeView(dialogChild)

        val fragment = mFragManager?.findFragmentById(R.id.flAttendance)?.tag
        if (fragment == "EXCUSE") {
            loadViewModelFragment("EXCUSE")
        } else {
            loadViewModelFragment("CHECK")
        }
    }

    private fun openChildDialog() {
        // Blurry draws a tinted blur over clBlurryAttendance with radius 25, sampling 2 and a 500
        // ms fade. The picker itself goes into clAttendanceMain, above the blurred layout.
        Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.Red))
                .animate(500)
                .onto(clBlurryAttendance as ViewGroup)
        TransitionManager.beginDelayedTransition(clAttendanceMain, Slide(Gravity.END))
        clAttendanceMain.addView(dialogChild)
    }

    private fun openMenu() {
        // Opens only when neither overlay is attached, so the menu and the notifications panel
        // never show together.
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(resources.getColor(R.color.Red))
                    .animate(500)
                    .onto(clBlurryAttendance as ViewGroup)
            TransitionManager.beginDelayedTransition(clBlurryAttendance,
                    Slide(Gravity.START))
            clBlurryAttendance.addView(viewMenu)
        }
    }

    private fun closeMenu() {
        // No attachment check is made, so the blur is removed even when the menu is not showing.
        Blurry.delete(clBlurryAttendance as ViewGroup)
        TransitionManager.beginDelayedTransition(clBlurryAttendance,
                Slide(Gravity.START))
        clBlurryAttendance.removeView(viewMenu)
    }

    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(resources.getColor(R.color.Red))
                    .animate(500)
                    .onto(clBlurryAttendance as ViewGroup)
            TransitionManager.beginDelayedTransition(clBlurryAttendance, Slide(Gravity.END))
            clBlurryAttendance.addView(viewNotifications)
        }
    }

    private fun closeNotifications() {
        Blurry.delete(clBlurryAttendance as ViewGroup)
        TransitionManager.beginDelayedTransition(clBlurryAttendance, Slide(Gravity.END))
        clBlurryAttendance.removeView(viewNotifications)
    }

    /**
     * Only request 2 with RESULT_OK refreshes the profile; other results are passed to the
     * superclass alone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setupProfile()
        }
    }
}
