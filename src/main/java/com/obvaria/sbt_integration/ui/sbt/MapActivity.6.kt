/*
 * Hosts a side menu and a notifications panel for a school-bus tracking screen, and routes taps on
 * booking or payment items to their detail screens. setupProfile wires the menu view: it shows or
 * hides entries from build flags and the logged-in user's permission, fills in the profile, and
 * starts other activities on tap. setupNotifications fills the notifications view from an
 * asynchronous API call. Both setup methods dereference viewMenu, viewNotifications and userLogged
 * with !!, so those must be set before either method is called.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.net.Uri
import android.view.View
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
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentMethodsActivity
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.Api
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.filterNotifications
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for the child, bus and notification adapters, so every adapter tap
 * comes back through onBookingClick.
 */
class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener, BusSbtAdapter.ClickListener, NotificationsAdapter.ClickListener {

    /**
     * Root of the menu layout. It must be non-null before setupProfile runs, or every findViewById
     * call throws.
     */
    private var viewMenu: View? = null
    /**
     * Root of the notifications layout. It must be non-null before setupNotifications runs.
     */
    private var viewNotifications: View? = null
    /**
     * Looks up every menu row by id, then sets visibility, profile data and click handlers. It
     * reads userLogged many times and throws if no user is logged in.
     */
    private fun setupProfile() {
        val imgProfile: SelectableRoundedImageView = viewMenu!!.findViewById(R.id.imgProfile)
        val imgBack: SelectableRoundedImageView = viewMenu!!.findViewById(R.id.imgBackWhite)
        val lblName: TextView = viewMenu!!.findViewById(com.obvaria.sbt_integration.kingswood.R.id.lblName)
        val lblUsername: TextView = viewMenu!!.findViewById(R.id.lblUsername)
        val rlHome: RelativeLayout = viewMenu!!.findViewById(R.id.rlHome)
        val rlCalendar: RelativeLayout = viewMenu!!.findViewById(R.id.rlCalendar)
        val rlEditProfile: RelativeLayout = viewMenu!!.findViewById(R.id.rlEditProfile)
        val rlContact: RelativeLayout = viewMenu!!.findViewById(R.id.rlContact)
        val imgFacebook: ImageView = viewMenu!!.findViewById(R.id.facebook)
        val imgTwitter: ImageView = viewMenu!!.findViewById(R.id.twitter)
        val imgInstagram: ImageView = viewMenu!!.findViewById(R.id.instagram)
        val imgLinkedin: ImageView = viewMenu!!.findViewById(R.id.linkedin)
        val rlLogout: RelativeLayout = viewMenu!!.findViewById(R.id.rlLogout)
        val rlNotificationSettings: RelativeLayout = viewMenu!!.findViewById(R.id.rlNotificationSettings)
        val rlPaymentMethods: RelativeLayout = viewMenu!!.findViewById(R.id.rlPaymentMethods)
        val rlBooking: RelativeLayout = viewMenu!!.findViewById(R.id.rlBooking)
        val linearSocial: ConstraintLayout = viewMenu!!.findViewById(R.id.linearSocial)
        val rlMyBookings: RelativeLayout = viewMenu!!.findViewById(R.id.rlMyBookings)
        val accessibility: RelativeLayout = viewMenu!!.findViewById(R.id.rlAccessibility)
        accessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // Build flags set the first visibility pass. Later checks for booking and contact can only
        // hide rows further, never show them again.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        rlPaymentMethods.visibility = if (BuildConfig.isPaymentMethods) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        // Picasso loads the image asynchronously, so the view may stay blank until the download
        // finishes.
        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBack.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        // Home just finishes this activity, returning to whatever screen is beneath it in the back
        // stack.
        rlHome.setOnClickListener {
            finish()
        }

        rlCalendar.setOnClickListener {
            val intent = Intent(this, CalendarActivity::class.java)
            startActivity(intent)
        }

        // Runs after the isBookingService flag is applied, so these three user types never see
        // booking, even when the build enables it.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type || userLogged?.permission == UserTypes.STUDENT.type || userLogged?.permission == UserTypes.ADMIN.type) {
            rlBooking.visibility = View.GONE
        }

        if (!BuildConfig.isContactUsAvailable) {
            rlContact.visibility = View.GONE
        }

        // Compares against the literal "corporate" rather than a UserTypes value. That permission
        // opens BookingActivity, and any other permission opens BookingServiceActivity.
        rlBooking.setOnClickListener {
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
            // Request code 2 keeps this result apart from the booking-details result, which uses
            // 3.
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            // A mailto: URI with SENDTO limits the chooser to apps that handle email addresses,
            // not every app that accepts shared content.
            val intent = Intent(Intent.ACTION_SENDTO) // it's not ACTION_SEND
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            // Only the first school is used. A null or empty schools list throws here when the row
            // is tapped.
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support " + userLogged!!.schools!![0].school)

            startActivity(intent)
        }

