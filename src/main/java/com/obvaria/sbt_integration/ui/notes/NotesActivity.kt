/*
 * Shows the logged-in user's notes, split into pending and viewed lists, and hosts a side menu and
 * a notifications panel that slide over the screen. Notes come from getNotes() and are sorted into
 * the two lists according to userLogged.permission; each list gets its own NotesAdapter, with this
 * activity as click listener. The menu and notifications layouts are inflated once in onCreate and
 * are then added to or removed from the clNotes container, with a blur behind them, as the user
 * opens and closes them. The global userLogged must be set before this screen starts. Child
 * screens opened with request code 1 reload the notes on RESULT_OK, and those opened with code 2
 * refresh the profile views.
 */
package com.obvaria.sbt_integration.ui.notes

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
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
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.PaymentMethodsActivity
import com.obvaria.sbt_integration.ui.notes.adapter.NotesAdapter
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import jp.wasabeef.blurry.Blurry

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as click listener for note rows and for notification rows; the notification callback
 * handles bookings and payments.
 */
class NotesActivity : AppCompatActivity(), NotesAdapter.ClickListener,
    NotificationsAdapter.ClickListener {
    /**
     * Side menu layout; it is inflated once and stays detached until openMenu adds it to clNotes.
     */
    private lateinit var viewMenu: View
    /**
     * Notifications panel layout; its life cycle matches viewMenu, and it is added to clNotes by
     * openNotifications.
     */
    private lateinit var viewNotifications: View
    /**
     * True while the archived list is hidden; the show/hide label flips it after each tap.
     */
    private var isHide: Boolean = true
    /**
     * Intent extra key under which the tapped note is passed to DetailsNoteActivity.
     */
    private val EXTRA_NOTE: String = "EXTRA_NOTE"
    /**
     * The pending adapter holds this list; for teacher and corporate users it is replaced by the
     * response list on each load.
     */
    private var pendingNotes: ArrayList<NoteModel> = ArrayList()
    /**
     * Filled only for user and corporate passenger permissions; the other types leave it empty.
     */
    private var viewedNotes: ArrayList<NoteModel> = ArrayList()

    /**
     * The panel layouts must be inflated before the setup calls below, because those calls look up
     * child views inside viewMenu and viewNotifications.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes)

        // The bottom app bar is passed only to supply layout params; attachToRoot is false, so the
        // view stays detached until openMenu adds it.
        viewMenu = LayoutInflater.from(this).inflate(
            R.layout.nav_menu, findViewById(R.id.bottom_appbar),
            false
        )
        viewNotifications = LayoutInflater.from(this).inflate(
            R.layout.nav_notifications,
            findViewById(R.id.bottom_appbar), false
        )

        // Makes the bottom app bar the action bar, so onCreateOptionsMenu fills it with the menu
        // chosen for the user type.
        setSupportActionBar(findViewById(R.id.bottom_appbar))

        setupTransactionList()

        setupNotifications()

        initView()

        // setupProfile runs before clicks, so for rlEditProfile, rlCalendar, rlContact, rlHome and
        // rlLogout the listeners set in clicks replace the ones set here. A later call from
        // onActivityResult sets the setupProfile versions again.
        setupProfile()

        clicks()
    }

    /**
     * Changes the labels and sections shown according to the permission of the logged user. The
     * first check uses !!, so a null userLogged throws here.
     */
    private fun initView() {
        // Teachers and corporate users get only one list, filled by setupTransactionList. The
        // archive list, its title and the show/hide toggle are therefore removed, and the pending
        // title becomes a plain "notes" label.
        if (userLogged!!.permission == UserTypes.TEACHER.type || userLogged?.permission == UserTypes.CORPORATE.type) {
            findViewById<TextView>(R.id.lblArchievedNotes).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rcArchievedNotes).visibility = View.GONE
            findViewById<TextView>(R.id.lblShowAndHideNotes).visibility = View.GONE
            findViewById<TextView>(R.id.lblPendingNotes).text = getString(R.string.notes)
        }

        // Corporate and corporate passenger users share one tracker title, and university users
        // get another; any other type keeps the title from the layout.
        if (userLogged?.permission == UserTypes.CORPORATE.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            findViewById<TextView>(R.id.lblSchoolNotesTracker).text = "CorporateNotesTracker"
        }

        if (userLogged?.permission == UserTypes.UNIVERSITY.type) {
            findViewById<TextView>(R.id.lblSchoolNotesTracker).text = "UniNotesTracker"
        }
    }

    /**
     * Clears both lists and then fetches every note again; it runs on create and after a child
     * screen started with request code 1 returns RESULT_OK.
     */
    private fun setupTransactionList() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val layoutManager2 = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rcPendingNotes).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rcArchievedNotes).layoutManager = layoutManager2

        // On a reload, the adapters from the previous load still hold these same list objects, so
        // clearing them and notifying empties the rows shown until the response arrives.
        viewedNotes.clear()
        pendingNotes.clear()
        findViewById<RecyclerView>(R.id.rcPendingNotes).adapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.rcArchievedNotes).adapter?.notifyDataSetChanged()
        val service = buildApiClient(this)!!
        // The callback fills the lists and creates new adapters on each success. A response that
        // is not successful leaves both lists empty and keeps the old adapters.
        service.getNotes().enqueue(object : Callback<List<NoteModel>> {
            override fun onResponse(call: Call<List<NoteModel>>, response: Response<List<NoteModel>>) {
                if (response.isSuccessful) {
                    // User and corporate passenger notes are split by their read flag: read ones
                    // go to the archive and unread ones to the pending list. A null read flag
                    // throws at the !!.
                    when (userLogged?.permission) {
                        UserTypes.USER.type -> {
                            for (note in response.body()!! as List<NoteModel>) {
                                if (note.read!!)
                                    viewedNotes.add(note)
                                else
                                    pendingNotes.add(note)
                            }
                        }
                        UserTypes.CORPORATE_PASSENGER.type -> {
                            for (note in response.body()!! as List<NoteModel>) {
                                if (note.read!!)
                                    viewedNotes.add(note)
                                else
                                    pendingNotes.add(note)
                            }
                        }
                        // Teacher and corporate responses are not split; the body is cast and then
                        // used directly as the pending list.
                        UserTypes.TEACHER.type -> {
                            pendingNotes = response.body() as ArrayList<NoteModel>
                        }
                        UserTypes.CORPORATE.type -> {
                            pendingNotes = response.body() as ArrayList<NoteModel>
                        }
                        else -> {}
                    }

                    val pendingNotesAdapter = NotesAdapter(pendingNotes)
                    val viewedNotesAdapter = NotesAdapter(viewedNotes)
                    pendingNotesAdapter.setClickListener(this@NotesActivity)
                    viewedNotesAdapter.setClickListener(this@NotesActivity)
                    findViewById<RecyclerView>(R.id.rcPendingNotes).adapter = pendingNotesAdapter
                    findViewById<RecyclerView>(R.id.rcArchievedNotes).adapter = viewedNotesAdapter

                    // The pending list is sized to show every row: the item height in pixels times
                    // the row count. For example, 3 notes at an 80 px item height give 240, which
                    // is passed to changeParamsView with the pending RecyclerView.
                    val sizeReadyNotes =
                        resources.getDimension(R.dimen.item_note_height).toInt() * pendingNotes.size
                    changeParamsView(null, sizeReadyNotes, findViewById(R.id.rcPendingNotes))
                }
            }

            // A network failure shows a toast and leaves the lists as cleared above.
            override fun onFailure(call: Call<List<NoteModel>>, t: Throwable) {
                StyleableToast.Builder(this@NotesActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    /**
     * Opens the note details. For user and corporate passenger accounts it also records the note
     * in the global noteToSend and may mark the note as read on the server. University users and
     * unknown types get no action.
     */
    override fun onNoteClick(v: View, position: Int, note: NoteModel) {
        when (userLogged!!.permission) {
            UserTypes.USER.type -> {
                val intent = Intent(this@NotesActivity, DetailsNoteActivity::class.java)
                intent.putExtra(EXTRA_NOTE, note)
                // The note is stored in the global noteToSend as well as passed as an intent
                // extra.
                noteToSend = note
                val service = buildApiClient(this)!!
                // The read-marking call is always built, but it is sent only for unread notes
                // whose type is "info". The response is not checked, and failures are ignored.
                val call = service.postReadNote(note.idNote)
                if (note.type == "info" && !note.read!!) {
                    call.enqueue(object : Callback<ResponseBody?> {
                        override fun onResponse(
                            call: Call<ResponseBody?>,
                            response: Response<ResponseBody?>
                        ) {
                            response.isSuccessful
                        }

                        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
                    })
                }
                // Request code 1 means a RESULT_OK from the details screen reloads both lists
                // through onActivityResult.
                startActivityForResult(intent, 1)
            }
            // Teacher and corporate accounts only open the details, and nothing marks the note as
            // read.
            UserTypes.TEACHER.type -> {
                val intent = Intent(this@NotesActivity, DetailsNoteActivity::class.java)
                intent.putExtra(EXTRA_NOTE, note)
                startActivityForResult(intent, 1)
            }
            UserTypes.CORPORATE.type -> {
                val intent = Intent(this@NotesActivity, DetailsNoteActivity::class.java)
                intent.putExtra(EXTRA_NOTE, note)
                startActivityForResult(intent, 1)
            }
            UserTypes.CORPORATE_PASSENGER.type -> {
                val intent = Intent(this@NotesActivity, DetailsNoteActivity::class.java)
                intent.putExtra(EXTRA_NOTE, note)
                noteToSend = note
                val service = buildApiClient(this)!!
                val call = service.postReadNote(note.idNote)
                if (note.type == "info" && !note.read!!) {
                    call.enqueue(object : Callback<ResponseBody?> {
                        override fun onResponse(
                            call: Call<ResponseBody?>,
                            response: Response<ResponseBody?>
                        ) {
                            response.isSuccessful
                        }

                        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
                    })
                }
                startActivityForResult(intent, 1)
            }
            else -> {}
        }
    }

    /**
     * Sets up the app bar, the FAB, the menu header and the archive toggle. Because it runs after
     * setupProfile, its listeners replace those that setupProfile set on the same menu rows.
     */
    private fun clicks() {
        // The navigation icon of the bottom app bar opens the side menu; openMenu does nothing
        // while either panel is already shown.
        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener {
            openMenu()
        }

        Picasso.get().load(userLogged!!.img).into(viewMenu.findViewById<ImageView>(R.id.imgProfile))

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            finish()
        }

        val lblName = viewMenu.findViewById<TextView>(R.id.lblName)
        lblName.text = userLogged!!.name
        val lblUsername = viewMenu.findViewById<TextView>(R.id.lblUsername)
        lblUsername.text = "${userLogged!!.surname1} ${userLogged!!.surname2}"

        // A tap on the root container of either panel closes that panel.
        viewNotifications.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }
        viewMenu.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        // Request code 2 makes onActivityResult call setupProfile again after a successful edit,
        // so the name and picture are refreshed.
        viewMenu.findViewById<RelativeLayout>(R.id.rlEditProfile).setOnClickListener {
            val intent = Intent(this@NotesActivity, EditProfileActivity::class.java)
            startActivityForResult(intent, 2)
        }

        viewMenu.findViewById<RelativeLayout>(R.id.rlCalendar).setOnClickListener {
            val intent = Intent(this@NotesActivity, CalendarActivity::class.java)
            startActivity(intent)
        }

        // The mail subject includes the first school of the user, so this click requires
        // userLogged.schools to be non-empty.
        viewMenu.findViewById<RelativeLayout>(R.id.rlContact).setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolTrackerApp - Support ${userLogged!!.schools[0].school}"
            )

            startActivity(emailIntent)
        }

        viewMenu.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            val url = ""
            if (url != "") {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(browserIntent)
            } else {
                val intent = Intent(this@NotesActivity, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }

        viewMenu.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            val browserIntent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://appsite.example/privacy-policy.html")
                )
            startActivity(browserIntent)
        }

        viewMenu.findViewById<RelativeLayout>(R.id.rlHome).setOnClickListener {
            finish()
        }

        // This logout version sets RESULT_OK and finishes this screen; the setupProfile version
        // starts the login screen in a new task instead.
        viewMenu.findViewById<RelativeLayout>(R.id.rlLogout).setOnClickListener {
            logOut(this@NotesActivity)
            setResult(RESULT_OK)
            finish()
        }

        // Toggles the archived list. On show it first sizes the list to fit all viewed notes; for
        // example, 2 notes at an 80 px item height give 160. The size is recomputed on each show,
        // so it follows the latest load.
        findViewById<TextView>(R.id.lblShowAndHideNotes).setOnClickListener {
            if (isHide) {
                val sizeReadyNotes =
                    resources.getDimension(R.dimen.item_note_height).toInt() * viewedNotes.size
                changeParamsView(null, sizeReadyNotes, findViewById(R.id.rcArchievedNotes))
                findViewById<RecyclerView>(R.id.rcArchievedNotes).visibility = View.VISIBLE
                findViewById<TextView>(R.id.lblShowAndHideNotes).text = getString(R.string.hide)
            } else {
                findViewById<RecyclerView>(R.id.rcArchievedNotes).visibility = View.GONE
                findViewById<TextView>(R.id.lblShowAndHideNotes).text = getString(R.string.show)
            }

            // Flipped after both branches, so the next tap does the opposite.
            isHide = !isHide
        }
    }

    /**
     * Wires the side menu: build flags decide which entries are visible, the header shows the
     * user's picture and names, and each row gets its click action. It runs on create and again
     * after a profile edit returns RESULT_OK.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu.findViewById<RelativeLayout>(R.id.rlContact)
        val ivFacebook = viewMenu.findViewById<ImageView>(R.id.facebook)
        val ivTwitter = viewMenu.findViewById<ImageView>(R.id.twitter)
        val ivInstagram = viewMenu.findViewById<ImageView>(R.id.instagram)
        val ivLinkedin = viewMenu.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings =
            viewMenu.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlPaymentMethods = viewMenu.findViewById<RelativeLayout>(R.id.rlPaymentMethods)
        val rlBooking = viewMenu.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu.findViewById<RelativeLayout>(R.id.rlMyBookings)

        viewMenu.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener {
            val intent = Intent(this@NotesActivity, AccessibilityActivity::class.java)
            startActivity(intent)
        }

        // Each of these menu entries appears only when its BuildConfig flag is set.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            val intent = Intent(this@NotesActivity, MyBookingsActivity::class.java)
            startActivity(intent)
        }

        lblName.text = userLogged!!.name
        lblUsername.text = "${userLogged!!.surname1} ${userLogged!!.surname2}"

        rlHome.setOnClickListener {
            finish()
        }

        rlCalendar.setOnClickListener {
            val intent = Intent(this@NotesActivity, CalendarActivity::class.java)
            startActivity(intent)
        }

        // This runs after the flag check above, so corporate passengers never see the booking
        // entry, whatever the build flag says.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type)
            rlBooking.visibility = View.GONE

        // A permission equal to the literal "corporate" opens BookingActivity; any other value
        // opens BookingServiceActivity.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                val intent = Intent(this@NotesActivity, BookingActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this@NotesActivity, BookingServiceActivity::class.java)
                startActivity(intent)
            }
        }

        rlEditProfile.setOnClickListener {
            val intent = Intent(this@NotesActivity, EditProfileActivity::class.java)
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolBusTracker - Support ${userLogged!!.schools[0].school}"
            )

            startActivity(emailIntent)
        }

        // Each social icon reads its link from the first school of the user, so the schools list
        // must be non-empty; an icon with a blank link does nothing when tapped.
        ivFacebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                val uri = Uri.parse(userLogged!!.schools[0].facebook)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        ivTwitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val uri = Uri.parse(userLogged!!.schools[0].twitter)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        ivInstagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val uri = Uri.parse(userLogged!!.schools[0].instagram)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        ivLinkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val uri = Uri.parse(userLogged!!.schools[0].linkedin)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        // NEW_TASK together with CLEAR_TASK removes the existing task before the login screen
        // starts, so Back does not return here.
        rlLogout.setOnClickListener {
            logOut(this@NotesActivity)
            val intent = Intent(this@NotesActivity, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            val intent = Intent(this@NotesActivity, NotificationsSettingsActivity::class.java)
            startActivity(intent)
        }

        rlPaymentMethods.setOnClickListener {
            val intent = Intent(this@NotesActivity, PaymentMethodsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Picks the bottom bar menu by user type: teachers and corporate users get the menu with the
     * add-excuse action, and the other known types get the standard menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater

        when (userLogged!!.permission) {
            UserTypes.USER.type -> {
                inflater.inflate(R.menu.menu_bottom, menu)
            }
            UserTypes.TEACHER.type -> {
                inflater.inflate(R.menu.menu_bottom_addexcuse, menu)
            }
            UserTypes.CORPORATE.type -> {
                inflater.inflate(R.menu.menu_bottom_addexcuse, menu)
            }
            UserTypes.CORPORATE_PASSENGER.type -> {
                inflater.inflate(R.menu.menu_bottom, menu)
            }
            UserTypes.UNIVERSITY.type -> {
                inflater.inflate(R.menu.menu_bottom, menu)
            }
            else -> {}
        }

        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar

        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The note created here is shown in the list after a reload, because request code 1
            // triggers setupTransactionList on RESULT_OK.
            R.id.app_add_excuse -> {
                val intent = Intent(this@NotesActivity, CreateNoteTeacherActivity::class.java)
                startActivityForResult(intent, 1)
                true
            }
            R.id.app_bar_calendar -> {
                // The calendar item's visibility is set from the build flag when the menu is
                // created, and again here; a tap opens the calendar.
                item.isVisible = BuildConfig.isCalendar
                val intent = Intent(this@NotesActivity, CalendarActivity::class.java)
                startActivity(intent)
                true
            }
            // Opens the notifications panel, unless the menu or the panel is already on screen.
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Loads the notifications list into the panel and wires its clear and back buttons. The list
     * loads only once, at create time, and it is not refreshed when the panel opens.
     */
    private fun setupNotifications() {
        val recyNotification =
            viewNotifications.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmpty = viewNotifications.findViewById<TextView>(R.id.lblEmptyNotif)

        // Asks the server to remove the notifications. Only a successful response empties the list
        // and shows the empty label; a failure changes nothing on screen.
        viewNotifications.findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            val service = buildApiClient(this@NotesActivity)
            val call = service?.postRemoveNotifications("SchoolNotesTracker")

            call?.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    if (response.isSuccessful) {
                        val adapter = NotificationsAdapter(arrayListOf(), this@NotesActivity)
                        recyNotification.adapter = adapter
                        lblEmpty.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
            })
        }

        // The platform name is passed as the argument of getNotifications.
        val service = buildApiClient(this)!!
        val call = service.getNotifications("android")

        call.enqueue(object : Callback<List<Notification>> {
            override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                // A null body on a successful response throws at body!! below.
                if (response != null && response.isSuccessful) {
                    val body = response.body()

                    val layoutManager = LinearLayoutManager(this@NotesActivity, RecyclerView.VERTICAL, false)
                    recyNotification.layoutManager = layoutManager

                    val adapter = NotificationsAdapter(body!!, this@NotesActivity)
                    adapter.setClickListener(this@NotesActivity)
                    recyNotification.adapter = adapter

                    // The empty label shows only when the server returns no notifications.
                    if (body.isEmpty())
                        lblEmpty.visibility = View.VISIBLE
                    else
                        lblEmpty.visibility = View.GONE
                }
            }

            // A failure leaves the panel without a layout manager or adapter, and a toast is
            // shown.
            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                StyleableToast.Builder(this@NotesActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }

        })

        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * Handles a tap on a notification. When both a booking and a payment are present, the booking
     * wins and the payment is ignored.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this@NotesActivity, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking)
            // Request code 3 is not handled in onActivityResult, so returning from the booking
            // details triggers no reload.
            startActivityForResult(intent, 3)
            // Only the booking path closes the panel; the payment path leaves it open behind
            // PaymentDetailsActivity.
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this@NotesActivity, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment)
            startActivity(intent)
        }
    }

    /**
     * Only RESULT_OK responses for codes 1 and 2 have an effect: code 1 reloads the notes and code
     * 2 re-runs the profile setup. Other codes and results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setupTransactionList()
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            setupProfile()
        }
    }

    /**
     * Shows the side menu. Neither panel may already be attached, so the two overlays never stack
     * and the blur is not applied twice.
     */
    private fun openMenu() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                // Blurs and tints the notes container behind the menu with a 500 ms animation.
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(resources.getColor(R.color.Red))
                    .animate(500)
                    .onto(findViewById<ConstraintLayout>(R.id.clNotes) as ViewGroup)
                // The delayed transition must begin before addView; otherwise the menu appears at
                // once instead of sliding in from the start edge.
                TransitionManager.beginDelayedTransition(findViewById(R.id.clNotes), Slide(Gravity.START))

                findViewById<ConstraintLayout>(R.id.clNotes).addView(viewMenu)
            }
        }
    }

    /**
     * Removes the blur and slides the menu out. Callers reach it only while the menu is shown:
     * from its root, from its back arrow or from Back.
     */
    private fun closeMenu() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.clNotes) as ViewGroup)
        TransitionManager.beginDelayedTransition(findViewById(R.id.clNotes), Slide(Gravity.START))
        findViewById<ConstraintLayout>(R.id.clNotes).removeView(viewMenu)
    }

    /**
     * Works like openMenu, with the same guard against stacking, but for the notifications panel,
     * which slides in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(resources.getColor(R.color.Red))
                    .animate(500)
                    .onto(findViewById<ConstraintLayout>(R.id.clNotes) as ViewGroup)
                TransitionManager.beginDelayedTransition(findViewById(R.id.clNotes), Slide(Gravity.END))

                findViewById<ConstraintLayout>(R.id.clNotes).addView(viewNotifications)
            }
        }
    }

    /**
     * Works like closeMenu for the notifications panel, which slides back out toward the end edge.
     */
    private fun closeNotifications() {
        Blurry.delete(findViewById<ConstraintLayout>(R.id.clNotes) as ViewGroup)
        TransitionManager.beginDelayedTransition(findViewById(R.id.clNotes), Slide(Gravity.END))
        findViewById<ConstraintLayout>(R.id.clNotes).removeView(viewNotifications)
    }

    /**
     * Back closes whichever panel is open, and only leaves the screen when no panel is attached.
     */
    override fun onBackPressed() {
        when {
            // With notifications open, this branch closes them. The open guards keep the menu
            // detached in that case, so the check below does nothing.
            viewNotifications.isAttachedToWindow -> {
                closeNotifications()
            }
            // With no panel open, the default back behaviour runs.
            !viewMenu.isAttachedToWindow -> {
                super.onBackPressed()
            }
        }

        // With the menu open, the when block above does nothing, and this closes the menu instead
        // of leaving the screen.
        if (viewMenu.isAttachedToWindow) {
            closeMenu()
        }
    }
}
