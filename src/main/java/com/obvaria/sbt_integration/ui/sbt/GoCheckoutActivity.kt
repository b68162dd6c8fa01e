/*
 * Shows the booking orders passed in under "orderRoutes" as a deletable list with a running total,
 * and sends the total and currency to PaymentActivity on confirm. The adapter's bind callback
 * fills each row and also stores that row's currency and refreshes the total label, so those
 * fields take their values from whichever row was bound last. Leaving by the close icon or Back
 * returns the possibly shortened list with RESULT_OK, letting the caller see any deletions.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.PaymentActivity

import es.renvaria.recycleradapter.RecyclerAdapter

class GoCheckoutActivity : AppCompatActivity() {

  private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
  private var totalPrice: Double = 0.0
  private var ordersBooking: ArrayList<OrderBooking> = arrayListOf()
  private var currency: String = ""
  private var currencySymbol: String = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_go_checkout)

    // The extra is required: when it is absent the cast of a null value fails and the screen
    // cannot open.
    ordersBooking = intent.getSerializableExtra("orderRoutes") as ArrayList<OrderBooking>
    setupRecycler()
    drawOrders()

    findViewById<ImageView>(R.id.imgClose).setOnClickListener {
      val returnIntent = Intent()
      returnIntent.putExtra("orderRoutes", ordersBooking)
      setResult(Activity.RESULT_OK, returnIntent)
      finish()
    }

    findViewById<Button>(R.id.btnConfirm).setOnClickListener {

      // Once every row has been deleted, confirm does nothing.
      if (ordersBooking.isNotEmpty()) {
        val intent = Intent(this, PaymentActivity::class.java)
        intent.putExtra("price", totalPrice)
        intent.putExtra("currency", currency)
        intent.putExtra("currencySymbol", currencySymbol)
        intent.putExtra("code", "bookingParent")
        intent.putExtra("idBuy", 1)
        startActivity(intent)
      }
    }
  }

  private fun drawOrders() {

    // Rows read ordersBooking directly, so deletions made through this list show up after
    // notifyDataSetChanged.
    mAdapter = object : RecyclerAdapter<ViewHolderImpl>(ordersBooking, R.layout.item_order_checkout, ViewHolderImpl::class.java) {

      override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {

        viewHolder.lblChild.text = ordersBooking[position].child
        // A typeDate of "day" fills the third format slot with the day label plus the date in
        // parentheses; any other typeDate is put there as is.
        viewHolder.lblData.text =
          if (ordersBooking[position].typeDate == "day") {
            val date = ordersBooking[position].date
            getString(R.string.route_in_stop_per).format(ordersBooking[position].route, ordersBooking[position].stop, getString(R.string.day) + " (" + date + ")")
          } else {
            getString(R.string.route_in_stop_per).format(ordersBooking[position].route, ordersBooking[position].stop, ordersBooking[position].typeDate)
          }

        // These fields, sent on confirm, keep the currency of the most recently bound row.
        currency = ordersBooking[position].currency
        currencySymbol = ordersBooking[position].currencySymbol

        // The pound sign goes before the amount and other symbols after it, both with two
        // decimals: a price of 5 reads "£5.00" or "5.00" followed by the symbol.
        viewHolder.lblPrice.text = if (ordersBooking[position].currencySymbol == "£") {
          "%s%.2f".format("£", ordersBooking[position].price)
        } else {
          "%.2f %s".format(ordersBooking[position].price, ordersBooking[position].currencySymbol)
        }


        // The total is the sum of every order's price, however often the rows are bound; with rows
        // priced 5.00 and 7.50 it reads 12.50.
        totalPrice = ordersBooking.sumOf { it.price }

        // The total label is rewritten on every bind, using the bound row's symbol placement.
        findViewById<TextView>(R.id.lblPriceTotal).text = if (ordersBooking[position].currencySymbol == "£") {
          "%s %s%.2f".format(getString(R.string.total), "£", totalPrice)
        } else {
          "%s %.2f %s".format(getString(R.string.total), totalPrice, ordersBooking[position].currencySymbol)
        }

        // The click handler removes the position captured at bind time.
        viewHolder.imgDelete.setOnClickListener {
          ordersBooking.removeAt(position)
          // With no rows left nothing is bound, so the total would keep its old value; it is reset
          // to 0.00 here using the last stored symbol.
          if (ordersBooking.isEmpty()) {
            totalPrice = 0.0
            findViewById<TextView>(R.id.lblPriceTotal).text = if (currencySymbol == "£") {
              "%s %s%.2f".format(getString(R.string.total), "£", totalPrice)
            } else {
              "%s %.2f %s".format(getString(R.string.total), totalPrice, currencySymbol)
            }
          }
          // Rebinding all rows also recomputes the total from the remaining orders.
          notifyDataSetChanged()
        }
      }
    }
    findViewById<RecyclerView>(R.id.recyOrder).adapter = mAdapter

  }

  private fun setupRecycler() {
    val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    findViewById<RecyclerView>(R.id.recyOrder).layoutManager = mLayoutManager
    val dividerItemDecoration = DividerItemDecoration(this, mLayoutManager.orientation)
    findViewById<RecyclerView>(R.id.recyOrder).addItemDecoration(dividerItemDecoration)
  }

  /**
   * Each row's label and delete views are looked up once, when the holder is created.
   */
  class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
    val lblChild: TextView = view.findViewById(R.id.lblNoteTittle)
    val lblData: TextView = view.findViewById(R.id.lblNoteTeacher)
    val imgDelete: ImageView = view.findViewById(R.id.imgDelete)
    val lblPrice: TextView = view.findViewById(R.id.lblNoteDate)
  }

  /**
   * Back returns the same result as the close icon, so the caller gets the edited list either way.
   */
  override fun onBackPressed() {
    val returnIntent = Intent()
    returnIntent.putExtra("orderRoutes", ordersBooking)
    setResult(Activity.RESULT_OK, returnIntent)
    finish()
  }
}