        // An empty link makes the tap do nothing. Every social icon reads only the first school's
        // link.
        imgFacebook.setOnClickListener {
            if (userLogged!!.schools!![0].facebook.isNotEmpty()) {
                val uris = Uri.parse(userLogged!!.schools!![0].facebook)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }

        imgTwitter.setOnClickListener {
            if (userLogged!!.schools!![0].twitter.isNotEmpty()) {
                val uris = Uri.parse(userLogged!!.schools!![0].twitter)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }

        imgInstagram.setOnClickListener {
            if (userLogged!!.schools!![0].instagram.isNotEmpty()) {
                val uris = Uri.parse(userLogged!!.schools!![0].instagram)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }

        imgLinkedin.setOnClickListener {
            if (userLogged!!.schools!![0].linkedin.isNotEmpty()) {
                val uris = Uri.parse(userLogged!!.schools!![0].linkedin)
                val intents = Intent(Intent.ACTION_VIEW, uris)
                startActivity(intents)
            }
        }

        // CLEAR_TASK with NEW_TASK removes this activity and the rest of its task, so Back cannot
        // return to the map after logout.
        rlLogout.setOnClickListener {
            logOut(this)

            val i = Intent(this, LoginActivity::class.java)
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
     * A booking takes precedence over a payment. If both are null the tap is ignored. Only the
     * booking path closes the notifications panel, and it does so after launching the details
     * screen.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val detailsIntent = Intent(this, BookingDetailsActivity::class.java)
            detailsIntent.putExtra("booking", booking)
            // Request code 3 identifies the details screen's result.
            startActivityForResult(detailsIntent, 3)

            closeNotifications()

        } else if (payment != null) {
            val intent = Intent(this, GoCheckoutActivity::class.java)
            intent.putExtra("payment", payment)
            startActivity(intent)
        }
    }

    /**
     * Attaches the clear and back handlers right away, then fills the list when the network call
     * answers. Until then the RecyclerView has no adapter.
     */
    private fun setupNotifications() {
        val rvNotifications: RecyclerView = viewNotifications!!.findViewById(R.id.recyNotifications)
        val imgBack: ImageView = viewNotifications!!.findViewById(R.id.imgBackWhiteNotif)
        val lblEmpty: TextView = viewNotifications!!.findViewById(R.id.lblEmptyNotif)
        val imgClear: ImageView = viewNotifications!!.findViewById(R.id.imgClear)

        // The clear listener gets the same RecyclerView and empty label, so it can update the list
        // and the empty state itself.
        imgClear.setOnClickListener(NotificationsClearListener(this, rvNotifications, lblEmpty))
        // The !! throws if buildApiClient returns null.
        val apiClient: Api = buildApiClient(this)!!
        // Retrofit on Android delivers enqueue callbacks on the main thread, which is why the
        // views are touched directly inside them.
        apiClient.getNotifications("android").enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // An unsuccessful HTTP status falls through silently: no toast, and the list
                    // and label stay as they were.
                    if (response.isSuccessful) {
                        // The response is typed Any and cast without a check. A body of another
                        // shape only fails later, when elements are read as Notification.
                        val notifications = response.body()!! as MutableList<Notification>
                        // Keeps only notifications matching the "SchoolBusTracker" tag. The
                        // adapter is built from this filtered list, not the raw one.
                        val filteredNotifications = filterNotifications("SchoolBusTracker", notifications)
                        val layoutManager = LinearLayoutManager(this@MapActivity, RecyclerView.VERTICAL, false)
                        rvNotifications.layoutManager = layoutManager
                        val adapter = NotificationsAdapter(filteredNotifications!!, this@MapActivity)
                        adapter.setClickListener(this@MapActivity)
                        rvNotifications.adapter = adapter
                        // The empty label follows the filtered size. For example, 5 fetched
                        // notifications with 0 matching still show the label.
                        if (filteredNotifications.isEmpty()) {
                            lblEmpty.visibility = View.VISIBLE
                        } else {
                            lblEmpty.visibility = View.GONE
                        }
                    }
                }
                // Only transport failures, such as no connection, reach here and show the
                // connection-error toast.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    showFailToast(this@MapActivity, this@MapActivity.getString(R.string.connect_error))
                }
            })

        // Registered before the asynchronous response arrives, so the panel can be closed while
        // the request is still pending.
        imgBack.setOnClickListener {
            closeNotifications()
        }
    }

}
