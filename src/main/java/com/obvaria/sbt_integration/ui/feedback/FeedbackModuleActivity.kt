/*
 * Shows a list of surveys fetched from the API; tapping one fetches that survey's questions and
 * opens FeedbackChannelActivity with them. The side menu and the notifications panel are each
 * inflated once in onCreate, filled right away, and then added to or removed from the root
 * clFeedback layout. A blur and a slide transition run each time one of them opens or closes. No
 * separate open flag is kept: openMenu, openNotifications and onBackPressed all check
 * isAttachedToWindow to learn which panel is showing, and the open methods only act when neither
 * panel is showing. BuildConfig feature flags and the logged-in user's permission decide which
 * menu rows and action bar items appear.
 */
package com.obvaria.sbt_integration.ui.feedback

import android.content.Intent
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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.SurveyFC
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.PaymentMethodsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import es.renvaria.recycleradapter.RecyclerAdapter

import java.io.Serializable
import java.text.SimpleDateFormat

import jp.wasabeef.blurry.Blurry

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackModuleActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {

    /**
     * Inflated once in onCreate and then never null. It is open exactly while it is attached to
     * clFeedback, so isAttachedToWindow doubles as its open state.
     */
    private var viewMenu: View? = null
    private var viewNotifications: View? = null
    /**
     * Assigned only inside a successful loadSurveys response, so reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * simpleDB parses the server's created timestamps and simplePretty turns them into a day
     * number and abbreviated month. Both use the default locale and are only touched from Retrofit
     * callbacks on the main thread.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val simplePretty = SimpleDateFormat("dd MMM")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_module)

        // Inflated with the bottom app bar as parent only for layout params; attachToRoot is
        // false, so the view stays detached until openMenu adds it.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu,
            findViewById(R.id.bottom_appbar), false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications,
            findViewById(R.id.bottom_appbar), false)
        // Must run after both inflations above, because setupProfile and setupNotifications
        // dereference viewMenu and viewNotifications with !!.
        setupProfile()
        setupNotifications()

        // Making the bottom app bar the action bar is what routes menu_bottom through
        // onCreateOptionsMenu and onOptionsItemSelected.
        setSupportActionBar(findViewById(R.id.bottom_appbar))

        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener {
            openMenu()
        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { finish() }
        // Sets the layout manager before the async survey load assigns an adapter.
        setupRecycler()
        loadSurveys()
    }

    /**
     * When buildApiClient returns null the safe calls skip the request and nothing is shown. An
     * unsuccessful status code is also ignored; only transport failures reach onFailure.
     */
    private fun loadSurveys() {
        val api = buildApiClient(this)
        api?.getSurveys()?.enqueue(object : Callback<List<SurveyFC>> {
            override fun onResponse(
                call: Call<List<SurveyFC>>,
                response: Response<List<SurveyFC>>
            ) {
                if (response.isSuccessful){
                    val surveyList = response.body()!!

                    // The adapter is built only once the list has arrived, and the bind override
                    // reads surveyList directly, so row count and row data come from the same
                    // list.
                    mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
                        surveyList, R.layout.item_note, ViewHolderImpl::class.java) {
                        override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                            viewHolder.lblTitle.text = surveyList[position].name
                            // created must match yyyy-MM-dd HH:mm:ss. Otherwise parse throws
                            // ParseException and binding fails.
                            viewHolder.lblDate.text = simplePretty.format(simpleDB.parse(surveyList[position].created))
                            viewHolder.view.setOnClickListener {
                                // Only the id is passed on; the questions come from a second
                                // request in loadQuestions.
                                loadQuestions(surveyList[position].idSurvey)
                            }
                        }
                    }
                    findViewById<RecyclerView>(R.id.rcSurveys).adapter = mAdapter

                }
            }

            override fun onFailure(call: Call<List<SurveyFC>>, t: Throwable) {
                StyleableToast.Builder(this@FeedbackModuleActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(-0x1).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        })
    }

    /**
     * Posts the survey id and, on success, passes the returned question list as the serializable
     * extra "survey" to FeedbackChannelActivity. A non-success response does nothing, and each tap
     * starts its own request.
     */
    fun loadQuestions(idSurvey: Int){
        val api = buildApiClient(this)
        api?.postInfoSurvey(idSurvey)?.enqueue(object : Callback<List<Survey>> {
            override fun onResponse(
                call: Call<List<Survey>>,
                response: Response<List<Survey>>
            ) {
                if(response.isSuccessful){
                    val intent = Intent(this@FeedbackModuleActivity, FeedbackChannelActivity::class.java)
                    intent.putExtra("survey", response.body() as Serializable)
                    startActivity(intent)
                }
            }

            // Only network-level failures show the connection error toast.
            override fun onFailure(call: Call<List<Survey>>, t: Throwable) {
                StyleableToast.Builder(this@FeedbackModuleActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(-0x1).backgroundColor(resources.getColor(R.color.Pink)).show()
            }

        })
    }

    private fun setupRecycler() {
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rcSurveys).layoutManager = manager
    }

    /**
     * Returning true shows the menu. The calendar item is hidden at creation when the isCalendar
     * flag is off.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                // The visibility is also applied when the menu is created, so with the flag off
                // the item is hidden before it can be tapped.
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                true
            }
            // Opens the notifications panel, which openNotifications refuses to do while the side
            // menu is showing.
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * At most one panel can be attached, because both open methods require neither to be. With
     * notifications open, the first branch closes them and the last check sees no menu. With the
     * menu open, super is skipped and the last check closes the menu. With neither open, super
     * runs the default back behaviour.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow) {
            super.onBackPressed()
        }
        if (viewMenu!!.isAttachedToWindow)
            closeMenu()
    }

    /**
     * Runs once in onCreate, so the image, name and surnames reflect userLogged at that moment.
     * The click handlers read userLogged when tapped.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val rlAbout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout)
        val imgFacebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val imgTwitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val imgInstagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val imgLinkedin = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlPaymentMethods = viewMenu!!.findViewById<RelativeLayout>(R.id.rlPaymentMethods)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)
        val rlAccessibility = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility)
        rlAccessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }
        // Each optional row is shown or removed from layout by its BuildConfig feature flag.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        Picasso.get().load(userLogged?.img).into(imgProfile)
        imgBackWhite.setOnClickListener {
            closeMenu()
        }
        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }
        lblName.text = userLogged?.name
        lblUsername.text = StringBuilder().append(userLogged?.surname1).append(" ").append(userLogged?.surname2).toString()
        rlHome.setOnClickListener { finish() }
        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }
        // Runs after the flag check above, so a corporate passenger never sees the booking row
        // even when isBookingService is on. Moving it before that line would let the flag show the
        // row again.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        }
        // A permission of exactly "corporate" opens BookingActivity; every other value opens
        // BookingServiceActivity.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate")
                startActivity(Intent(this, BookingActivity::class.java))
            else
                startActivity(Intent(this, BookingServiceActivity::class.java))
        }
        rlEditProfile.setOnClickListener {
            // Started with request code 2.
            startActivityForResult(
                Intent(this, EditProfileActivity::class.java),
                2
            )
        }
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The subject uses
        // the first school, so userLogged must be set and have at least one school.
        rlContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(
                Intent.EXTRA_EMAIL, arrayOf(emailSupport)
            )
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolBusTracker - Support ${userLogged!!.schools[0].school}"
            )
            startActivity(intent)
        }
        rlAbout.setOnClickListener {
            // A non-empty BuildConfig.about is opened as a URI in an external viewer; otherwise
            // the in-app AboutUsActivity is shown.
            val sNet = BuildConfig.about
            if (sNet != "") {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(sNet))
                startActivity(intent)
            } else {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
        }

        // Each social icon opens the matching link of the user's first school only when that link
        // is not empty. Tapping an icon whose link is empty does nothing.
        imgFacebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                val uri: Uri = Uri.parse(userLogged!!.schools[0].facebook)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
        imgTwitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val uri: Uri = Uri.parse(userLogged!!.schools[0].twitter)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
        imgInstagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val uri: Uri = Uri.parse(userLogged!!.schools[0].instagram)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
        imgLinkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val uri: Uri = Uri.parse(userLogged!!.schools[0].linkedin)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
        // Clears the session and then starts LoginActivity with NEW_TASK and CLEAR_TASK, which
        // removes this activity and the rest of the task from the back stack.
        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }
        rlPaymentMethods.setOnClickListener {
            startActivity(Intent(this, PaymentMethodsActivity::class.java))
        }
    }

    /**
     * Holds the title and date labels of an item_note row. view is kept so the bind step can
     * attach the row click listener.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTitle: TextView = view.findViewById(R.id.lblNoteTittle)
        val lblDate: TextView = view.findViewById(R.id.lblNoteDate)
    }

    /**
     * Fills the notifications panel at creation time, so its content is ready before the panel is
     * first opened.
     */
    private fun setupNotifications() {
        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        val imgClear = viewNotifications!!.findViewById<ImageView>(R.id.imgClear)
        // Asks the server to remove notifications for "FeedbackChannel". On success the list gets
        // an empty adapter and the empty label is shown, and any failure is ignored silently.
        imgClear.setOnClickListener{

            val api = buildApiClient(this)
            api?.postRemoveNotifications("FeedbackChannel")?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        val adapter = NotificationsAdapter(ArrayList(), this@FeedbackModuleActivity)
                        recyNotification.adapter = adapter
                        lblEmptyNotif.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })
        }
        val api = buildApiClient(this)
        // Requests notifications for the "android" platform. Unlike loadSurveys, this call uses !!
        // on the client.
        api!!.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                if (response != null && response.isSuccessful) {
                    val list = response.body()
                    val manager = LinearLayoutManager(
                        this@FeedbackModuleActivity,
                        RecyclerView.VERTICAL,
                        false
                    )
                    recyNotification.layoutManager = manager
                    // This activity is registered as the click listener, so taps come back through
                    // onBookingClick.
                    val adapter = NotificationsAdapter(list!!, this@FeedbackModuleActivity)
                    adapter.setClickListener(this@FeedbackModuleActivity)
                    recyNotification.adapter = adapter
                    // The empty label is shown for an empty list and hidden otherwise.
                    if (list.isEmpty()) {
                        lblEmptyNotif.visibility = View.VISIBLE
                    } else {
                        lblEmptyNotif.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                StyleableToast.Builder(this@FeedbackModuleActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(-0x1).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        })
        // The panel's back arrow closes it the same way the back button does.
        imgBackWhiteNotif.setOnClickListener { closeNotifications() }
    }

    /**
     * A booking takes precedence over a payment. A booking opens its details with request code 3
     * and closes the panel, a payment opens its details and leaves the panel open, and when both
     * are null nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if(booking != null){
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable)
            startActivityForResult(intent, 3)
            closeNotifications()
        }
        else{
            if(payment != null){
                val intent = Intent(this, PaymentDetailsActivity::class.java)
                intent.putExtra("payment", payment as Serializable)
                startActivity(intent)
            }
        }
    }

    /* NAV */
    private fun openMenu() {
        // Guarding on both panels keeps them from overlapping, which the branches in onBackPressed
        // rely on.
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            // Blurs the current content of clFeedback with a tint, radius 25, sampling 2 and a 500
            // ms animation. closeMenu removes the blur with Blurry.delete.
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.Red))
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.clFeedback) as ViewGroup)
            // The delayed transition must start before addView so that adding the menu animates as
            // a slide in from the start edge.
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.clFeedback), Slide(Gravity.START))
            findViewById<ConstraintLayout>(R.id.clFeedback).addView(viewMenu)
        }
    }

    private fun closeMenu() {
        // Does not check whether the menu is attached; removing a view that is not a child of the
        // layout leaves the layout unchanged.
        Blurry.delete(findViewById<ConstraintLayout>(R.id.clFeedback) as ViewGroup)
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.clFeedback), Slide(Gravity.START))
        findViewById<ConstraintLayout>(R.id.clFeedback).removeView(viewMenu)
    }

    //Open notifications
    private fun openNotifications() {
        // Uses the same guard as openMenu, but the panel slides in from the end edge, opposite to
        // the menu.
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.Red))
                .animate(500)
                .onto(findViewById<ConstraintLayout>(R.id.clFeedback) as ViewGroup)
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.clFeedback), Slide(Gravity.END))
            findViewById<ConstraintLayout>(R.id.clFeedback).addView(viewNotifications)
        }
    }

    /**
     * Undoes openNotifications: removes the blur, then slides the panel out toward the end edge.
     */
    private fun closeNotifications() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.clFeedback) as ViewGroup)
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.clFeedback), Slide(Gravity.END))
        findViewById<ConstraintLayout>(R.id.clFeedback).removeView(viewNotifications)
    }
}
