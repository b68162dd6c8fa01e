/*
 * Lets a teacher pick one of their classes and browse and edit its exams, homework and student
 * achievements, all fetched from the API. onCreate inflates a side menu and starts getClasses. Its
 * result fills the class spinner, and each selection calls fillPerformance, whose response
 * replaces performanceTeacher and makes fillExams rebind the list for whichever of the three tabs
 * (below1, below2, below3) is visible. That tab visibility is shared state: the row adapters, the
 * options menu and the add actions all read it. The achievements tab opens a per-student dialog
 * whose assign button opens a second dialog; clicks there, gated by assignMode, assign an
 * achievement, and create or edit screens return through request code 1 to reload the class.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Activity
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
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentMethodsActivity
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementListAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementStudentAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.ExamHomeTeacherAdapter
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild
import com.obvaria.sbt_integration.ui.performance.model.Exam
import com.obvaria.sbt_integration.ui.performance.model.Homework
import com.obvaria.sbt_integration.ui.performance.model.PerformanceTeacher
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.performance.model.StudentHomework
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_performance_teacher.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as click listener for every adapter it builds, so exam, homework, student and achievement
 * rows all route into the overrides below; the two onAchievementClick overloads are told apart by
 * argument type, AchievementChild for a student row and Achievement for an achievement row.
 */
