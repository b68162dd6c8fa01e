/*
 * Shows one Booking, passed in the launching intent under "booking", and fills the layout's views
 * with its passenger count, trip type, dates, observation and total. onCreate must read the
 * booking before setupBooking runs, because setupBooking reads its fields and attaches the click
 * handlers. The active and paid flags decide which controls show. The request button opens
 * PaymentActivity with the booking's price and id. Once the booking is paid, an icon opens a
 * spreadsheet export in whatever app handles the link. showPayDialog builds a dialog that posts a
 * payment through the API client and closes the activity with RESULT_OK on success.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.buildApiClient

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_booking_details.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingDetailsActivity : AppCompatActivity() {
    var booking: Booking? = null
    /**
     * simpleDB parses the stored form, which is year first with seconds; simpleNormal renders it
     * day first and drops the seconds.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var simpleNormal = SimpleDateFormat("dd/MM/yyyy HH:mm")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_details)
        // The cast throws if the extra is missing.
        booking = intent.getSerializableExtra("booking") as Booking
        setupBooking()

        clicks()
    }


    private fun clicks() {
        imgClose.setOnClickListener { finish() }
    }


    @SuppressLint("SetTextI18n")
    private fun setupBooking() {
        lblNumPass.text = booking?.numPassenger.toString() + ""
        // A type of 1 shows the inbound-only label; any other value shows the in-and-out label.
        lblType.text = if (booking?.type == 1) getString(R.string.inbound_low) else getString(R.string.in_out)
        // parse throws ParseException when the string does not match simpleDB's pattern.
        lblDateHourFrom.text = simpleNormal.format(simpleDB.parse(booking?.dateInbound))
        // A zero date means the booking has no outbound trip
        if (booking?.dateOutbound != "0000-00-00 00:00:00") {
            lblDateHourTo.text = simpleNormal.format(simpleDB.parse(booking?.dateOutbound))
        } else {
            lblDateHourTo.visibility = View.GONE
            lblDateTo.visibility = View.GONE
        }
        txtReasonChangeRouteSbt.text = booking?.observation
        // Inactive bookings hide the request button. Active paid bookings disable it, grey it on
        // API 23+, show the paid label and reveal the export icon. Active unpaid bookings keep it
        // enabled.
        if (booking?.active == 0) {
            btnRequest.visibility = View.GONE
        }
        else {
            if (booking?.paid == 1) {
                btnRequest.isEnabled = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnRequest.backgroundTintList = getColorStateList(R.color.Grey)
                }
                lblPay.text = getString(R.string.paid)
                imgExcel.visibility = View.VISIBLE
            }
        }

        imgExcel.setOnClickListener {
            // The booking id and token go in the query string and are opened by any app that
            // handles ACTION_VIEW.
            val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://panel.example/api/Api/getUsersExcel?idBooking=${booking?.idBooking}" +
                            "&token=${booking?.token}"))

            startActivity(intent)
        }

        // A null total or symbol is rendered as the text "null".
        lblTotalPrice.text = booking?.total.toString() + " " + booking?.currencySymbol
        // Inactive bookings also hide the total and its label, and turn the observation red on API
        // 23+.
        if (booking?.active == 0) {
            lblTotalPrice.visibility = View.GONE
            textView20.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                txtReasonChangeRouteSbt.setTextColor(getColor(R.color.Red))
            }
        }

        btnRequest.setOnClickListener {
            // PaymentActivity receives the total, currency, symbol, the fixed code
            // "bookingCorporate" and the booking id as idBuy.
            val intent = Intent(this, PaymentActivity::class.java)
            intent.putExtra("price", booking?.total)
            intent.putExtra("currency", booking?.currency)
            intent.putExtra("currencySymbol", booking?.currencySymbol)
            intent.putExtra("code", "bookingCorporate")
            intent.putExtra("idBuy", booking?.idBooking)

            startActivity(intent)
        }
    }


    private fun showPayDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_pay_booking)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val btnSend = dialog.findViewById<Button>(R.id.btnSend)

        btnSend.setOnClickListener {
            // The !! throws if booking or its id is null. Only a successful response sets
            // RESULT_OK and finishes. Other responses and failures leave the dialog open.
            buildApiClient(this)?.postPayBooking(booking?.idBooking!!)?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        setResult(RESULT_OK)
                        finish()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }
            })
        }

        imgClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // The size is set after show() so that the dialog spans the full width, and the
        // transparent window background leaves the layout's own background visible.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
