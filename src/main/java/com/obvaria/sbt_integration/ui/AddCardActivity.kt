/*
 * Collects a card number and expiry date, sends them as one token to postRegisterCard, and
 * finishes with RESULT_OK once the server accepts the card. The save button checks only that the
 * three fields are non-empty before calling registerCard. registerCard shows the progress bar for
 * the call and hides it again in both callbacks. A refused answer or a network failure leaves the
 * screen open with a fail toast, so the user can correct the fields and save again.
 */
package com.obvaria.sbt_integration.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.CardAux
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers a new card with postRegisterCard and reports RESULT_OK, so PaymentMethodsActivity
 * and PaymentActivity reload their card list.
 *
 * The card token is made here from the entered details as "tok_<number>_<MM>_<YY>" (no payment
 * provider SDK in this build); the backend keeps the card under it and answers its id.
 */
class AddCardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnSaveCard).setOnClickListener {
            // Spaces are removed, so "4242 4242" and "42424242" give the same token. Month and
            // year are used exactly as typed, so "3" and "03" give different tokens.
            val number = findViewById<EditText>(R.id.txtCardNumber).text.toString().replace(" ", "")
            val month = findViewById<EditText>(R.id.txtExpMonth).text.toString()
            val year = findViewById<EditText>(R.id.txtExpYear).text.toString()

            if (number.isEmpty() || month.isEmpty() || year.isEmpty()) {
                showFailToast(this, getString(R.string.all_fields))
            } else {
                registerCard("tok_${number}_${month}_${year}")
            }
        }
    }

    private fun registerCard(cardToken: String) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        buildApiClient(this)!!.postRegisterCard(cardToken).enqueue(object : Callback<CardAux> {
            override fun onResponse(call: Call<CardAux>, response: Response<CardAux>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    showSuccessToast(this@AddCardActivity, getString(R.string.card_added))
                    // PaymentActivity checks for this result under request code 1 and then calls
                    // loadCards again.
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    showFailToast(this@AddCardActivity, getString(R.string.card_not_added))
                }
            }

            override fun onFailure(call: Call<CardAux>, t: Throwable) {
                progressBar.visibility = View.GONE
                showFailToast(this@AddCardActivity, getString(R.string.connect_error))
            }
        })
    }
}
