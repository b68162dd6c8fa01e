/*
 * Robolectric tests that drive the payment screens as a user would: the saved-cards list, adding a
 * card, paying with each code, a declined payment, a payment notification, topping up the balance,
 * and VTC bookings with a calendar entry. Each test signs in through AppDriver.home or signIn,
 * opens or follows activities, and checks both the views and the server's store. The helpers wait
 * for asynchronous work before reading. rows waits until a RecyclerView has its expected item
 * count and some laid-out children, row binds the holder at a position, and pay starts
 * PaymentActivity the way a caller does. Store reads are done while holding the store's monitor.
 */
package com.obvaria.sbt_integration.ui.payment

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.AppTestRunner
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.AddCardActivity
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.ui.ManageBalanceActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.PaymentMethodsActivity
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class PaymentJobsTest {
    /**
     * A getter, not a stored value: AppDriver.server.store() is called again on every access.
     */
    private val store get() = AppDriver.server.store()

    /**
     * Filters under the store's monitor and returns a new list, though its JsonObjects are the
     * store's own and are not copied; an entry lacking "code" would fail on asString.
     */
    private fun payments(code: String) = synchronized(store) { store.list("payments").map { it as JsonObject }.filter { it["code"].asString == code } }

    /**
     * The lambda yields null until the adapter reports exactly count items and at least one child
     * view exists, so a list that is only partly loaded or not yet laid out is not returned.
     */
    private fun rows(activity: Activity, id: Int, count: Int): RecyclerView = AppDriver.waitFor {
        activity.findViewById<RecyclerView>(id).takeIf { it.adapter?.itemCount == count && it.childCount > 0 }
    }

    /**
     * Scrolling first lets RecyclerView bind a holder for an off-screen position, since
     * findViewHolderForAdapterPosition returns null for positions with no bound holder.
     */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        return AppDriver.waitFor { list.findViewHolderForAdapterPosition(position) }.itemView
    }

    /** PaymentActivity as a caller starts it; waits for the cards, taps Pay. */
    private fun pay(code: String, price: Double, idBuy: Int): Activity {
        // These extras are the ones PaymentActivity is started with here: amount, currency code
        // and symbol, the payment code, and the purchase id that the store later records as the
        // payment's id.
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java)
            .putExtra("price", price).putExtra("currency", "gbp").putExtra("currencySymbol", "£")
            .putExtra("code", code).putExtra("idBuy", idBuy)
        val screen = AppDriver.open(intent)
        // Pay is tapped only after the progress bar is GONE, i.e. once the card load has finished.
        AppDriver.waitFor { screen.findViewById<View>(R.id.progressBar).takeIf { it.visibility == View.GONE } }
        screen.findViewById<View>(R.id.btnPay).performClick()
        return screen
    }

    @Test
    fun paymentMethodsListDeletesAndAddsACard() {
        val home = AppDriver.home("parent") as HomeActivity
        home.viewMenu!!.findViewById<View>(R.id.rlPaymentMethods).performClick()
        val methods = AppDriver.next(home) as PaymentMethodsActivity
        // The parent starts with two cards; deleting the one at position 1 must drop the list to
        // one row and remove card_2 from the store.
        val list = rows(methods, R.id.recyCards, 2)
        row(list, 1).findViewById<View>(R.id.imgTrash).performClick()
        rows(methods, R.id.recyCards, 1)
        assertEquals(null, store.find("cards", "id", "card_2"))

        methods.findViewById<View>(R.id.imgAddCard).performClick()
        val add = AppDriver.next(methods) as AddCardActivity
        add.findViewById<EditText>(R.id.txtCardNumber).setText("5555 5555 5555 4444")
        add.findViewById<EditText>(R.id.txtExpMonth).setText("08")
        add.findViewById<EditText>(R.id.txtExpYear).setText("31")
        add.findViewById<View>(R.id.btnSaveCard).performClick()
        // Waits for AddCardActivity to finish after saving.
        AppDriver.waitFor { add.isFinishing.takeIf { it } }
        // Robolectric does not deliver activity results by itself, so the intent that launched
        // AddCardActivity is handed back with RESULT_OK; after that the list is expected to be
        // back at two rows.
        shadowOf(methods).receiveResult(shadowOf(methods).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val again = rows(methods, R.id.recyCards, 2)
        // The new card is shown masked, with only its last four digits, at position 1.
        assertEquals("**** **** **** 4444", row(again, 1).findViewById<TextView>(R.id.lblNum).text.toString())
    }

    @Test
    fun aCardThatFailsTheCheckIsNotAdded() {
        AppDriver.home("parent")
        val add = AppDriver.open(Intent(RuntimeEnvironment.getApplication(), AddCardActivity::class.java))
        // With every field empty, saving only shows the all_fields toast.
        add.findViewById<View>(R.id.btnSaveCard).performClick()
        assertEquals(add.getString(R.string.all_fields), AppDriver.lastToast())
        // A well-formed number that the card check rejects.
        add.findViewById<EditText>(R.id.txtCardNumber).setText("4242 4242 4242 4241")
        add.findViewById<EditText>(R.id.txtExpMonth).setText("08")
        add.findViewById<EditText>(R.id.txtExpYear).setText("31")
        add.findViewById<View>(R.id.btnSaveCard).performClick()
        // lastToast still returns the all_fields message until a newer toast appears, so the wait
        // skips that text and then expects card_not_added.
        assertEquals(add.getString(R.string.card_not_added), AppDriver.waitFor { AppDriver.lastToast()?.takeIf { it != add.getString(R.string.all_fields) } })
    }

    @Test
    fun eachCodeItsCallersSendIsPaidAndReturnsOk() {
        AppDriver.home("parent")
        // Each code gets its own price and purchase id from its index. For example, i = 2 gives
        // "manualPay" with price 12.0 and idBuy 42.
        for ((i, code) in listOf("buyApp", "balance", "manualPay", "bookingCorporate", "bookingParent").withIndex()) {
            val screen = pay(code, 10.0 + i, 40 + i)
            AppDriver.waitFor { screen.isFinishing.takeIf { it } }
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
            // Takes the last store entry for this code; it must be "paid" and carry the idBuy the
            // screen was started with.
            val recorded = payments(code).last()
            assertEquals("paid", recorded["status"].asString)
            assertEquals(40 + i, recorded["id"].asInt)
        }
    }

    @Test
    fun aDeclinedCardShowsTheCodesFailureMessage() {
        AppDriver.home("corporate")
        // The corporate user's payment is declined. The screen stays open and shows the failure
        // text for the bookingCorporate code.
        val screen = pay("bookingCorporate", 25.0, 3)
        assertEquals(screen.getString(R.string.payment_failed_booking), AppDriver.waitFor { AppDriver.lastToast() })
        assertTrue(!screen.isFinishing)
        assertEquals("declined", payments("bookingCorporate").last()["status"].asString)
    }

    @Test
    fun aPaymentNotificationShowsItsDetailsAndOpensThePayment() {
        val home = AppDriver.home("parent") as HomeActivity
        // Opens the notifications panel through the toolbar menu item.
        shadowOf(home).clickMenuItem(R.id.app_bar_notification)
        val list = AppDriver.waitFor { home.viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications).takeIf { it.childCount > 0 } }
        // The "Payment due" row has no fixed position, so every position is scrolled into view and
        // bound; first throws if no row has that title.
        val row = (0 until list.adapter!!.itemCount).map {
            list.scrollToPosition(it)
            AppDriver.waitFor { list.findViewHolderForAdapterPosition(it) }.itemView
        }.first { it.findViewById<TextView>(R.id.lblTitle).text == "Payment due" }
        row.findViewById<View>(R.id.viewNotify).performClick()
        val details = AppDriver.next(home) as PaymentDetailsActivity
        assertEquals("School trip", details.findViewById<TextView>(R.id.txtReasonChangeRouteSbt).text)
        // The total is shown with two decimals and the symbol after the amount.
        assertEquals("25.50 €", details.findViewById<TextView>(R.id.lblTotalPrice).text)
        details.findViewById<View>(R.id.btnRequest).performClick()
        // nextStartedActivity is the intent the details screen launched on Request; it must target
        // PaymentActivity with code manualPay and idBuy 55.
        val next = shadowOf(details).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, next.component!!.className)
        assertEquals("manualPay", next.getStringExtra("code"))
        assertEquals(55, next.getIntExtra("idBuy", 0))
    }

    @Test
    fun manageBalanceOpensThePaymentForTheBalance() {
        AppDriver.home("parent")
        val balance = AppDriver.open(Intent(RuntimeEnvironment.getApplication(), ManageBalanceActivity::class.java))
        // "." does not parse as a number: the screen toasts and starts nothing.
        balance.findViewById<EditText>(R.id.txtValue).setText(".")
        balance.findViewById<View>(R.id.btnAddBalance).performClick()
        assertEquals("The value must be a valid number", AppDriver.lastToast())
        assertNull(shadowOf(balance).nextStartedActivity)
        balance.findViewById<EditText>(R.id.txtValue).setText("15")
        balance.findViewById<View>(R.id.btnAddBalance).performClick()
        val next = shadowOf(balance).nextStartedActivity
        assertEquals("balance", next.getStringExtra("code"))
        // A delta of 0.0 requires the price extra to be exactly 15.0.
        assertEquals(15.0, next.getDoubleExtra("price", 0.0), 0.0)
    }

    @Test
    fun myVtcBookingsListCancelAndAddToTheCalendar() {
        // The permissions are granted before the app touches storage or the calendar.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Registers Calendars under the calendar authority, so the app's calendar queries and
        // inserts reach this provider.
        val calendar = Robolectric.buildContentProvider(Calendars::class.java).create(CalendarContract.AUTHORITY).get()
        val login = AppDriver.signIn("vtc")
        // Waits until the signed-in user has the vtc_user permission before opening the bookings.
        AppDriver.waitFor { userLogged?.takeIf { it.permission == "vtc_user" } }
        val bookings = AppDriver.open(Intent(login, MyBookingsActivity::class.java))
        val list = rows(bookings, R.id.recyBookings, 2)
        row(list, 1).findViewById<View>(R.id.imgAddCalendar).performClick()
        // The event goes to the device's own calendar.
        assertEquals(9L, AppDriver.waitFor { calendar.events.firstOrNull() }.getAsLong(CalendarContract.Events.CALENDAR_ID))
        row(list, 0).findViewById<View>(R.id.lblCancelBooking).performClick()
        // Cancelling row 0 must set the status of the booking with idVtcBooking 1 to "cancelled"
        // in the store.
        AppDriver.waitFor { store.find("vtcBookings", "idVtcBooking", 1)["status"].asString.takeIf { it == "cancelled" } }
    }

    /** The device's calendars: one, id 9, that takes events. */
    class Calendars : ContentProvider() {
        /**
         * Every inserted ContentValues, in the order they were inserted.
         */
        val events = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(CalendarContract.Calendars._ID)).apply { addRow(arrayOf(9L)) }
        /**
         * Appends the values (a null throws through !!) and returns the uri with the new list size
         * as its id. For example, the first insert returns the uri ending in /1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, events.apply { add(values!!) }.size.toLong())
        override fun getType(uri: Uri): String? = null
        /**
         * Deletes and updates change nothing and report 0 rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