class PerformanceTeacherActivity : AppCompatActivity(), ExamHomeTeacherAdapter.ClickListener,
    AchievementStudentAdapter.ClickListener, AchievementListAdapter.ClickListener {

    /**
     * A new per-student dialog is built on each student click; the assign and unassign callbacks
     * look up its recycler, so they rely on it having been created first.
     */
    lateinit var dialogAssign: Dialog
    var viewMenu: View? = null
    var exams: ArrayList<Exam> = arrayListOf()
    var homeworks: ArrayList<Homework> = arrayListOf()
    var achievements: ArrayList<AchievementChild> = arrayListOf()
    /**
     * Empty until the first performance response arrives; fillExams, both dialogs and the add
     * actions read its lists, so an add before loading passes an empty students list.
     */
    var performanceTeacher = PerformanceTeacher(0, "", "", arrayListOf(), arrayListOf(), arrayListOf(), arrayListOf(),
            arrayListOf())
    /**
     * Kept in the same order as the spinner labels built in setupSpinners, so every
     * subjectClasses[spnClassChoose.selectedItemPosition] lookup maps the selected row to its
     * class id.
     */
    private var subjectClasses: ArrayList<SubjectTeacher> = arrayListOf()
    var classes: ArrayList<String> = arrayListOf()
    /**
     * Achievements of the student whose dialog is open; assign appends to it, unassign removes
     * from it by position, and the dialog is then rebound to it.
     */
    var achievementsThisChild: ArrayList<Achievement> = arrayListOf()
    /**
     * Student targeted by assign and unassign calls, set each time a student's dialog opens.
     */
    var idStudent = 0
    lateinit var dialogConfirm: Dialog
    /**
     * Only while this is true do clicks on an achievement row send an assign request.
     */
    var assignMode: Boolean = false
    /**
     * Most recent exam or homework adapter, replaced on every fillExams call outside the
     * achievements tab.
     */
    lateinit var adapter: ExamHomeTeacherAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_performance_teacher)
        // clPerformance is passed only to get layout params; with attachToRoot false the menu
        // stays off screen until openMenu adds it. setupProfile dereferences viewMenu, so this
        // inflate must come before it.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, clPerformance, false)
        setSupportActionBar(bottom_appbar)
        setupProfile()
        getClasses()
        clicks()
    }

    /**
     * Asynchronous; on a successful response the class list is replaced and the spinner built. A
     * failed call shows the error in a toast, while a non-successful HTTP response leaves the
     * spinner without classes.
     */
    private fun getClasses() {
        val api = buildApiClient(this@PerformanceTeacherActivity)
        api!!.getClasses().enqueue(object : Callback<List<SubjectTeacher>> {
            override fun onResponse(call: Call<List<SubjectTeacher>>, response: Response<List<SubjectTeacher>>) {
                if (response.isSuccessful) {
                    subjectClasses = response.body() as ArrayList<SubjectTeacher>
                    setupSpinners()
                }
            }

            override fun onFailure(call: Call<List<SubjectTeacher>>, t: Throwable) {
                Toast.makeText(this@PerformanceTeacherActivity, t.localizedMessage, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Builds the labels in the same order as subjectClasses, so position i always names
     * subjectClasses[i]. Setting the adapter selects position 0, and the spinner reports that
     * selection once laid out, so the first class loads without any user input.
     */
    private fun setupSpinners() {
        for (i in subjectClasses.indices) {
            classes.add(subjectClasses[i].className)
        }
        // The same layout serves as both the closed spinner view and each dropdown row, with the
        // text shown in lblTextSpinner.
        val adapter = ArrayAdapter(this@PerformanceTeacherActivity, R.layout.item_student_bus, R.id.lblTextSpinner, classes)
        adapter.setDropDownViewResource(R.layout.item_student_bus)
        spnClassChoose.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                fillPerformance(subjectClasses[position].idClass)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spnClassChoose.adapter = adapter
    }

    /**
     * Posts the class id and, on success, stores the result and rebuilds the list. Failures are
     * dropped silently, leaving the previous data on screen.
     */
    private fun fillPerformance(idClass: Int) {
        val api = buildApiClient(this@PerformanceTeacherActivity)
        api!!.postPerformanceTeacher(idClass).enqueue(object : Callback<PerformanceTeacher?> {
            override fun onResponse(call: Call<PerformanceTeacher?>, response: Response<PerformanceTeacher?>) {
                // Discards stale replies: if the user picks class 5 and then class 8, a late reply
                // for 5 finds 8 selected, and since 5 differs from 8 it is ignored.
                if (idClass != subjectClasses[spnClassChoose.selectedItemPosition].idClass) return
                if (response.isSuccessful) {
                    performanceTeacher = response.body()!!
                    fillExams()
                }
            }

            override fun onFailure(call: Call<PerformanceTeacher?>, t: Throwable) {}
        })
    }

    /**
     * Rebuilds the layout manager and adapter on every call, and is called both after data loads
     * and on each tab switch, so the list always shows the current performanceTeacher for the
     * visible tab.
     */
    private fun fillExams() {
        val llm = LinearLayoutManager(this@PerformanceTeacherActivity, RecyclerView.VERTICAL, false)
        recyExamHome.layoutManager = llm
        val dividerItemDecoration = DividerItemDecoration(this@PerformanceTeacherActivity, llm.orientation)
        // The divider decoration is added only on the first call. Tab switches and refreshes reuse
        // it.
        if (recyExamHome.itemDecorationCount == 0) recyExamHome.addItemDecoration(dividerItemDecoration)
        // The achievements tab lists students; the exam and homework tabs share one adapter type.
        if (below3.visibility == View.VISIBLE) {
            val adapterAch = AchievementStudentAdapter(performanceTeacher.students, this@PerformanceTeacherActivity)
            adapterAch.setClickListener(this)
            recyExamHome.adapter = adapterAch
        } else {
            // Both exams and homework are handed over; the flag is true only while the exam tab
            // (below1) is visible, which tells the adapter which of the two to show.
            adapter = ExamHomeTeacherAdapter(performanceTeacher.exams, performanceTeacher.homework, below1.visibility == View.VISIBLE, this@PerformanceTeacherActivity)
            adapter.setClickListener(this)
            recyExamHome.adapter = adapter
        }
    }

    /**
     * Each tab handler leaves exactly one of below1, below2 and below3 visible, rebinds the list,
     * and invalidates the options menu so onCreateOptionsMenu inflates that tab's add action.
     */
    private fun clicks() {
        fab.setOnClickListener { finish() }
        bottom_appbar.setNavigationOnClickListener { openMenu() }
        rl1.setOnClickListener {
            below1.visibility = View.VISIBLE
            below2.visibility = View.GONE
            below3.visibility = View.GONE
            fillExams()
            invalidateOptionsMenu()
        }
        rl2.setOnClickListener {
            below1.visibility = View.GONE
            below2.visibility = View.VISIBLE
            below3.visibility = View.GONE
            fillExams()
            invalidateOptionsMenu()
        }
        rl3.setOnClickListener {
            below1.visibility = View.GONE
            below2.visibility = View.GONE
            below3.visibility = View.VISIBLE
            fillExams()
            invalidateOptionsMenu()
        }
    }

    /**
     * Opens the shared create screen in edit mode for homework: "exam" false marks homework,
     * "object" carries the item and idClass the selected class. Request code 1 makes an OK result
     * reload the class.
     */
    override fun onHomeworkClick(v: View, position: Int, homework: StudentHomework) {
        val intent = Intent(this@PerformanceTeacherActivity, CreateExamActivity::class.java)
        intent.putExtra("exam", false)
        intent.putExtra("object", homework)
        intent.putExtra("students", homework.students)
        intent.putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
        startActivityForResult(intent, 1)
    }

    /**
     * Same as onHomeworkClick but with "exam" true, so the shared create screen edits an exam.
     */
    override fun OnExamClick(v: View, position: Int, exam: StudentExam) {
        val intent = Intent(this@PerformanceTeacherActivity, CreateExamActivity::class.java)
        intent.putExtra("exam", true)
        intent.putExtra("object", exam)
        intent.putExtra("students", exam.students)
        intent.putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
        startActivityForResult(intent, 1)
    }

    /**
     * Builds the student's achievement dialog and stores that student's list and id for later
     * assign and unassign calls. The dialog's assign button opens setupDialogConfirm for the same
     * student.
     */
    override fun onAchievementClick(v: View, position: Int, achievement: AchievementChild) {
        dialogAssign = Dialog(this@PerformanceTeacherActivity)
        dialogAssign.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAssign.setContentView(R.layout.dialog_achievement_student)
        val lblTitle = dialogAssign.findViewById<TextView>(R.id.lblTitle)
        val recyAch = dialogAssign.findViewById<RecyclerView>(R.id.recyAch)
        val imgClose = dialogAssign.findViewById<ImageView>(R.id.imgClose)
        val lblAssign = dialogAssign.findViewById<TextView>(R.id.lblAssign)
        achievementsThisChild = achievement.achievements as ArrayList<Achievement>
        idStudent = achievement.idStudent
        lblAssign.setOnClickListener { setupDialogConfirm(achievement) }
        // person_achieve is a format string that takes the student's name.
        lblTitle.text = java.lang.String.format(getString(R.string.person_achieve), achievement.name)
        val llm = LinearLayoutManager(this@PerformanceTeacherActivity, RecyclerView.VERTICAL, false)
        recyAch.layoutManager = llm
        val dividerItemDecoration = DividerItemDecoration(this@PerformanceTeacherActivity, llm.orientation)
        recyAch.addItemDecoration(dividerItemDecoration)
        var list = arrayListOf<Achievement>()
        // Picks the clicked child's own achievements only when that student id appears in
        // performanceTeacher.students; otherwise the dialog opens with an empty list.
        for (student in performanceTeacher.students) if (student.idStudent == achievement.idStudent) list = achievement.achievements as ArrayList<Achievement>
        val adapter = AchievementListAdapter(list, true, this@PerformanceTeacherActivity)
        adapter.setClickListener(this)
        recyAch.adapter = adapter
        // Closing by the icon also removes the blur that openDialog lays over the screen.
        imgClose.setOnClickListener {
            dialogAssign.dismiss()
            Blurry.delete(clPerformance)
        }
        dialogAssign.show()
        val window = dialogAssign.window
        val wlp = window!!.attributes
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A transparent window background lets the dialog layout's own shape show instead of the
        // default frame.
        dialogAssign.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back or an outside touch cancels the dialog, and this removes the blur in that case too.
        dialogAssign.setOnCancelListener { Blurry.delete(clPerformance) }
        // The blur is drawn onto clPerformance behind the dialog once the dialog is shown.
        openDialog()
    }

    /**
     * Opens a second dialog on the same layout, listing every achievement in
     * performanceTeacher.achievements, and relabels the assign button as cancel. Row clicks land
     * in onAchievementClick(Achievement) and act only while assignMode is set. This dialog neither
     * adds nor removes blur, so the student dialog's blur stays in place.
     */
    private fun setupDialogConfirm(ach: AchievementChild) {
        // Assign mode stays on until the confirm dialog closes, by cancel, a successful assign,
        // the close icon or back.
        assignMode = true
        dialogConfirm = Dialog(this@PerformanceTeacherActivity)
        // Any dismissal, including the one after a successful assign, turns assign mode off.
        dialogConfirm.setOnDismissListener { assignMode = false }
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConfirm.setContentView(R.layout.dialog_achievement_student)
        val lblTitle = dialogConfirm.findViewById<TextView>(R.id.lblTitle)
        val recyAch = dialogConfirm.findViewById<RecyclerView>(R.id.recyAch)
        val imgClose = dialogConfirm.findViewById<ImageView>(R.id.imgClose)
        val lblAssign = dialogConfirm.findViewById<TextView>(R.id.lblAssign)
        lblAssign.text = getString(R.string.cancel)
        lblAssign.setOnClickListener {
            assignMode = false
            dialogConfirm.dismiss()
        }
        lblTitle.text = java.lang.String.format(getString(R.string.person_achieve), ach.name)
        val llm = LinearLayoutManager(this@PerformanceTeacherActivity, RecyclerView.VERTICAL, false)
        recyAch.layoutManager = llm
        val dividerItemDecoration = DividerItemDecoration(this@PerformanceTeacherActivity, llm.orientation)
        recyAch.addItemDecoration(dividerItemDecoration)
        val adapter = AchievementListAdapter(performanceTeacher.achievements, false, this@PerformanceTeacherActivity)
        adapter.setClickListener(this)
        recyAch.adapter = adapter
        imgClose.setOnClickListener {
            dialogConfirm.dismiss()
        }
        dialogConfirm.show()
        val window = dialogConfirm.window
        val wlp = window!!.attributes
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Row clicks from both dialogs arrive here because both adapters use this activity as
     * listener; student-dialog clicks are ignored while assign mode is off.
     */
    override fun onAchievementClick(v: View, position: Int, achievement: Achievement) {
        // Clicks only assign while the confirm dialog has switched on assign mode
        if (assignMode) {
            val api = buildApiClient(this@PerformanceTeacherActivity)
            // Assigns the clicked achievement to idStudent; for example, opening student 12 and
            // tapping achievement 3 posts (3, 12).
            api!!.postAssignAchievement(achievement.idAchievement, idStudent).enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.isSuccessful) {
                        assignMode = false
                        // Reloads the class in the background, while the open student dialog is
                        // updated at once from the local list.
                        fillPerformance(subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                        achievementsThisChild.add(achievement)
                        val adapter = AchievementListAdapter(achievementsThisChild, true, this@PerformanceTeacherActivity)
                        adapter.setClickListener(this@PerformanceTeacherActivity)
                        val recyAch = dialogAssign.findViewById<RecyclerView>(R.id.recyAch)
                        recyAch.adapter = adapter
                        // Closing the confirm dialog also clears assign mode through its dismiss
                        // listener.
                        dialogConfirm.dismiss()
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    Toast.makeText(this@PerformanceTeacherActivity, t.localizedMessage, Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * Unassigns the achievement from idStudent. position is the row position in the student
     * dialog, and removeAt applies it to achievementsThisChild, so both lists must stay in the
     * same order; rebinding a fresh adapter after each change keeps them aligned. Failures are
     * ignored.
     */
    override fun onRemoveAchievement(position: Int, achievement: Achievement) {
        val api = buildApiClient(this@PerformanceTeacherActivity)
        api!!.postUnassignAchievement(achievement.idAchievement, idStudent).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful) {
                    fillPerformance(subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                    achievementsThisChild.removeAt(position)
                    val adapter = AchievementListAdapter(achievementsThisChild, true, this@PerformanceTeacherActivity)
                    adapter.setClickListener(this@PerformanceTeacherActivity)
                    val recyAch = dialogAssign.findViewById<RecyclerView>(R.id.recyAch)
                    recyAch.adapter = adapter
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
        })
    }

    /**
     * Blurs clPerformance with a black tint over 100 ms; Blurry.delete in the close and cancel
     * handlers removes it.
     */
    private fun openDialog() {
        Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(ContextCompat.getColor(this, R.color.black))
                .animate(100)
                .onto(clPerformance)
    }

    /**
     * Wires the side menu: BuildConfig flags choose which entries show, the header comes from
     * userLogged, and each entry opens its screen or link.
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
        val rlAbout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout)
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

        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE


        Picasso.get().load(userLogged!!.img).into(imgProfile)
        imgBackWhite.setOnClickListener { closeMenu() }
        rlMyBookings.setOnClickListener {
            val intent = Intent(this@PerformanceTeacherActivity, MyBookingsActivity::class.java)
            startActivity(intent)
        }
        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2
        rlHome.setOnClickListener { finish() }
        rlCalendar.setOnClickListener {
            val intent = Intent(this@PerformanceTeacherActivity, CalendarActivity::class.java)
            startActivity(intent)
        }

        // Runs after the BuildConfig flag is applied, so corporate passengers never see booking
        // even when the flag enables it.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            rlBooking.visibility = View.GONE
        }
        rlBooking.setOnClickListener {
            // The user's permission chooses between the two booking flows.
            if (userLogged?.permission == "corporate") {
                val intent = Intent(this@PerformanceTeacherActivity, BookingActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this@PerformanceTeacherActivity, BookingServiceActivity::class.java)
                startActivity(intent)
            }
        }
        rlEditProfile.setOnClickListener {
            val intent = Intent(this@PerformanceTeacherActivity, EditProfileActivity::class.java)
            // Request code 2 is not handled in onActivityResult, so returning from profile editing
            // reloads nothing here.
            startActivityForResult(intent, 2)
        }
        rlContact.setOnClickListener {
            // ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the subject reads
            // schools[0], so the user is expected to have at least one school.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support " + userLogged!!.schools[0].school)
            startActivity(intent)
        }
        rlAbout.setOnClickListener {
            if ("" != "") {
                val url = ""
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(i)
            } else {
                val intent = Intent(this@PerformanceTeacherActivity, AboutUsActivity::class.java)
                startActivity(intent)
            }
        }
        facebook.setOnClickListener {
            // Each social icon opens its link only when the first school has a non-empty value for
            // it.
            if (userLogged!!.schools[0].facebook != "") {
                val uris = Uri.parse(userLogged!!.schools[0].facebook)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }
        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val uris = Uri.parse(userLogged!!.schools[0].twitter)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }
        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val uris = Uri.parse(userLogged!!.schools[0].instagram)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }
        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val uris = Uri.parse(userLogged!!.schools[0].linkedin)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }
        rlLogout.setOnClickListener {
            logOut(this@PerformanceTeacherActivity)
            val intent = Intent(this@PerformanceTeacherActivity, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK drops this activity and its back stack, so back from the
            // login screen cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        rlNotificationSettings.setOnClickListener {
            val intent = Intent(this@PerformanceTeacherActivity, NotificationsSettingsActivity::class.java)
            startActivity(intent)
        }
        rlPaymentMethods.setOnClickListener {
            val intent = Intent(this@PerformanceTeacherActivity, PaymentMethodsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Inflates the add action matching the visible tab; tab handlers call invalidateOptionsMenu so
     * this runs again after each switch. With no tab visible the menu stays empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        if (below1.visibility == View.VISIBLE) {
            inflater.inflate(R.menu.menu_bottom_addexam, menu)
        } else if (below2.visibility == View.VISIBLE) {
            inflater.inflate(R.menu.menu_bottom_addhomework, menu)
        } else if (below3.visibility == View.VISIBLE) {
            inflater.inflate(R.menu.menu_bottom_addachievement, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_add_exam -> {
                // Guarded because the class id is read from the spinner, which has no rows until
                // classes load. Unlike the row clicks, no "object" extra is sent.
                if (subjectClasses.isNotEmpty()) {
                    val intent = Intent(this@PerformanceTeacherActivity, CreateExamActivity::class.java)
                    intent.putExtra("exam", true)
                    intent.putExtra("students", performanceTeacher.students)
                    intent.putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                    startActivityForResult(intent, 1)
                }
                true
            }
            R.id.app_add_homework -> {
                if (subjectClasses.isNotEmpty()) {
                    val intent = Intent(this@PerformanceTeacherActivity, CreateExamActivity::class.java)
                    intent.putExtra("exam", false)
                    intent.putExtra("students", performanceTeacher.students)
                    intent.putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                    startActivityForResult(intent, 1)
                }
                true
            }
            R.id.app_add_achievement -> {
                // Achievement creation is not guarded by class loading and passes only the images
                // from performanceTeacher, so before the first response that list is empty.
                val intent = Intent(this@PerformanceTeacherActivity, CreateAchievementActivity::class.java)
                intent.putExtra("images", performanceTeacher.images)
                startActivityForResult(intent, 1)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openMenu() {
        // The attachment check keeps the menu from being added twice, since adding a view that
        // already has a parent throws.
        if (!viewMenu!!.isAttachedToWindow) {
            Blurry.with(this@PerformanceTeacherActivity)
                    .radius(25)
                    .sampling(2)
                    .color(ContextCompat.getColor(this@PerformanceTeacherActivity, R.color.BlueDark))
                    .animate(500)
                    .onto(clPerformance)
            // The transition must begin before addView so the menu slides in from the start edge
            // instead of appearing at once.
            TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.START))
            clPerformance.addView(viewMenu)
        }
    }

    /**
     * Reverses openMenu: removes the blur and slides the menu out.
     */
    private fun closeMenu() {
        Blurry.delete(clPerformance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.START))
        clPerformance.removeView(viewMenu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 covers the create and edit screens for exams, homework and achievements.
        // Any OK result reloads the selected class once classes are loaded. The edit-profile
        // result (2) is ignored here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && subjectClasses.isNotEmpty()) {
            // Reloads whichever class the spinner shows now, which may differ from the one the
            // child screen was opened for.
            fillPerformance(subjectClasses[spnClassChoose.selectedItemPosition].idClass)
        }
    }
}
