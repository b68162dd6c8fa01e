/*
 * Shows one payment received as the serializable intent extra "payment", with its description and
 * price formatted by currency symbol. The request button opens PaymentActivity with the price,
 * currency and symbol, plus code "manualPay" and the payment id as idBuy.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Payment

class PaymentDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payment_details)


        // The non-null cast throws if the extra is missing or not a Payment.
        val payment = intent.getSerializableExtra("payment") as Payment


        findViewById<TextView>(R.id.txtReasonChangeRouteSbt).text = payment.description


        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }


        // Euro and dollar go after the amount and pound before it, so a price of 12.5 shows as
        // "12.50 €" or "£12.50". Any other symbol is appended after a space. String.format uses
        // the default locale, so the decimal separator can be a comma.
        when (payment.currencySymbol){
            "€" ->{
                findViewById<TextView>(R.id.lblTotalPrice).text = String.format("%.2f €", payment.price)
            }
            "$" ->{
                findViewById<TextView>(R.id.lblTotalPrice).text = String.format("%.2f $", payment.price)
            }
            "£" ->{
                findViewById<TextView>(R.id.lblTotalPrice).text = String.format("£%.2f", payment.price)
            }
            else ->{
                findViewById<TextView>(R.id.lblTotalPrice).text = String.format("%.2f %s", payment.price, payment.currencySymbol)
            }
        }


        findViewById<ConstraintLayout>(R.id.btnRequest).setOnClickListener {
            val mIntent = Intent(this, PaymentActivity::class.java)
            mIntent.putExtra("price", payment.price)
            mIntent.putExtra("currency", payment.currency)
            mIntent.putExtra("currencySymbol", payment.currencySymbol)

            // This fixed code is sent together with idBuy so PaymentActivity receives the payment
            // being paid.
            mIntent.putExtra("code", "manualPay")
            mIntent.putExtra("idBuy", payment.idPayment)
            startActivity(mIntent)
        }
    }
}
