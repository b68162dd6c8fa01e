/*
 * Shows the user's VTC bookings in a vertical list and lets them cancel a booking or copy its time
 * range into the phone calendar. onCreate binds an adapter over the empty list first, then
 * downloadBookings fetches the bookings, swaps in the new list and calls drawBookings to build a
 * fresh adapter over it. Each row's cancel click calls the API and, on success, downloads the list
 * again, so the row shows its new status. The calendar click asks for the calendar permissions
 * through Dexter and then calls addToCalendar with the row's parsed start and end.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.BookingVTC
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import es.renvaria.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_my_bookings.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyBookingsActivity : AppCompatActivity() {
    /**
     * Replaced by a new instance on every drawBookings call rather than notified of changes.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Parses the server's date strings; simplePretty turns them into display text and drops the
     * seconds. Both use the device's default time zone.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val simplePretty = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    /**
     * Read by every bind and click handler through this field, so the handlers see whatever list
     * the last successful download stored.
     */
    var allBookings: ArrayList<BookingVTC> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bookings)

        clicks()
        // The layout manager is set before drawBookings so the empty adapter is attached to a
        // ready RecyclerView while the download is in flight.
        recyBookings.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        drawBookings()

        downloadBookings()
    }

    /**
     * Called from onCreate and again after each successful cancel. If buildApiClient gives null,
     * no request is sent and the progress bar stays visible.
     */
    fun downloadBookings() {
        progressBar.visibility = View.VISIBLE
        // The list the current adapter is showing is left intact until the new one arrives.
        val call = buildApiClient(this)?.getVtcBookings()
        call?.enqueue(object : Callback<ArrayList<BookingVTC>> {
            override fun onResponse(
                call: Call<ArrayList<BookingVTC>>,
                response: Response<ArrayList<BookingVTC>>
            ) {
                progressBar.visibility = View.GONE
                // An unsuccessful HTTP status only hides the progress bar: no toast is shown, and
                // the list and empty label keep their previous state.
                if (response.isSuccessful) {
                    allBookings.clear()
                    // The !! throws if a successful response has no body.
                    allBookings = response.body()!!
                    lblEmptyBookings.visibility =
                        if (allBookings.isEmpty()) View.VISIBLE else View.GONE

                    // A new adapter is built over the new list instead of notifying the old one.
                    drawBookings()
                }
            }

            override fun onFailure(call: Call<ArrayList<BookingVTC>>, t: Throwable) {
                showFailToast(this@MyBookingsActivity, getString(R.string.connect_error))
                progressBar.visibility = View.GONE
            }
        })
    }

    private fun drawBookings() {

        mAdapter =
            object :
                RecyclerAdapter<ViewHolderImpl>(allBookings, R.layout.item_bookingvtc, ViewHolderImpl::class.java) {
                // Each bind indexes allBookings, the activity field, at the moment the bind runs.
                override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                    viewHolder.btnCancel.visibility =
                        if (allBookings[position].status == "cancelled") View.GONE else View.VISIBLE

                    viewHolder.lblFrom.text = allBookings[position].addressFrom
                    viewHolder.lblTo.text = allBookings[position].addressTo
                    // Shows "start - end", each as dd/MM/yyyy HH:mm. parse throws if either string
                    // does not match the yyyy-MM-dd HH:mm:ss pattern.
                    viewHolder.lblDate.text = simplePretty.format(simpleDB.parse(allBookings[position].dateFrom)) + " - " + simplePretty.format(simpleDB.parse(allBookings[position].dateTo))

                    // For a price of 12.5, "£" gives "£12.50" and any other symbol gives "12.50
                    // €". The decimal separator follows the device's default locale.
                    if (allBookings[position].symbol == "£")
                        viewHolder.lblPrice.text = String.format("£%.2f", allBookings[position].price)
                    else
                        viewHolder.lblPrice.text = String.format("%.2f €", allBookings[position].price)


                    // A status other than these three clears lblStatus, so a recycled row does
                    // not keep the text of whatever booking it showed before.
                    when (allBookings[position].status) {
                        "cancelled" -> {
                            viewHolder.lblStatus.setTextColor(Color.parseColor("#CC0000"))
                            viewHolder.lblStatus.text = getString(R.string.cancelled)
                        }
                        "accepted" -> {
                            viewHolder.lblStatus.setTextColor(Color.parseColor("#34C759"))
                            viewHolder.lblStatus.text = getString(R.string.accepted_vtc)
                        }
                        "pending" -> {
                            viewHolder.lblStatus.setTextColor(Color.parseColor("#FF9500"))
                            viewHolder.lblStatus.text = getString(R.string.pending_low)
                        }
                        else -> viewHolder.lblStatus.text = ""
                    }

                    viewHolder.btnCancel.setOnClickListener {
                        // The id is read through the holder's current position when the click
                        // happens, not the position captured at bind time.
                        val currentPosition = viewHolder.adapterPosition
                        if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        progressBar.visibility = View.VISIBLE
                        // The cancel request sends the idVtcBooking of the row under the holder's
                        // current position.
                        val callCancel = buildApiClient(this@MyBookingsActivity)?.cancelVtcBooking(allBookings[currentPosition].idVtcBooking)
                        callCancel?.enqueue(object : Callback<ResponseBody> {
                            override fun onResponse(
                                call: Call<ResponseBody>,
                                response: Response<ResponseBody>
                            ) {
                                progressBar.visibility = View.GONE
                                // On success the whole list is fetched again, so the row comes
                                // back as cancelled and its cancel button is hidden. A non-success
                                // status shows no message.
                                if (response.isSuccessful) {
                                    showSuccessToast(this@MyBookingsActivity, getString(R.string.booking_cancelled))
                                    downloadBookings()
                                }
                            }

                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                showFailToast(this@MyBookingsActivity, getString(R.string.connect_error))
                                progressBar.visibility = View.GONE
                            }
                        })
                    }

                    // A new listener is set on every bind, so a recycled row replaces the previous
                    // booking's handler.
                    viewHolder.imgAddCalendar.setOnClickListener {
                        Dexter.withContext(this@MyBookingsActivity)
                            .withPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                            .withListener(object : MultiplePermissionsListener {
                                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                                    // The == true check treats a null report like a refusal. The
                                    // dates come from the position passed to this bind.
                                    if (report?.areAllPermissionsGranted() == true)
                                        addToCalendar(simpleDB.parse(allBookings[position].dateFrom), simpleDB.parse(allBookings[position].dateTo))
                                }

                                // Left empty, so the rationale is never shown and the permission
                                // request is not continued from this callback.
                                override fun onPermissionRationaleShouldBeShown(
                                    permissions: MutableList<PermissionRequest>?,
                                    token: PermissionToken?
                                ) {

                                }

                            }).check()
                    }
                }

            }

        recyBookings.adapter = mAdapter
    }

    /**
     * DTSTART and DTEND are epoch milliseconds from the parsed dates; the event goes to the
     * device's primary calendar, else the first one that takes events, with a fixed title.
     */
    fun addToCalendar(dateFrom : Date, dateTo : Date) {
        // The dates were parsed in the default time zone, so EVENT_TIMEZONE uses the same zone to
        // keep the event at the shown local times.
        val cr = contentResolver
        val values = ContentValues()
        values.put(CalendarContract.Events.DTSTART, dateFrom.time)
        values.put(CalendarContract.Events.DTEND, dateTo.time)
        values.put(CalendarContract.Events.TITLE, "Booking from SBT")
        values.put(CalendarContract.Events.DESCRIPTION, "")
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)


        // The permissions are checked again here because addToCalendar is public and can be reached
        // without going through the Dexter request. The success toast is shown only when insert
        // returns a row.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // Finds calendars the user can at least contribute to, primary first because of
            // IS_PRIMARY DESC. use closes the cursor, and the result is null when there are no
            // matching rows or when the query returns no cursor.
            val calendarId = cr?.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?", arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                "${CalendarContract.Calendars.IS_PRIMARY} DESC")?.use { if (it.moveToFirst()) it.getLong(0) else null }
            // When calendarId is null, insert is skipped and the failure toast is shown.
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
            val inserted = if (calendarId != null) cr.insert(CalendarContract.Events.CONTENT_URI, values) else null
            if (inserted != null)
                showSuccessToast(this, "Booking added to calendar phone")
            else
                showFailToast(this, "Error adding booking")
        } else {
            showFailToast(this, "Error adding booking")
        }
    }

    /**
     * Registers the activity's own click handlers. It runs in onCreate after setContentView, so
     * imgClose already exists.
     */
    private fun clicks() {
        //close the view
        imgClose.setOnClickListener {
            finish()
        }
    }

    /**
     * Each row view is looked up once per holder. Any !! throws if item_bookingvtc lacks that id.
     * lblDate and lblPrice are read from the kingswood R class, and the others from the main one.
     */
    class ViewHolderImpl(val view : View) : RecyclerView.ViewHolder(view) {
        val lblFrom = view.findViewById<TextView>(R.id.lblFrom)!!
        val lblTo = view.findViewById<TextView>(R.id.lblTo)!!
        val lblDate = view.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblDate)!!
        val lblStatus = view.findViewById<TextView>(R.id.lblStatus)!!
        val lblPrice = view.findViewById<TextView>(com.obvaria.sbt_integration.kingswood.R.id.lblPrice)!!
        val btnCancel = view.findViewById<TextView>(R.id.lblCancelBooking)!!
        val imgAddCalendar= view.findViewById<ImageView>(R.id.imgAddCalendar)!!
    }
}
