/*
 * Shows the card list returned by the API client's getCards call in a vertical RecyclerView, with
 * a delete icon on each card and a button that opens AddCardActivity. onCreate reads shared
 * preferences, may speak the screen title aloud, wires the close and add buttons, sets the layout
 * manager and then calls loadCards. loadCards shows the progress bar, fetches the cards and, on
 * success, builds a fresh adapter whose delete icon posts a delete request and calls loadCards
 * again once it succeeds. onActivityResult also calls loadCards when the add-card screen returns
 * RESULT_OK for request code 1.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Card
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.textToVoice

import com.muddzdev.styleabletoastlibrary.StyleableToast

import es.renvaria.recycleradapter.RecyclerAdapter

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentMethodsActivity : AppCompatActivity() {
    /**
     * Assigned only inside a successful getCards response and replaced on every reload, so reading
     * it before the first success throws UninitializedPropertyAccessException.
     */
    lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Looks up the four views of one item_card row once per holder, so binding only sets their
     * contents.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblNum: TextView = view.findViewById(R.id.lblNum)
        val lblExpires: TextView = view.findViewById(R.id.lblExpire)
        val imgType: ImageView = view.findViewById(R.id.imgType)
        val imgTrash: ImageView = view.findViewById(R.id.imgTrash)
    }

    /**
     * Null until onCreate assigns it, which is why later reads use the non-null assertion.
     */
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_methods)
        prefs = getSharedPreferences(PREFS_FILENAME, 0)

        // The key is read as spelled, and the default false means the title is spoken only when
        // the flag was stored as true.
        val accessibilityEnabled = prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)
        if (accessibilityEnabled) {
            val stringToConvertVoice = getString(R.string.payment_methods)
            val mContext = this
            textToVoice(mContext, stringToConvertVoice)
        }


        findViewById<ImageView>(R.id.imgCloseEditProfile).setOnClickListener { finish() }

        // Request code 1 must match the check in onActivityResult, or a newly added card will not
        // trigger a reload.
        findViewById<ImageView>(R.id.imgAddCard).setOnClickListener {
            val intent = Intent(this, AddCardActivity::class.java)
            startActivityForResult(intent, 1)
        }

        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        val recycler = findViewById<RecyclerView>(R.id.recyCards)
        recycler.layoutManager = manager
        // Runs after the layout manager is set, so the adapter assigned later attaches to an
        // already configured list.
        loadCards()
    }

    /**
     * Each call starts a new request and, on success, replaces the adapter with one built from the
     * returned list.
     */
    fun loadCards() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        val api = buildApiClient(this)!!
        api.getCards().enqueue(object : Callback<List<Card>> {
            // On failure only the spinner is hidden, so the list keeps whatever adapter it had
            // before.
            override fun onFailure(call: Call<List<Card>>, t: Throwable) {
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE
            }

            override fun onResponse(call: Call<List<Card>>, response: Response<List<Card>>) {
                if (response.isSuccessful) {
                    // The non-null assertion throws if a successful response has no body.
                    val list = response.body()!!

                    // The anonymous adapter captures this list, and every position used in binding
                    // and deleting indexes into it.
                    mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
                        list,
                        R.layout.item_card,
                        ViewHolderImpl::class.java
                    ) {
                        override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                            viewHolder.lblNum.text = "**** **** **** ${list[position].last4}"
                            // The year keeps only the characters after the first two of its string
                            // form: exp_year 2027 gives "27", so exp_month 4 shows as "4/27", with
                            // no zero padding on the month.
                            viewHolder.lblExpires.text =
                                "${list[position].exp_month}/${list[position].exp_year.toString().substring(2)}"
                            // Brands are matched by exact string, so any other value or spelling,
                            // including a different letter case, gets ic_unknown.
                            when (list[position].brand) {
                                "American Express" -> viewHolder.imgType.setImageDrawable(
                                    getDrawable(
                                        R.drawable.ic_amex
                                    )
                                )
                                "MasterCard" -> viewHolder.imgType.setImageDrawable(
                                    getDrawable(
                                        R.drawable.ic_mastercard
                                    )
                                )
                                "Visa" -> viewHolder.imgType.setImageDrawable(
                                    getDrawable(
                                        R.drawable.ic_visa
                                    )
                                )
                                else -> viewHolder.imgType.setImageDrawable(
                                    getDrawable(
                                        R.drawable.ic_unknown
                                    )
                                )
                            }

                            // The listener is set on every bind, and the position captured at bind
                            // time selects which card's id is sent for deletion.
                            viewHolder.imgTrash.setOnClickListener {
                                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                                progressBar.visibility = View.VISIBLE

                                val api = buildApiClient(this@PaymentMethodsActivity)!!
                                api.postDeleteCard(list[position].id)
                                    .enqueue(object : Callback<ResponseBody> {
                                        override fun onFailure(
                                            call: Call<ResponseBody>,
                                            t: Throwable
                                        ) {
                                            val progressBar =
                                                findViewById<ProgressBar>(R.id.progressBar)
                                            progressBar.visibility = View.GONE
                                        }

                                        override fun onResponse(
                                            call: Call<ResponseBody>,
                                            response: Response<ResponseBody>
                                        ) {
                                            // Only a successful response shows the toast and
                                            // reloads; any other status just hides the spinner and
                                            // shows no message.
                                            if (response.isSuccessful) {
                                                // -0x1 is the ARGB value 0xFFFFFFFF, so the text is
                                                // opaque white.
                                                StyleableToast.Builder(this@PaymentMethodsActivity).text(
                                                    getString(R.string.card_removed)
                                                )
                                                    .textColor(-0x1)
                                                    .backgroundColor(resources.getColor(R.color.green))
                                                    .show()

                                                // The list is fetched again from the server rather
                                                // than the row being removed locally, so the new
                                                // adapter matches the server's state.
                                                loadCards()
                                            }

                                            val progressBar =
                                                findViewById<ProgressBar>(R.id.progressBar)
                                            progressBar.visibility = View.GONE

                                        }
                                    })

                            }
                        }

                    }

                    // The empty-state label is updated on every successful response, so it hides
                    // again once cards come back.
                    if (list.isEmpty()) {
                        findViewById<TextView>(R.id.lblEmptyCards).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.lblEmptyCards).visibility = View.GONE
                    }

                    val recycler = findViewById<RecyclerView>(R.id.recyCards)
                    recycler.adapter = mAdapter

                }

                // Runs for both successful and unsuccessful responses; an unsuccessful one leaves
                // the adapter and the empty label as they were.
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both conditions must hold, so cancelling the add-card screen leaves the current list in
        // place.
        if (resultCode == RESULT_OK && requestCode == 1) {
            loadCards()
        }
    }
}
