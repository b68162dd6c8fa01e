/*
 * Lets the user type an amount to add to their balance and hands it to PaymentActivity as a euro
 * payment. onCreate inflates the layout and then wires the click handlers. The close image
 * finishes the screen, and the add button checks the amount field before it launches the payment
 * screen.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast

class ManageBalanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_balance)

        clicks()
    }

    private fun clicks(){
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btnAddBalance).setOnClickListener {
            if(findViewById<EditText>(R.id.txtValue).text.isNotEmpty()){

                // A comma is turned into a dot, so "12,5" parses as 12.5. An entry like "1,2" plus
                // ",3" becomes "1.2.3" and yields null, which the next check rejects.
                val price = findViewById<EditText>(R.id.txtValue).text.toString().replace(',', '.').toDoubleOrNull()
                if (price == null) {
                    showFailToast(this, "The value must be a valid number")
                    return@setOnClickListener
                }
                // Any value that parses, including zero, is forwarded as a Double extra. The
                // receiver must read "price" as a Double.
                val intent = Intent(this, PaymentActivity::class.java)
                intent.putExtra("price", price)
                intent.putExtra("currency", "eur")
                intent.putExtra("currencySymbol", "€")
                intent.putExtra("code", "balance")
                intent.putExtra("idBuy", 0)
                startActivity(intent)
            }else{
                showFailToast(this, "The value must not be empty")
            }

        }
    }

}
