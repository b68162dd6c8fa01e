/*
 * Shows and edits a child's health record: name, birthday, emergency number, health notes and
 * consent. onCreate inflates the menu and notification overlays and wires them.
 * checkUserPermission then picks a path. A teacher loads classes, fills the class spinner, and
 * each class choice loads that class's children. Any other user loads their own children and draws
 * childHealth[childSelected]. Edits to the birthday label or the emergency field go through
 * saveData, which reloads through getChildren and redraws. The menu and notification overlays are
 * added to constraintLayoutHome over a blur, and openMenu or openNotifications do nothing while
 * either overlay is attached.
 */
package com.obvaria.sbt_integration.ui.health

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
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
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import es.renvaria.recycleradapter.RecyclerAdapter

import java.io.Serializable
import java.text.SimpleDateFormat

import jp.wasabeef.blurry.Blurry

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_health.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HealthActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {

    /**
     * Children loaded by getChildren. saveData, removeConsent and the birthday TextWatcher index
     * it with childSelected, so the list must hold that index before they run.
     */
    var childHealth = ArrayList<ChildHealth>()
    /**
     * simpleDB is the server's date form and simplePretty the on-screen one; converting between
     * them maps "2015-03-07" to "07/03/2015" and back.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd")
    var simplePretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Inflated in onCreate without being attached; they live outside the hierarchy until openMenu
     * or openNotifications adds them, and the many !! uses rely on onCreate having run first.
     */
    var viewMenu: View? = null
    var viewNotifications: View? = null
    var viewVirtualBoarding: View? = null

    /**
     * Filled by getClasses; setupSpinners lists names in this same order, so spinner position i
     * always means classes[i].
     */
    private var classes: ArrayList<SubjectTeacher> = arrayListOf()
    /**
     * Index into childHealth that every save, consent and birthday check uses; it is visible to
     * the whole module, not only this class.
     */
    internal var childSelected = 0
    internal var students: ArrayList<ChildHealth> = arrayListOf()


    /**
     * Both are lateinit: mAdapter is set in setupRecycler and mAdapterNotes in drawData, so
     * reading either before its first response arrives throws.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    private lateinit var mAdapterNotes: RecyclerAdapter<ViewHolderImplNotes>

    /**
     * Holder for one child card of R.layout.item_health_child; setupRecycler passes this class to
     * the adapter, and the ids are resolved once here, so a layout lacking them fails when the
     * holder is built.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTitle: TextView = view.findViewById(R.id.lblName)
        val imgGender: ImageView = view.findViewById(R.id.imgGender)
    }

    /**
     * Holder for one note row of R.layout.item_health_note, built by the notes adapter that
     * drawData creates.
     */
    class ViewHolderImplNotes(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTitle: TextView = view.findViewById(R.id.lblTitle)
        val lblContent: TextView = view.findViewById(R.id.lblContent)
        val lblPhone: TextView = view.findViewById(R.id.lblPhone)
        val clSeverity: ConstraintLayout = view.findViewById(R.id.clSeverity)
    }

    /**
     * Order matters: setContentView must come first so constraintLayoutHome exists as the
     * inflation parent, and both overlays must be inflated before setupProfile, setupNotifications
     * and clicks dereference them with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health)
        // The parent is passed only to supply layout params; attachToRoot false keeps the menu
        // hidden until openMenu adds it.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, constraintLayoutHome, false)
        viewNotifications =
            LayoutInflater.from(this).inflate(R.layout.nav_notifications, constraintLayoutHome, false)

        setupProfile()

        setupNotifications()

        // Makes the bottom bar the action bar, so the menu from onCreateOptionsMenu shows on it
        // and its taps reach onOptionsItemSelected.
        setSupportActionBar(bottom_appbar)

        clicks()
        checkUserPermission()
    }

    /**
     * The notes list gets its layout manager here, on both paths, because drawData only swaps the
     * adapter. Teachers lose the consent button, gain the class and child spinners and cannot pick
     * a birthday; everyone else loads their own children at once.
     */
    private fun checkUserPermission() {

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyNotes.layoutManager = layoutManager

        if (userLogged?.permission == "teacher") {
            btnGiveConsent.visibility = View.GONE
            spnChildChoose.visibility = View.VISIBLE
            spnClassChoose.visibility = View.VISIBLE

            // A disabled label ignores clicks, so the date picker in clicks never opens for
            // teachers; the TextWatcher also skips teachers.
            lblBirthDay.isEnabled = false

            txtEmergency.setOnClickListener(CheckUserPermissionClickListener)
            getClasses()
        } else {
            getChildren()
        }
    }

    /**
     * A null client means no request is made. A response that is not successful is ignored, and
     * only a network failure shows the pink error toast.
     */
    private fun getClasses() {

        val service = buildApiClient(this)?.getClasses()

        service?.enqueue(object : Callback<List<SubjectTeacher>> {
            override fun onResponse(
                call: Call<List<SubjectTeacher>>,
                response: Response<List<SubjectTeacher>>
            ) {
                if (response.isSuccessful) {
                    classes = response.body() as ArrayList<SubjectTeacher>

                    // Runs only after classes is replaced, so the spinner is built from the list
                    // that onItemSelected will index.
                    setupSpinners()
                }

            }

            override fun onFailure(call: Call<List<SubjectTeacher>>, t: Throwable) {
                StyleableToast.Builder(this@HealthActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    /**
     * The listener is set before the adapter. Once the adapter is set, a Spinner typically reports
     * its first position, so the first class's children load without a tap.
     */
    private fun setupSpinners() {

        val studentsName = arrayListOf<String>()

        for (sub in classes) {
            studentsName.add(sub.className)
        }

        val arrayAdapter: ArrayAdapter<String> =
            ArrayAdapter(
                this,
                R.layout.item_spinner,
                R.id.lblTextSpinner,
                studentsName
            )
        arrayAdapter.setDropDownViewResource(R.layout.item_spinner)

        spnClassChoose.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Picking the third class, for example, calls
                // getChildrenByClass(classes[2].idClass).
                getChildrenByClass(classes[i].idClass)
            }

            // Nothing is cleared when no class is selected; the last drawn child stays on screen.
            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }
        spnClassChoose.adapter = arrayAdapter
    }

    private fun getChildrenByClass(idClass: Int) {

        // The result goes to ChildrenCallback with this activity; a null client skips the request.
        buildApiClient(this)?.postGetChildrenHealt(idClass)?.enqueue(ChildrenCallback(this))
    }

    /**
     * Loads one child's notes, stores them on that same ChildHealth object and redraws it with
     * isParent false. A successful response must carry a body because of the !!, and failures are
     * dropped silently.
     */
    internal fun getHealthNotesByChild(child: ChildHealth) {

        val service = buildApiClient(this)?.postGetHealthTeacher(child.idStudent)

        service?.enqueue(object : Callback<ArrayList<HealthNote>> {
            override fun onResponse(
                call: Call<ArrayList<HealthNote>>,
                response: Response<ArrayList<HealthNote>>
            ) {
                if (response.isSuccessful) {
                    val notes = response.body()

                    child.healthNotes = notes!!

                    drawData(child, false)
                }
            }

            override fun onFailure(call: Call<ArrayList<HealthNote>>, t: Throwable) {
            }
        })

    }

    /**
     * Used on first load for parents and as the reload after saveData and removeConsent. The list
     * is replaced wholesale; the current child is redrawn only when the list is not empty, and
     * childSelected must still fit the new list. The children row is rebuilt even when empty.
     */
    internal fun getChildren() {

        val service = buildApiClient(this)?.getChildrenHealthParent()

        service?.enqueue(object : Callback<ArrayList<ChildHealth>> {
            override fun onResponse(
                call: Call<ArrayList<ChildHealth>>,
                response: Response<ArrayList<ChildHealth>>
            ) {
                if (response.isSuccessful) {
                    childHealth = response.body()!!

                    if (childHealth.isNotEmpty()) {
                        drawData(childHealth[childSelected], true)
                    }

                    setupRecycler()
                }
            }

            override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {
            }
        })
    }

    /**
     * A new adapter over childHealth is built on each reload, so the horizontal row always mirrors
     * the latest list object.
     */
    private fun setupRecycler() {

        val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyChild.layoutManager = layoutManager

        mAdapter = ChildrenRecyclerAdapter(this, childHealth, R.layout.item_health_child, ViewHolderImpl::class.java)

        recyChild.adapter = mAdapter
    }

    /**
     * Redraws everything for one child: header, birthday, emergency number, a fresh notes adapter
     * and the consent button. The name is the three parts joined by spaces, so an empty surname2
     * leaves a trailing space.
     */
    @SuppressLint("SimpleDateFormat")
    internal fun drawData(childHealthSelected: ChildHealth, isParent: Boolean) {

        lblName.text = childHealthSelected.name + " " + childHealthSelected.surname1 + " " + childHealthSelected.surname2
        // An empty date clears the label.
        if (childHealthSelected.dateOfBirth.isNotEmpty()) {
            // Setting this text fires the TextWatcher from clicks. The watcher compares it with
            // the stored date, so redrawing an unchanged date never triggers a save.
            lblBirthDay.text = simplePretty.format(simpleDB.parse(childHealthSelected.dateOfBirth))
        } else {
            lblBirthDay.text = ""
        }

        // Filling the field does not save; only losing focus in it calls saveData.
        txtEmergency.setText(childHealthSelected.emergencyNumber)

        // A new adapter is built on each draw, over this child's own healthNotes list, with the
        // parent flag passed through.
        mAdapterNotes = DrawDataAdapter(
            this,
            childHealthSelected,
            isParent,
            childHealthSelected.healthNotes,
            R.layout.item_health_note,
            ViewHolderImplNotes::class.java
        )

        recyNotes.adapter = mAdapterNotes

        // The button toggles by the stored flag, and each draw replaces its listener, so only one
        // action is ever bound: sign consent when absent, remove it when present.
        if (!childHealthSelected.healthConsent) {
            btnGiveConsent.text = getString(R.string.give_consent)
            btnGiveConsent.setOnClickListener {
                showDialogConsent()
            }
        } else {
            btnGiveConsent.text = getString(R.string.remove_consent)
            btnGiveConsent.setOnClickListener {
                removeConsent()
            }
        }
    }

    /**
     * Edits an existing note in the same layout as the create dialog, prefilled from the note,
     * with the delete button shown. The IntRef holders are shared by the spinner listeners and the
     * save listener, so saving reads the latest choice.
     */
    internal fun showDialogEditHealth(note: HealthNote) {

        val context: Context = this

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_create_health)

        val imgClose = dialog.findViewById(R.id.imgClose) as ImageView
        val btnSave = dialog.findViewById(R.id.btnSave) as Button

        val btnDelete = dialog.findViewById(R.id.btnDelete) as Button

        val txtTitle = dialog.findViewById(R.id.txtTitleCreateNote) as EditText
        val txtMessage = dialog.findViewById(R.id.txtNoteBodyCreateNote) as EditText
        val txtPhone = dialog.findViewById(R.id.txtPhone) as EditText

        val spinnerType = dialog.findViewById(R.id.spnType) as Spinner
        val spinnerSeverity = dialog.findViewById(R.id.spnSeverity) as Spinner

        // Server ids (1-based), written by the spinner listeners.
        val selectedType = Ref.IntRef()
        selectedType.element = note.idHealthNoteType
        val selectedSeverity = Ref.IntRef()
        selectedSeverity.element = note.idHealthNoteSeverity

        //Spinner type
        var typeItems = arrayListOf<String>()
        // Position 0 stands for id 1, so this label order must follow the server's type id order.
        typeItems.add(getString(R.string.allergy))
        typeItems.add(getString(R.string.operation))
        typeItems.add(getString(R.string.physical_prob))
        typeItems.add(getString(R.string.psychological_prob))
        typeItems.add(getString(R.string.other_low))


        val arrayTypeAdapter =
            ArrayAdapter(context, R.layout.item_spinner, R.id.lblTextSpinner, typeItems)
        arrayTypeAdapter.setDropDownViewResource(R.layout.item_spinner)

        // The listener is set before the adapter, so the initial selection also reaches
        // selectedType.
        spinnerType.onItemSelectedListener = EditHealthTypeListener(selectedType)
        spinnerType.adapter = arrayTypeAdapter

        //Spinner severity
        var severityItems = arrayListOf<String>()
        severityItems.add(getString(R.string.low))
        severityItems.add(getString(R.string.medium))
        severityItems.add(getString(R.string.high))


        val arraySAdapter =
            ArrayAdapter(context, R.layout.item_spinner, R.id.lblTextSpinner, severityItems)
        arraySAdapter.setDropDownViewResource(R.layout.item_spinner)

        spinnerSeverity.onItemSelectedListener = EditHealthSeverityListener(selectedSeverity)
        spinnerSeverity.adapter = arraySAdapter


        // The text fields are filled before the listeners are attached, so the save listener reads
        // the prefilled values unless the user changes them.
        txtTitle.setText(note.title)
        txtMessage.setText(note.content)
        txtPhone.setText(note.phone)

        // Server ids start at 1 while spinner positions start at 0. For example severity id 2
        // (medium) selects position 1, which fires the listener and sets selectedSeverity back to 2.
        spinnerType.setSelection(note.idHealthNoteType - 1)
        spinnerSeverity.setSelection(note.idHealthNoteSeverity - 1)

        // The listener receives the IntRef objects rather than their values, so a change made
        // after this line still reaches the save.
        btnSave.setOnClickListener(
            EditHealthConfirmListener(this, txtMessage, txtTitle, txtPhone, note, selectedSeverity, selectedType, dialog)
        )
        imgClose.setOnClickListener(EditHealthCancelListener(dialog))

        // Only the edit dialog reveals delete; the create dialog leaves the button as the layout
        // defines it.
        btnDelete.visibility = View.VISIBLE
        btnDelete.setOnClickListener(DeleteHealthListener(this, note, dialog))

        dialog.show()

        // Window size and background are applied after show(), giving a full-width dialog whose
        // own layout draws the visible shape.
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
    }

    /**
     * Sets up every fixed tap and edit handler: the fab closes the screen, the bottom nav opens
     * the menu, and a tap on either overlay's background closes it. It also attaches the birthday
     * and emergency save triggers.
     */
    private fun clicks() {

        fab.setOnClickListener {
            finish()
        }

        //Open menu from the bottom menu
        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        //Close notifications background
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }

        //Close Menu view background
        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        //WEbSITE
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            if ("" != "") {
                val launchIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(""))
                startActivity(launchIntent)
            } else {
                val launchIntent = Intent(this, AboutUsActivity::class.java)
                startActivity(launchIntent)
            }
        }

        //PRIVACY POLICY
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            val launchIntent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://app.example/privacy-policy.html")
                )
            startActivity(launchIntent)
        }

        // The chosen date reaches the server only through the TextWatcher below, which reacts to
        // this label's new text.
        lblBirthDay.setOnClickListener {
            askForDate(this, lblBirthDay, R.style.AppThemeDatePickerNote)
        }

        // Saves for non-teachers when the label holds a date that differs from the stored one. For
        // example, with "2015-03-07" stored, drawData writes "07/03/2015", the two match and
        // nothing is sent; picking 08/03/2015 differs and calls saveData. A child with no stored
        // date saves any non-empty label, and a cleared label never saves.
        lblBirthDay.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (userLogged?.permission != "teacher") {
                    if (lblBirthDay.text.isNotEmpty() && (childHealth[childSelected].dateOfBirth.isEmpty() || p0.toString() !=
                        simplePretty.format(simpleDB.parse(childHealth[childSelected].dateOfBirth)))
                    ) {
                        saveData()
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

        // Leaving the emergency field saves both fields together, even when the number was not
        // changed.
        txtEmergency.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    saveData()
                }
            }
        }

    }

    /**
     * Sends both the emergency number and the birthday together. An empty birthday label is sent
     * as an empty date.
     */
    private fun saveData() {

        // The label's display form is converted back to server form, so "07/03/2015" is sent as
        // "2015-03-07". An unparsable label would throw in parse.
        val service = buildApiClient(this)?.postEditChildHealth(
            childHealth[childSelected].idStudent,
            txtEmergency.text.toString(),
            if (lblBirthDay.text.isEmpty()) "" else simpleDB.format(simplePretty.parse(lblBirthDay.text.toString()))
        )

        service?.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful) {
                    // A successful save reloads the children, which redraws the current child from
                    // the server's copy.
                    getChildren()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                StyleableToast.Builder(this@HealthActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    /**
     * Supplies the single add item on the bottom bar; returning true keeps the menu shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bottom_addexcuse, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The add item opens the create dialog; the event still falls through to super, whose
        // result is returned.
        if (item.itemId == R.id.app_add_excuse) {
            showDialogCreateHealth()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Fills the side menu header from userLogged and binds every menu entry. It runs again after a
     * profile edit returns, and rebinding simply replaces the old listeners. userLogged must be
     * set, and the contact and social handlers need at least one entry in schools.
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
        val imgFacebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val imgTwitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val imgInstagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val imgLink = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotifications = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlPaymentMethods = viewMenu!!.findViewById<RelativeLayout>(R.id.rlPaymentMethods)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val clSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)

        val rlAccessibility = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility)
        rlAccessibility.setOnClickListener {
            val launchIntent = Intent(this, AccessibilityActivity::class.java)
            startActivity(launchIntent)
        }

        // Each optional entry is shown or hidden by a build flag, so one layout serves every
        // build.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE

        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE

        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE

        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE

        clSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            val launchIntent = Intent(this, MyBookingsActivity::class.java)
            startActivity(launchIntent)
        }

        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        rlHome.setOnClickListener {
            closeMenu()
        }

        rlCalendar.setOnClickListener {
            val launchIntent = Intent(this, CalendarActivity::class.java)
            startActivity(launchIntent)
        }

        // Runs after the flag line above, so a corporate passenger never sees booking even when
        // the build enables it.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.name) {
            rlBooking.visibility = View.GONE
        }

        rlBooking.setOnClickListener {
            // Users with "corporate" permission open BookingActivity; everyone else opens
            // BookingServiceActivity.
            if (userLogged?.permission == "corporate") {
                val launchIntent = Intent(this, BookingActivity::class.java)
                startActivity(launchIntent)
            } else {
                val launchIntent = Intent(this, BookingServiceActivity::class.java)
                startActivity(launchIntent)
            }
        }

        rlEditProfile.setOnClickListener {
            val launchIntent = Intent(this, EditProfileActivity::class.java)
            // Request code 2 makes onActivityResult rerun setupProfile when the edit succeeds.
            startActivityForResult(launchIntent, 2)
        }

        rlContact.setOnClickListener {
            val i = Intent(Intent.ACTION_SENDTO)
            i.data = Uri.parse("mailto:")
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            // The mail subject carries the first school's name, taken from schools[0].
            i.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support ${userLogged!!.schools[0].school}")
            startActivity(i)
        }

        imgFacebook.setOnClickListener {
            // An empty address is skipped, so a tap on an unset network does nothing instead of
            // launching an empty view intent.
            if (userLogged!!.schools[0].facebook != "") {
                val myIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse((userLogged!!.schools[0].facebook))
                )
                startActivity(myIntent)
            }
        }

        imgTwitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val myIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(userLogged!!.schools[0].twitter)
                )
                startActivity(myIntent)
            }
        }

        imgInstagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val myIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(userLogged!!.schools[0].instagram)
                )
                startActivity(myIntent)
            }
        }

        imgLink.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val myIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(userLogged!!.schools[0].linkedin)
                )
                startActivity(myIntent)
            }
        }

        rlLogout.setOnClickListener {
            // Logs out first, then starts login with CLEAR_TASK and NEW_TASK, which drops this
            // activity and its back stack so Back cannot return here.
            logOut(this)

            val launchIntent = Intent(this, LoginActivity::class.java)
            launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(launchIntent)
        }

        rlNotifications.setOnClickListener {
            val launchIntent = Intent(this, NotificationsSettingsActivity::class.java)
            startActivity(launchIntent)
        }

        rlPaymentMethods.setOnClickListener {
            val launchIntent = Intent(this, PaymentMethodsActivity::class.java)
            startActivity(launchIntent)
        }
    }

    /**
     * Fetches notifications into the overlay's list with this activity as the click listener, and
     * shows the empty label when the list is empty. onActivityResult calls it again after booking
     * details return, which refetches and rebuilds the adapter.
     */
    private fun setupNotifications() {
        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBack = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmpty = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        val imgClear = viewNotifications!!.findViewById<ImageView>(R.id.imgClear)

        // Clear all notifications
        imgClear.setOnClickListener(RemoveNotificationsClickListener(this, recyNotification, lblEmpty))

        // Unlike the other calls here, the client is dereferenced with !!, so a null client throws
        // rather than skipping.
        buildApiClient(this)!!.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>?) {
                if (response != null && response.isSuccessful) {
                    val data = response.body()
                    recyNotification.layoutManager = LinearLayoutManager(this@HealthActivity, RecyclerView.VERTICAL, false)
                    val adapter = NotificationsAdapter(data!!, this@HealthActivity)
                    adapter.setClickListener(this@HealthActivity)
                    recyNotification.adapter = adapter

                    // The empty label is switched both ways, so a reload that brings items hides a
                    // label shown before.
                    if (data.isEmpty()) {
                        lblEmpty.visibility = View.VISIBLE
                    } else {
                        lblEmpty.visibility = View.GONE
                    }
                }

            }

            // Only a network failure shows the toast; a response that is not successful leaves the
            // list as it was.
            override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                StyleableToast.Builder(this@HealthActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })

        //Close notifications view
        imgBack.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * A booking takes precedence: it opens details with request code 3 and closes the overlay.
     * Otherwise a payment opens its details, and when both are null nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {

        if (booking != null) {
            val launchIntent = Intent(this, BookingDetailsActivity::class.java)
            launchIntent.putExtra("booking", booking as Serializable?)
            startActivityForResult(launchIntent, 3)

            closeNotifications()
        } else {
            if (payment != null) {
                val launchIntent = Intent(this, PaymentDetailsActivity::class.java)
                launchIntent.putExtra("payment", payment as Serializable?)
                startActivity(launchIntent)
            }
        }
    }

    /**
     * Same layout as the edit dialog but empty, without delete, and with a create listener.
     */
    private fun showDialogCreateHealth() {
        val context: Context = this

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_create_health)

        val imgClose = dialog.findViewById(R.id.imgClose) as ImageView
        val btnSave = dialog.findViewById(R.id.btnSave) as Button
        val txtTitle = dialog.findViewById(R.id.txtTitleCreateNote) as EditText
        val txtMessage = dialog.findViewById(R.id.txtNoteBodyCreateNote) as EditText
        val txtPhone = dialog.findViewById(R.id.txtPhone) as EditText

        val spinnerType = dialog.findViewById(R.id.spnType) as Spinner
        val spinnerSeverity = dialog.findViewById(R.id.spnSeverity) as Spinner

        val selectedType = Ref.IntRef()
        // The defaults of 1 match the spinners' first positions, allergy and low, so an untouched
        // dialog still saves valid ids.
        selectedType.element = 1
        val selectedSeverity = Ref.IntRef()
        selectedSeverity.element = 1

        //Spinner type
        var typeItems = arrayListOf<String>()
        typeItems.add(getString(R.string.allergy))
        typeItems.add(getString(R.string.operation))
        typeItems.add(getString(R.string.physical_prob))
        typeItems.add(getString(R.string.psychological_prob))
        typeItems.add(getString(R.string.other_low))


        val arrayTypeAdapter =
            ArrayAdapter(context, R.layout.item_spinner, R.id.lblTextSpinner, typeItems)
        arrayTypeAdapter.setDropDownViewResource(R.layout.item_spinner)

        spinnerType.onItemSelectedListener = TypeSelectedListener(selectedType)
        spinnerType.adapter = arrayTypeAdapter

        //Spinner severity
        var severityItems = arrayListOf<String>()
        severityItems.add(getString(R.string.low))
        severityItems.add(getString(R.string.medium))
        severityItems.add(getString(R.string.high))


        val arraySAdapter =
            ArrayAdapter(context, R.layout.item_spinner, R.id.lblTextSpinner, severityItems)
        arraySAdapter.setDropDownViewResource(R.layout.item_spinner)

        spinnerSeverity.onItemSelectedListener = SeveritySelectedListener(selectedSeverity)
        spinnerSeverity.adapter = arraySAdapter

        // New notes always belong to childHealth[childSelected]: the parent's child, or the
        // teacher's chosen child of the class.
        btnSave.setOnClickListener(
            CreateHealthConfirmListener(this, txtMessage, txtTitle, txtPhone, selectedSeverity, selectedType, dialog)
        )
        imgClose.setOnClickListener(CreateHealthCancelListener(dialog))

        dialog.show()

        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
    }

    /**
     * Signature consent dialog; sending, clearing the pad and closing are each handed to their own
     * listener object.
     */
    private fun showDialogConsent() {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_sign_consent)

        val imgClose = dialog.findViewById(R.id.imgClose) as ImageView
        val btnSend = dialog.findViewById(R.id.btnSend) as Button
        val lblClear = dialog.findViewById(R.id.lblClear) as TextView
        val signaturePad = dialog.findViewById(R.id.signaturePad) as SignaturePad

        btnSend.setOnClickListener(ConsentClickListener(this, dialog))
        lblClear.setOnClickListener(ClearSignatureClickListener(signaturePad))
        imgClose.setOnClickListener(DismissDialogClickListener(dialog))

        dialog.show()

        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
    }

    /**
     * Any server response, success or error, triggers getChildren, so the consent button is
     * redrawn from the server's state; network failures are dropped silently.
     */
    private fun removeConsent() {

        val service =
            buildApiClient(this)?.postRemoveChildHealthConsent(childHealth[childSelected].idStudent)

        service?.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {

                getChildren()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

            }
        })
    }

    /**
     * Opens only when neither overlay is attached. It blurs the root at radius 25 on a half-size
     * sample, tinted dark blue and faded in over 500 ms, then slides the menu in from the start
     * edge.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(resources.getColor(R.color.BlueDark))
                    .animate(500)
                    .onto(constraintLayoutHome)

                TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
                constraintLayoutHome.addView(viewMenu)
            }
        }
    }

    /**
     * Runs without checking whether the menu is open; it removes the blur and slides the menu out
     * toward the start edge.
     */
    private fun closeMenu() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
        constraintLayoutHome.removeView(viewMenu)
    }

    /**
     * Same guard and blur as openMenu, but the panel slides in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(resources.getColor(R.color.BlueDark))
                    .animate(500)
                    .onto(constraintLayoutHome)

                TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
                constraintLayoutHome.addView(viewNotifications)
            }
        }
    }

    private fun closeNotifications() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
        constraintLayoutHome.removeView(viewNotifications)
    }

    /**
     * With notifications open, Back closes them. With neither overlay open, it sends the user to
     * the home screen and finishes this activity instead of the default Back. With the menu open,
     * the last block closes it. super is never called.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow) {
            val i = Intent(Intent.ACTION_MAIN)
            i.addCategory(Intent.CATEGORY_HOME)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
            finish()
        }

        if (viewMenu!!.isAttachedToWindow) {
            closeMenu()
        }
    }

    /**
     * Code 1 finishes this screen, code 2 refreshes the menu header after a profile edit, and code
     * 3 reloads notifications after booking details; each acts only on RESULT_OK.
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
}
