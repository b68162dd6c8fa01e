/*
 * Shows one lesson and its students, lets the teacher start the lesson through a confirmation
 * dialog, marks students present when their NFC tag is read, and posts the attendance to the
 * server. The lesson and the attendance symbols arrive as intent extras, and the lesson's started
 * flag decides which buttons are enabled and whether tag reading runs. A tag read arrives with the
 * launch intent or, through foreground dispatch, in onNewIntent. It passes a repeat-read check,
 * edits the shared student objects and then rebuilds the list adapter. Save posts either a start
 * call or an update call and closes with RESULT_OK on success.
 */
package com.obvaria.sbt_integration.ui.sat

import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.adapter.StudentAdapter
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast

import kotlinx.android.synthetic.main.activity_setup_class.*
import kotlinx.android.synthetic.main.dialog_start_class.*

import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetupClassActivity : AppCompatActivity(), StudentAdapter.ChangeChildStateClickListener {

    /**
     * Read from the CLASS extra before any setup step runs. Its students are the same objects the
     * adapter shows and the NFC handler edits, so those edits are what the save calls send.
     */
    lateinit var lesson: SubjectTeacher
    /**
     * Used only to stamp hourStarted as year-month-day with 24-hour time.
     */
    var simpleDB: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Set only in the start dialog, together with firstTime. startLessonFirstTime runs only when
     * firstTime is true, so it always finds this initialized.
     */
    lateinit var hourStarted: String

    /**
     * Element 0 is copied onto every student whose tag matches, so it acts as the present symbol
     * and must exist when a tag is read.
     */
    var symbols: ArrayList<Symbol> = ArrayList()

    /**
     * True only after the start dialog is confirmed here. It sends Save to the start endpoint
     * instead of the update endpoint.
     */
    var firstTime = false

    /*NFC*/
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Created only once the lesson is started, in onCreate or startNFC. onResume hands it to
     * foreground dispatch.
     */
    private var nfcPendingIntent: PendingIntent? = null
    /**
     * False when the device has no NFC adapter. Every NFC step checks it together with isNfc,
     * which this class does not change.
     */
    private var isNfcSupported = true
    private var isNfc = true

    /*Time for delays the reading NFC*/
    private var lastSyncStudent: String = ""
    /**
     * Held in seconds. Zero means no tag has been accepted yet.
     */
    private var lastSyncTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_class)

        /*Validate NFC*/
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        isNfcSupported = nfcAdapter != null

        // Both extras are cast without a null check, so the activity must be started with them.
        lesson = intent?.getSerializableExtra("CLASS") as SubjectTeacher
        symbols = intent?.getSerializableExtra("symbols") as ArrayList<Symbol>

        /*Validate if the class is started*/
        if (isNfc && isNfcSupported) {
            if (lesson.started) {
                // The single-top flag makes later tag dispatches reuse this instance and arrive in
                // onNewIntent.
                nfcPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0
                )
                // Handles a tag carried by the launch intent when the lesson is already started.
                processIntent(intent)
            }
        }

        // These steps run after the extras are read, because each of them reads lesson.
        setupStudentList()
        setupView()
        setupLessonData()
        clicks()
    }


    private fun setupLessonData() {
        // Hour and minute come from splitting the time on colons, and %S upper-cases the marker.
        // For example, "14:30:00" gives "14:30 PM - " followed by the subject. An hour of 12 or
        // less gives AM, and the hour stays in 24-hour form.
        lblDateNameSetupClass.text = String.format(
            "%s:%s %S - %s",
            lesson.time.split(":").get(0),
            lesson.time.split(":").get(1),
            if (lesson.time.split(":").get(0).toInt() > 12) "PM" else "AM",
            lesson.subject
        )

        lblTeacherNameSetupClass.text = lesson.className
    }

    /**
     * Called right after the start dialog. The activity is already resumed by then, so it enables
     * dispatch here instead of waiting for onResume, and then re-checks the launch intent.
     */
    fun startNFC() {
        /*Validate NFC*/
        if (isNfc && isNfcSupported) {
            if (lesson.started) {
                nfcPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0
                )
                nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, null, null)
                processIntent(intent)
            }
        }
    }

    fun setupView() {
        // Started lesson: the state button is locked green and Discard and Save are enabled. Not
        // started: only the state button is enabled, so the lesson must be started before saving.
        if (lesson.started) {
            setupBottom(
                btnStateSetupClass, getString(R.string.started),
                resources.getColor(R.color.GreenDark), false
            )
            setupBottom(
                btnDiscardSetupClass,
                getString(R.string.discard), 0, true
            )
            setupBottom(
                btnSaveNotifySetupClass, getString(R.string.save_notify),
                resources.getColor(R.color.attendance), true
            )
            btnDiscardSetupClass.setTextColor(resources.getColor(R.color.attendance))
        } else if (!lesson.started) {
            setupBottom(
                btnStateSetupClass, getString(R.string.not_started),
                resources.getColor(
                    R.color.Grey
                ), true
            )
            setupBottom(
                btnDiscardSetupClass,
                getString(R.string.discard), 0, false
            )
            setupBottom(
                btnSaveNotifySetupClass, getString(R.string.save_notify),
                resources.getColor(R.color.Grey), false
            )
            btnDiscardSetupClass.setTextColor(resources.getColor(R.color.Grey))
        }
    }

    fun setupStudentList() {
        // A new adapter is built so it receives the current started flag. It is called again after
        // the lesson is started.
        val myAdapter = StudentAdapter(
            lesson.students, lesson.started, symbols
        )
        myAdapter.setChangeChildStateClickListener(this)

        rcChildsSetupClass.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rcChildsSetupClass.adapter = myAdapter
    }

    private fun clicks() {

        imgCloseSetupClass.setOnClickListener { finish() }

        btnSaveNotifySetupClass.setOnClickListener {
            // firstTime picks the endpoint: the start call carries hourStarted, while the update
            // call has no time.
            if (firstTime)
                startLessonFirstTime()
            else
                updateLesson()
        }

        btnStateSetupClass.setOnClickListener {
            // Only a lesson that is not started opens the dialog. Once started, setupView disables
            // this button.
            if (!lesson.started) {
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_start_class)

                /*Set class data*/
                dialog.lblDateNameDialogClass.text = String.format(
                    "%s:%s %S - %s",
                    lesson.time.split(":").get(0),
                    lesson.time.split(":").get(1),
                    if (lesson.time.split(":").get(0).toInt() > 12) "PM" else "AM",
                    lesson.subject
                )

                // Any null part of the logged user is printed as the text null.
                dialog.lblTeacherNameSurnameDialogClass.text = String.format(
                    "%s %s %s",
                    userLogged?.name, userLogged?.surname1, userLogged?.surname2
                )

                dialog.btnStartClassDialogClass.setOnClickListener {
                    /*Method for change the state of this lesson*/

                    lesson.started = true
                    // firstTime and hourStarted are set together, so the next Save posts this
                    // start time. lesson.started is already true here, and setupStudentList,
                    // setupView and startNFC below rely on that.
                    firstTime = true

                    hourStarted = simpleDB.format(Date())

                    setupBottom(
                        btnStateSetupClass, getString(R.string.started),
                        resources.getColor(R.color.GreenDark), false
                    )

                    /*Re call setupStudentList*/
                    setupStudentList()
                    setupView()
                    dialog.dismiss()

                    /*Start NFC*/
                    startNFC()
                }

                dialog.btnDiscardClassDialogClass.setOnClickListener { dialog.dismiss() }

                dialog.show()

                val window = dialog.window

                // Styled after show(), so the dialog spans the screen width, fits its content in
                // height and has a transparent window background.
                val attributes = window!!.attributes
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

        }

        // Leaves without setting a result, so nothing is sent.
        btnDiscardSetupClass.setOnClickListener { finish() }
    }

    private fun startLessonFirstTime() {
        // Flattens the students into indexed form keys. For example, the second student fills
        // students[1][idStudent], students[1][status], students[1][reason] and
        // students[1][idAttendanceSymbol].
        val myMap = mutableMapOf<String, String>()

        for (student in lesson.students) {
            // The index comes from indexOf, which returns the first equal element, so keys match
            // list positions when the students are distinct.
            myMap["students[${lesson.students.indexOf(student)}][idStudent]"] = student.idStudent.toString()

            // "other" is sent as "late" and keeps its reason text. Every other status is sent with
            // an empty reason. The student objects stay as they are, so a retry sends the same.
            var status = student.status
            var reason = student.reason
            if (student.status == "other")
                status = "late"
            else
                reason = ""

            myMap["students[${lesson.students.indexOf(student)}][status]"] = status
            myMap["students[${lesson.students.indexOf(student)}][reason]"] = reason
            myMap["students[${lesson.students.indexOf(student)}][idAttendanceSymbol]"] = student.attendanceStatusSymbol.idAttendanceSymbol.toString()
        }

        // Posts the timetable id, the start time and the map. The !! throws if no client is
        // returned.
        buildApiClient(this)!!.postStartLesson(lesson.idSubjectTimetable, hourStarted, myMap)
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@SetupClassActivity)
                        .text(getString(R.string.dont_leave)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .length(Toast.LENGTH_LONG).show()
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // On success, the caller gets RESULT_OK and the screen closes. On an error
                    // status or a failure, a warning shows and the screen stays open with its
                    // data, so Save can be pressed again.
                    if (response.isSuccessful) {
                        StyleableToast.Builder(this@SetupClassActivity)
                            .text(getString(R.string.attendance_updated)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.green)).show()

                        setResult(RESULT_OK)
                        finish()
                    } else
                        StyleableToast.Builder(this@SetupClassActivity)
                            .text(getString(R.string.dont_leave)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .length(Toast.LENGTH_LONG).show()
                }
            })

    }

    /**
     * Builds the same map as startLessonFirstTime but posts it to the update endpoint without a
     * start time.
     */
    private fun updateLesson() {
        val myMap = mutableMapOf<String, String>()

        for (student in lesson.students) {
            myMap["students[${lesson.students.indexOf(student)}][idStudent]"] = student.idStudent.toString()

            var status = student.status
            var reason = student.reason
            // This is the same mapping as in the start call: "other" goes out as "late" with its
            // reason, and every other status has its reason blanked.
            if (student.status == "other")
                status = "late"
            else
                reason = ""

            myMap["students[${lesson.students.indexOf(student)}][status]"] = status
            myMap["students[${lesson.students.indexOf(student)}][reason]"] = reason
            myMap["students[${lesson.students.indexOf(student)}][idAttendanceSymbol]"] = student.attendanceStatusSymbol.idAttendanceSymbol.toString()
        }


        buildApiClient(this)!!.postUpdateLesson(lesson.idSubjectTimetable, myMap)
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@SetupClassActivity)
                        .text(getString(R.string.dont_leave)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .length(Toast.LENGTH_LONG).show()
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        StyleableToast.Builder(this@SetupClassActivity)
                            .text(getString(R.string.attendance_updated)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.green)).show()

                        setResult(RESULT_OK)
                        finish()
                    } else
                        StyleableToast.Builder(this@SetupClassActivity)
                            .text(getString(R.string.dont_leave)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .length(Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Applies one look and state to a button. The focusable, enabled, clickable and activated
     * flags always move together.
     */
    fun setupBottom(button: TextView, string: String, color: Int, isEnabled: Boolean) {
        button.text = string
        // Color 0, as passed for Discard, is the fully transparent color value.
        button.background.setTint(color)
        button.isFocusable = isEnabled
        button.isEnabled = isEnabled
        button.isClickable = isEnabled
        button.isActivated = isEnabled
    }

    override fun onStateChildListener(position: Int, childState: String) {
    }

    /*############################ NFC METHODS ############################*/

    private fun processIntent(checkIntent: Intent) {
        // Reads only the first record of the first NDEF message. Other actions, or missing or
        // empty messages, are ignored.
        if (isNfc) {
            if (checkIntent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
                val parcelables = checkIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                if (parcelables != null && parcelables.isNotEmpty()) {
                    val inNdefMessage = parcelables[0] as NdefMessage
                    if (inNdefMessage.records != null) {
                        val inNdefRecords = inNdefMessage.records
                        if (inNdefRecords.isNotEmpty()) {
                            val payload = inNdefMessage.records[0].payload
                            val nfcContent = payload.toString(Charsets.UTF_8)
                            val foundStudentForNfc: String

                            // If the first character's code is 2, three characters are dropped,
                            // otherwise two. For example, the payload characters (2, 'e', 'n',
                            // 'A', '7') give "A7".
                            if (nfcContent[0].toInt() == 2)
                                foundStudentForNfc = nfcContent.substring(3, nfcContent.length)
                            else
                                foundStudentForNfc = nfcContent.substring(2, nfcContent.length)

                            changeStatusChild(foundStudentForNfc)
                        }
                    }
                }
            }
        }
    }

    private fun changeStatusChild(nfc: String) {

        // A rejected repeat read does nothing at all: no sound, no toast and no list refresh.
        if (lessThanOneMinute(nfc)) {
            var foundStudent = false
            // The loop does not stop at a match, so every student with this tag is marked present
            // and gets its own toast and sound.
            for (student in lesson.students) {

                if (student.nfc == nfc) {
                    playSoundCorrect()
                    foundStudent = true

                    student.status = "present"
                    // A new Symbol is built from the fields of the first symbol, so the student
                    // holds its own object.
                    student.attendanceStatusSymbol = Symbol(
                        symbols[0].idAttendanceSymbol,
                        symbols[0].idAttendanceSymbolGroup,
                        symbols[0].symbol,
                        symbols[0].status
                    )

                    StyleableToast.Builder(this@SetupClassActivity)
                        .text(student.name + " " + getString(R.string.is_present)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Green)).length(Toast.LENGTH_SHORT).show()
                }
            }

            // The error sound and toast play only when no student in the lesson carries the tag.
            if (!foundStudent) {
                playSoundWrong()

                StyleableToast.Builder(this@SetupClassActivity)
                    .text(getString(R.string.not_belong_class)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).length(Toast.LENGTH_SHORT).show()
            }

            // A new adapter is set after every accepted read, found or not, so the list shows the
            // edited students.
            val adapterStudent = StudentAdapter(
                lesson.students, lesson.started, symbols
            )
            adapterStudent.setChangeChildStateClickListener(this)
            rcChildsSetupClass.adapter = adapterStudent
        }

    }

    override fun onResume() {
        super.onResume()
        if (isNfc && isNfcSupported) {
            if (lesson.started) {
                // Dispatch is enabled only for a started lesson. nfcPendingIntent has been created
                // by then in onCreate or startNFC.
                nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, null, null)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (isNfc && isNfcSupported) {
            // Disabled whenever the device supports NFC, whether or not dispatch was enabled.
            nfcAdapter?.disableForegroundDispatch(this)
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            // With the single-top flag, tags read while this screen is in front arrive here.
            processIntent(intent)
        }
    }

    private fun playSoundCorrect() {
        // A new player is created for each sound.
        val mp = MediaPlayer.create(this, R.raw.sound_success)
        mp.start()
    }

    private fun playSoundWrong() {
        val mp = MediaPlayer.create(this, R.raw.sound_error)
        mp.start()
    }

    /*Validate if it is less than 1 minute for not read the same NFC*/
    private fun lessThanOneMinute(student: String): Boolean {
        // Converted to whole seconds so it can be compared with the 60-second window.
        val currentTime = System.currentTimeMillis() / 1000

        // Trace with tag A at 100 s: accepted, and the time is stored. A again at 130 s is
        // rejected because it is within 60 s of the stored time. B at 140 s is accepted and B is
        // stored, but the time stays at 100. A at 150 s is accepted because it differs from B. B
        // at 170 s is accepted, since 170 - 100 = 70 > 60, and the time becomes 170.
        return when {
            lastSyncTime == 0L -> {
                lastSyncTime = currentTime
                lastSyncStudent = student
                true
            }
            // Only a repeat of the same tag after more than 60 s resets the stored time.
            currentTime - lastSyncTime > 60 && lastSyncStudent == student -> {
                lastSyncStudent = student
                lastSyncTime = currentTime
                true
            }
            lastSyncStudent == student -> {
                false
            }
            else -> {
                // A different tag replaces the stored tag but keeps the stored time.
                lastSyncStudent = student
                true;
            }
        }
    }


}
