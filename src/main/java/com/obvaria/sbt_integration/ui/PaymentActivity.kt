/*
 * Lists the user's saved cards in a spinner and pays the amount given by the intent extras with
 * the chosen card. onCreate copies the extras into fields, shows the total, wires the buttons and
 * starts loadCards. loadCards replaces the cards list that the pay button indexes into. pay
 * disables the pay button while postPay runs and enables it in both callbacks, so no second
 * payment call can start from this button while one is pending. An added card comes back through
 * onActivityResult, which loads the list again.
 */
package com.obvaria.sbt_integration.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Card
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Pays an amount with one of the user's saved cards (postPay).
 *
 * Extras: "price" (Double), "currency", "currencySymbol", "code" (what is paid: "buyApp",
 * "balance", "manualPay", "bookingCorporate" or "bookingParent") and "idBuy" (the id of what is
 * paid, 0 when there is none). A successful payment ends the screen with RESULT_OK; a refused one
 * shows the failure message of its code.
 */
class PaymentActivity : AppCompatActivity() {

    private var price = 0.0
    private var currency = ""
    private var currencySymbol = ""
    private var code = ""
    private var idBuy = 0

    /**
     * Kept in the same order as the spinner labels, because the pay button uses the spinner's
     * selected position as an index into this list. It stays empty until the first successful
     * load.
     */
    private var cards: List<Card> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        // Missing extras fall back to 0.0, empty strings and 0. An empty code leads failureMessage
        // to the generic payment_failed text.
        price = intent.getDoubleExtra("price", 0.0)
        currency = intent.getStringExtra("currency") ?: ""
        currencySymbol = intent.getStringExtra("currencySymbol") ?: ""
        code = intent.getStringExtra("code") ?: ""
        idBuy = intent.getIntExtra("idBuy", 0)

        // Same layout of the amount as PaymentDetailsActivity: the pound sign before, any other
        // symbol after.
        findViewById<TextView>(R.id.lblTotalPrice).text =
            if (currencySymbol == "£") String.format("£%.2f", price)
            else String.format("%.2f %s", price, currencySymbol)

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.lblAddCard).setOnClickListener {
            // Request code 1: the card list is loaded again when a card was added.
            startActivityForResult(Intent(this, AddCardActivity::class.java), 1)
        }

        findViewById<Button>(R.id.btnPay).setOnClickListener {
            val position = findViewById<Spinner>(R.id.spnCards).selectedItemPosition
            // The spinner reports -1 when it has no items. The empty check also covers a load that
            // failed or has not answered yet.
            if (cards.isEmpty() || position < 0) {
                showFailToast(this, getString(R.string.no_cards))
            } else {
                pay(cards[position])
            }
        }

        loadCards()
    }

    private fun loadCards() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        buildApiClient(this)!!.getCards().enqueue(object : Callback<List<Card>> {
            override fun onResponse(call: Call<List<Card>>, response: Response<List<Card>>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // A successful answer with no body becomes an empty list, which shows
                    // lblEmptyCards and makes the pay button show no_cards. A non-success response
                    // keeps the previous list and spinner.
                    cards = response.body() ?: ArrayList()
                    // Each label has the form "brand **** last4  month/year", for example "Visa
                    // **** 4242  12/27".
                    val labels = cards.map { "${it.brand} **** ${it.last4}  ${it.exp_month}/${it.exp_year}" }
                    val adapter = ArrayAdapter(this@PaymentActivity, android.R.layout.simple_spinner_item, labels)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    findViewById<Spinner>(R.id.spnCards).adapter = adapter
                    findViewById<TextView>(R.id.lblEmptyCards).visibility =
                        if (cards.isEmpty()) View.VISIBLE else View.GONE
                }
            }

            override fun onFailure(call: Call<List<Card>>, t: Throwable) {
                progressBar.visibility = View.GONE
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun pay(card: Card) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        findViewById<Button>(R.id.btnPay).isEnabled = false

        buildApiClient(this)!!.postPay(card.id, price, currency, code, idBuy)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    progressBar.visibility = View.GONE
                    findViewById<Button>(R.id.btnPay).isEnabled = true
                    if (response.isSuccessful) {
                        showSuccessToast(this@PaymentActivity, getString(R.string.payment_done))
                        setResult(Activity.RESULT_OK)
                        // The caller sees RESULT_OK only here; closing the screen any other way
                        // leaves the default RESULT_CANCELED.
                        finish()
                    } else {
                        showFailToast(this@PaymentActivity, getString(failureMessage()))
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    findViewById<Button>(R.id.btnPay).isEnabled = true
                    showFailToast(this@PaymentActivity, getString(R.string.connect_error))
                }
            })
    }

    /**
     * Chooses the refusal text from the code extra. For example, "balance" gives
     * payment_failed_balance, while "manualPay" and unknown codes fall through to payment_failed.
     */
    private fun failureMessage(): Int {
        return when (code) {
            "buyApp" -> R.string.payment_failed_modules
            "balance" -> R.string.payment_failed_balance
            "bookingCorporate", "bookingParent" -> R.string.payment_failed_booking
            else -> R.string.payment_failed
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the AddCardActivity launch. A cancelled add or any other result leaves
        // the current list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadCards()
        }
    }
}
