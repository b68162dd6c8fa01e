/*
 * Shows performance data for each child returned by getChildrenPerformance (exams, homework and
 * achievements), lets the user sign homework, and hosts a slide-in menu and notifications panel.
 * onCreate inflates the overlay views once and wires them. fillAchievements then fetches the
 * children; its callback stores them in childs, sets selectChild to the first one and calls
 * fillExams, which rebuilds both recycler views from selectChild. The tab clicks (rl1/rl2) and
 * picks in the child dialog change below1's visibility or selectChild and call fillExams again.
 * Overlays are added to and removed from clPerformance, with Blurry blurring what lies behind them
 * and deleting the blur on close.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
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
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.ExamHomeAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.PerformanceChildAdapter
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.obvaria.sbt_integration.ui.performance.model.Exam
import com.obvaria.sbt_integration.ui.performance.model.Homework
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.logOut
import com.github.gcacace.signaturepad.views.SignaturePad
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import com.obvaria.sbt_integration.utils.savebitmap

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_performance.*
import kotlinx.android.synthetic.main.dialog_child_list.view.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for the achievement, exam/homework and notification adapters, so taps
 * in those lists come back to the override methods below.
 */
class PerformanceActivity : AppCompatActivity(), AchievementAdapter.ClickListener,
    ExamHomeAdapter.ClickListener,
    NotificationsAdapter.ClickListener {

    /**
     * Assigned only in fillExams, so reading it before a child has been loaded throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: ExamHomeAdapter

    /**
     * Inflated once in onCreate and reused. Whether each one is attached to the window is how
     * openMenu, openNotifications and onBackPressed tell if that overlay is open.
     */
    var viewMenu: View? = null
    var viewNotifications: View? = null
    /**
     * Inflated with bottom_appbar only as the source of layout params; it is added to
     * clPerformance by openChildDialog, and its list and close controls are wired once in clicks.
     */
    private var dialogChild: View? = null
    var viewAchievement: View? = null

    /**
     * Stays null until fillAchievements gets a non-empty list. fillExams dereferences it with !!,
     * so every caller either checks it for null or sets it first.
     */
    var selectChild: PerformanceChild? = null

    var exams = ArrayList<Exam>()
    var homeworks = ArrayList<Homework>()

    /**
     * Replaced as a whole by each successful fetch. Positions picked in the child dialog index
     * into this list, and the whole list is passed on to the analytics screen.
     */
    var childs = ArrayList<PerformanceChild>()

    /**
     * The order of steps matters: the overlay views must be inflated before setupNotifications,
     * setupProfile and clicks look up children inside them, and the first data load starts before
     * any click can need it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_performance)

        // attachToRoot is false, so these views stay detached until the open methods add them to
        // clPerformance.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, clPerformance, false)
        viewNotifications =
            LayoutInflater.from(this).inflate(R.layout.nav_notifications, clPerformance, false)
        viewAchievement = LayoutInflater.from(this)
            .inflate(R.layout.dialog_achievement_details, clPerformance, false)

        dialogChild =
            LayoutInflater.from(this).inflate(R.layout.dialog_child_list, bottom_appbar, false)

        // Making the bottom app bar the action bar routes menu_bottom item taps to
        // onOptionsItemSelected and its navigation icon to the listener set in clicks.
        setSupportActionBar(findViewById(R.id.bottom_appbar))

        setupNotifications()
        setupProfile()
        fillAchievements()

        clicks()
    }

    /**
     * Rebuilds the exam/homework list and the achievement grid from selectChild. It runs again on
     * every tab switch and every child pick, so each call creates fresh adapters over the current
     * child's data.
     */
    private fun fillExams() {
        val recyLayoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyExamHome.layoutManager = recyLayoutManager
        val dividerItemDecoration = DividerItemDecoration(
            this,
            recyLayoutManager.orientation
        )
        if (recyExamHome.itemDecorationCount == 0) {
            recyExamHome.addItemDecoration(dividerItemDecoration)
        }
        // The third argument tells the adapter whether the first tab (below1) is the one showing,
        // so the same adapter serves both tabs.
        adapter = ExamHomeAdapter(
            selectChild!!.exams,
            selectChild!!.homework,
            below1.visibility == View.VISIBLE,
            this
        )
        adapter.setClickListener(this)
        recyExamHome.adapter = adapter

        // With a horizontal GridLayoutManager the span count of 2 means two rows, so achievements
        // scroll sideways in two lines.
        val manager = GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false)
        recyAchievement.layoutManager = manager
        val adapterAchivment = AchievementAdapter(selectChild!!.achievements, this)
        adapterAchivment.setClickListener(this)
        recyAchievement.adapter = adapterAchivment
    }

    override fun OnExamClick(v: View, position: Int, exam: Exam) {

    }

    /**
     * Opens a sign dialog for the tapped homework. Sending uploads the drawn signature for the
     * selected child's student id, and on success reloads all data through fillAchievements.
     */
    override fun onHomeworkClick(v: View, position: Int, homework: Homework) {
        // Only unsigned homework can be signed
        if (homework.sign == "") {
            val dialogConfirm = Dialog(this)
            dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogConfirm.setContentView(R.layout.dialog_sign_homework)

            val lblTitle: TextView = dialogConfirm.findViewById(R.id.lblTitle)
            val lblMark: TextView = dialogConfirm.findViewById(R.id.lblMark)
            val lblDescription: TextView = dialogConfirm.findViewById(R.id.lblDescription)

            val sigPad = dialogConfirm.findViewById(R.id.signaturePad) as SignaturePad

            val btnSend: Button = dialogConfirm.findViewById(R.id.btnSend)
            val btnDiscard: Button = dialogConfirm.findViewById(R.id.btnDiscard)
            val lblClear: TextView = dialogConfirm.findViewById(R.id.lblClear)

            lblTitle.text = homework.title
            lblDescription.text = homework.description

            // The description and mark rows are hidden when empty, so the dialog shows no blank
            // line or bare mark label.
            if (homework.description.isEmpty()) {
                lblDescription.visibility = View.GONE
            }

            lblMark.text = String.format(getString(R.string.mark), homework.mark)

            if (homework.mark.isEmpty()) {
                lblMark.visibility = View.GONE
            }

            // Clearing the pad makes isEmpty true again, so a cleared pad is refused by the send
            // button.
            lblClear.setOnClickListener { sigPad.clear() }

            btnSend.setOnClickListener {
                // A blank pad never reaches the network; the user gets a pink toast asking for a
                // signature instead.
                if (!sigPad.isEmpty) {
                    val bitmap = sigPad.signatureBitmap

                    // The bitmap is written to a file by savebitmap; that file
                    // becomes the request body, and its name becomes the multipart filename.
                    val file = savebitmap(bitmap)

                    // The signature is uploaded as a multipart image
                    val requestBody: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
                    // The server receives the image under the form field "sign".
                    val part: MultipartBody.Part =
                        MultipartBody.Part.createFormData("sign", file!!.name, requestBody)

                    // The ids come from selectChild and the tapped homework, so the signature is
                    // tied to the child currently on screen.
                    buildApiClient(this@PerformanceActivity)!!
                        .postSignHomework(selectChild!!.idStudent, homework.idHomework, part)
                        .enqueue(object : Callback<ResponseBody> {

                            override fun onResponse(
                                call: Call<ResponseBody>,
                                response: Response<ResponseBody>
                            ) {
                                if (response.isSuccessful) {
                                    StyleableToast.Builder(this@PerformanceActivity)
                                        .text(getString(R.string.homework_signed))
                                        .textColor(Color.WHITE)
                                        .backgroundColor(resources.getColor(R.color.green))
                                        .show()

                                    // Refetches every child so the homework shows as signed. This
                                    // also resets the selection to childs[0]: if the second child
                                    // was picked before signing, the screen goes back to the first
                                    // child.
                                    fillAchievements()

                                    // Dismissing alone would leave the blur from openDialog over
                                    // the page, so the blur is removed as well.
                                    dialogConfirm.dismiss()
                                    Blurry.delete(clPerformance)
                                } else {
                                    showConnectError()
                                }
                            }

                            // On failure the dialog stays open with a message, so the user can
                            // press send again.
                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                showConnectError()
                            }
                        })
                } else {
                    StyleableToast.Builder(this@PerformanceActivity)
                        .text(getString(R.string.must_sign_homework))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            }

            btnDiscard.setOnClickListener {
                dialogConfirm.dismiss()
                Blurry.delete(clPerformance)
            }

            // The window attributes are set after show(). The width is set to the full screen
            // width, and the transparent drawable replaces the default dialog background behind
            // the layout.
            dialogConfirm.show()
            dialogConfirm.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            dialogConfirm.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // A back press or a touch outside cancels the dialog without going through the
            // buttons, so this listener removes the blur on that path too.
            dialogConfirm.setOnCancelListener {
                Blurry.delete(clPerformance)
            }

            // The blur goes onto clPerformance behind the dialog; every close path above undoes it
            // with Blurry.delete.
            openDialog()
        }
    }

    /**
     * Shows the child's initials: a name starting with A and a surname1 starting with R give "AR".
     * Both strings must be non-empty, because [0] throws on an empty string.
     */
    private fun loadChild(child: PerformanceChild) {
        lblSon.text = String.format("%s%s", child.name[0], child.surname1[0])
    }

    private fun showConnectError() {
        StyleableToast.Builder(this)
            .text(getString(R.string.connect_error))
            .textColor(Color.WHITE)
            .backgroundColor(resources.getColor(R.color.Pink))
            .show()
    }

    /**
     * Wires the fixed controls once. It must run after dialogChild is inflated, since it reaches
     * into that view.
     */
    private fun clicks() {
        fab.setOnClickListener {
            finish()
        }

        // A new PerformanceChildAdapter is built on each open, so the picker lists whatever childs
        // holds after the latest fetch.
        rlSon.setOnClickListener {
            openChildDialog()

            val recyLayoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            dialogChild!!.lvchildsDialogAttendance.layoutManager = recyLayoutManager
            val adapterDialog = PerformanceChildAdapter(childs)
            dialogChild!!.lvchildsDialogAttendance.adapter = adapterDialog
        }

        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        // Switching tabs only toggles which underline is visible. The lists are rebuilt only once
        // a child is loaded, because fillExams dereferences selectChild.
        rl1.setOnClickListener {
            below1.visibility = View.VISIBLE
            below2.visibility = View.GONE

            if (selectChild != null) {
                fillExams()
            }
        }

        rl2.setOnClickListener {
            below1.visibility = View.GONE
            below2.visibility = View.VISIBLE

            if (selectChild != null) {
                fillExams()
            }
        }

        dialogChild!!.imgCloseChildDialogAttendance.setOnClickListener {
            closeChildDialog()
        }

        // selectChild is set before fillExams because fillExams reads it. The dialog then closes
        // so the new child's data shows.
        dialogChild!!.lvchildsDialogAttendance.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                loadChild(childs[position])
                selectChild = childs[position]

                fillExams()

                closeChildDialog()
            }
        })

        dialogChild!!.clCloseChildList.setOnClickListener {
            closeChildDialog()
        }

        // Passes the full children list, not only the selected child, to the analytics screen.
        imgAnalytics.setOnClickListener {
            val intent = Intent(this, AnalyticsPerformanceActivity::class.java)
            intent.putExtra("childs", childs)
            startActivity(intent)
        }
    }

    /**
     * Loads the list of PerformanceChild for the logged-in user. Only a successful, non-empty
     * response replaces childs and resets the view to the first child. An empty list or a failure
     * leaves the current state as it is.
     */
    fun fillAchievements() {
        buildApiClient(this)!!.getChildrenPerformance()
            .enqueue(object : Callback<List<PerformanceChild>> {

                override fun onResponse(
                    call: Call<List<PerformanceChild>>,
                    response: Response<List<PerformanceChild>>
                ) {
                    if (response.isSuccessful) {
                        if (response.body()!!.isNotEmpty()) {
                            childs = response.body() as ArrayList<PerformanceChild>

                            selectChild = childs[0]

                            loadChild(childs[0])

                            fillExams()
                        }

                    }
                }

                override fun onFailure(call: Call<List<PerformanceChild>>, t: Throwable) {
                    showConnectError()
                }
            })
    }

    /**
     * Shows the tapped achievement in a title-less dialog. Picasso loads the image into imgAch
     * asynchronously, so the text can appear before the picture.
     */
    override fun onAchievementClick(v: View, position: Int, achievement: Achievement) {
        val dialogConfirm = Dialog(this)
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConfirm.setContentView(R.layout.dialog_achievement_details)

        val imgAch: ImageView = dialogConfirm.findViewById(R.id.imgAch)
        val lblTitle: TextView = dialogConfirm.findViewById(R.id.lblTitle)
        val lblDescription: TextView = dialogConfirm.findViewById(R.id.lblDescription)
        val imgClose: ImageView = dialogConfirm.findViewById(R.id.imgClose)

        // The image source is achievement.image as given; it is passed straight to Picasso without
        // checks.
        Picasso.get().load(achievement.image).into(imgAch)
        lblTitle.text = achievement.title
        lblDescription.text = achievement.description

        imgClose.setOnClickListener {
            dialogConfirm.dismiss()
            Blurry.delete(clPerformance)
        }

        dialogConfirm.show()
        dialogConfirm.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialogConfirm.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // As with the homework dialog, cancelling by back press or outside touch must also clear
        // the page blur.
        dialogConfirm.setOnCancelListener {
            Blurry.delete(clPerformance)
        }

        openDialog()
    }

    /**
     * Blurs the whole page behind a dialog. Sampling 2 downscales the content by two before
     * blurring, and the blur fades in over 100 ms.
     */
    private fun openDialog() {
        Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.black))
            .animate(100)
            .onto(clPerformance)
    }

    /**
     * Mirrors openChildDialog: it removes the blur from clBlurryAttendance and slides the picker
     * out toward the end edge.
     */
    private fun closeChildDialog() {
        Blurry.delete(clBlurryAttendance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.END))
        clPerformance.removeView(dialogChild)
    }

    /**
     * Unlike the other overlays, this one blurs clBlurryAttendance rather than the whole
     * clPerformance.
     */
    private fun openChildDialog() {
        Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.Red))
            .animate(500)
            .onto(clBlurryAttendance)

        // beginDelayedTransition must come before addView so the insertion animates as a slide in
        // from the end edge.
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.END))
        clPerformance.addView(dialogChild)
    }

    /**
     * Fills the side menu from userLogged, hides entries according to build flags and user
     * permission, and wires navigation. It runs again from onActivityResult after a profile edit,
     * which refreshes the name and image and replaces the click listeners.
     */
    private fun setupProfile() {
        val imgProfile: SelectableRoundedImageView = viewMenu!!.findViewById(R.id.imgProfile)
        val imgBackWhite: SelectableRoundedImageView =
            viewMenu!!.findViewById(R.id.imgBackWhite)

        val lblName: TextView = viewMenu!!.findViewById(R.id.lblName)
        val lblUsername: TextView = viewMenu!!.findViewById(R.id.lblUsername)

        val rlHome: RelativeLayout = viewMenu!!.findViewById(R.id.rlHome)
        val rlCalendar: RelativeLayout = viewMenu!!.findViewById(R.id.rlCalendar)
        val rlEditProfile: RelativeLayout = viewMenu!!.findViewById(R.id.rlEditProfile)
        val rlContact: RelativeLayout = viewMenu!!.findViewById(R.id.rlContact)
        val rlAbout: RelativeLayout = viewMenu!!.findViewById(R.id.rlAbout)

        val rlAccessibility: RelativeLayout = viewMenu!!.findViewById(R.id.rlAccessibility)

        val facebook: ImageView = viewMenu!!.findViewById(R.id.facebook)
        val twitter: ImageView = viewMenu!!.findViewById(R.id.twitter)
        val instagram: ImageView = viewMenu!!.findViewById(R.id.instagram)
        val linkedin: ImageView = viewMenu!!.findViewById(R.id.linkedin)
        val rlLogout: RelativeLayout = viewMenu!!.findViewById(R.id.rlLogout)
        val rlNotificationSettings: RelativeLayout =
            viewMenu!!.findViewById(R.id.rlNotificationSettings)
        val rlPaymentMethods: RelativeLayout = viewMenu!!.findViewById(R.id.rlPaymentMethods)
        val rlBooking: RelativeLayout = viewMenu!!.findViewById(R.id.rlBooking)
        val linearSocial: ConstraintLayout = viewMenu!!.findViewById(R.id.linearSocial)
        val rlMyBookings: RelativeLayout = viewMenu!!.findViewById(R.id.rlMyBookings)

        rlAccessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // These flags are build-time constants, so which menu entries appear is fixed per build.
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
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        lblUsername.text = "${userLogged!!.surname1} ${userLogged!!.surname2}"

        rlHome.setOnClickListener {
            finish()
        }

        rlCalendar.setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        // This runs after the isBookingService check, so a corporate passenger never sees booking
        // even when the flag enables it.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        }

        // The permission string decides which of the two booking screens opens.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this, BookingActivity::class.java))
            } else {
                startActivity(Intent(this, BookingServiceActivity::class.java))
            }
        }

        rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            // Request code 2 is the one onActivityResult checks to refresh this menu.
            startActivityForResult(intent, 2)
        }

        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The subject reads the
        // first school, so schools must be non-empty.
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

        rlAbout.setOnClickListener {
            if ("" != "") {
                val browserIntent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("")
                    )
                startActivity(browserIntent)
            } else {
                val intent = Intent(this, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }

        // Each social icon opens the first school's URL for that network in a browser; when that
        // value is empty, the tap does nothing.
        facebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(userLogged!!.schools[0].facebook)
                    )
                )
            }
        }

        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(userLogged!!.schools[0].twitter)
                    )
                )
            }
        }

        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(userLogged!!.schools[0].instagram)
                    )
                )
            }
        }

        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(userLogged!!.schools[0].linkedin)
                    )
                )
            }
        }

        // CLEAR_TASK with NEW_TASK removes this screen and the rest of the back stack, so back
        // from the login screen cannot return here.
        rlLogout.setOnClickListener {
            logOut(this)

            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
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
     * Wires the notifications panel and loads its list once, when the activity is created. The
     * clear button empties it locally after a successful server call instead of refetching.
     */
    private fun setupNotifications() {
        val recyNotification: RecyclerView = viewNotifications!!.findViewById(R.id.recyNotifications)
        val imgBackWhiteNotif: ImageView = viewNotifications!!.findViewById(R.id.imgBackWhiteNotif)
        val imgClear: ImageView = viewNotifications!!.findViewById(R.id.imgClear)

        val lblEmptyNotif: TextView = viewNotifications!!.findViewById(R.id.lblEmptyNotif)

        imgClear.setOnClickListener {
            // After the server confirms removal, an empty adapter replaces the list and the empty
            // label is shown.
            buildApiClient(this)?.postRemoveNotifications("SchoolPerformanceTracker")
                ?.enqueue(object : Callback<ResponseBody> {

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful) {
                            val notificationsNotNull = arrayListOf<Notification>()

                            val adapter = NotificationsAdapter(
                                notificationsNotNull,
                                this@PerformanceActivity
                            )
                            recyNotification.adapter = adapter

                            lblEmptyNotif.visibility = View.VISIBLE
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
                })
        }

        // The notifications are requested for the "android" platform.
        buildApiClient(this)!!
            .getNotifications("android")
            .enqueue(object : Callback<List<Notification>> {

                override fun onResponse(
                    call: Call<List<Notification>>?,
                    response: Response<List<Notification>>?
                ) {
                    // The callback parameters are nullable here, so a null response is skipped
                    // before isSuccessful is read.
                    if (response != null && response.isSuccessful) {
                        val notificationsNotNull = response.body()

                        val recyLayoutManager =
                            LinearLayoutManager(this@PerformanceActivity, RecyclerView.VERTICAL, false)
                        recyNotification.layoutManager = recyLayoutManager
                        val adapter = NotificationsAdapter(
                            notificationsNotNull!!,
                            this@PerformanceActivity
                        )
                        adapter.setClickListener(this@PerformanceActivity)
                        recyNotification.adapter = adapter

                        // The empty label is shown or hidden to match the fetched list.
                        if (notificationsNotNull.isEmpty()) {
                            lblEmptyNotif.visibility = View.VISIBLE
                        } else {
                            lblEmptyNotif.visibility = View.GONE
                        }
                    }
                }

                // Failures of this fetch are reported to the user; the clear call fails without a
                // message.
                override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                    StyleableToast.Builder(this@PerformanceActivity)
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
     * Called from the notifications list: a notification carries a booking or a payment, and
     * booking is checked first. Only the booking path also closes the panel.
     */
    override fun onBookingClick(
        v: View,
        position: Int,
        booking: Booking?,
        payment: Payment?
    ) {
        if (booking != null) {
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking)
            startActivityForResult(intent, 3)
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment)
            startActivity(intent)
        }
    }

    /**
     * Fills the bottom app bar (set as the action bar in onCreate) with the menu_bottom items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    /**
     * The notification item opens the right-hand panel; the calendar item opens the calendar
     * screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens only when neither overlay is attached. This keeps one overlay at a time and avoids
     * adding viewMenu twice, which would throw because it already has a parent.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.BlueDark))
                .animate(500)
                .onto(clPerformance)

            TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.START))
            clPerformance.addView(viewMenu)
        }
    }

    /**
     * The blur is removed and the menu slides out toward the start edge, mirroring openMenu.
     */
    private fun closeMenu() {
        Blurry.delete(clPerformance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.START))
        clPerformance.removeView(viewMenu)
    }

    /**
     * Same guard as openMenu; this panel slides in from the end edge instead.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(resources.getColor(R.color.BlueDark))
                .animate(500)
                .onto(clPerformance)

            TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.END))
            clPerformance.addView(viewNotifications)
        }
    }

    private fun closeNotifications() {
        Blurry.delete(clPerformance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.END))
        clPerformance.removeView(viewNotifications)
    }

    /**
     * Back closes an open overlay before leaving the screen. The open guards make sure at most one
     * overlay is attached, so the order of the checks only sets priority.
     */
    override fun onBackPressed() {
        when {
            viewNotifications!!.isAttachedToWindow -> {
                closeNotifications()
            }
            viewMenu!!.isAttachedToWindow -> {
                closeMenu()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    /**
     * Only a successful return from edit profile (request 2) is handled; it refreshes the menu's
     * user details.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 2 && resultCode == RESULT_OK) {
            setupProfile()
        }
    }
}
