/*
 * Shows the logged-in user's school-run requests and lets them cancel their own outgoing requests
 * or accept and reject incoming ones. onCreate wires the close button and the layout manager, then
 * calls loadRequests. loadRequests fetches the list asynchronously, replaces allRequests and calls
 * drawRequest, which builds a fresh adapter over that list. Each status button posts a status
 * change and, on success, calls loadRequests again, so the screen is rebuilt from the server
 * rather than edited in place. The visibility of progressBar is shared state: it doubles as a busy
 * flag, so a status tap is ignored while a load or another change is in flight.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Request
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.renvaria.recycleradapter.RecyclerAdapter
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_requests.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestsActivity : AppCompatActivity() {

    /**
     * Rebuilt by every drawRequest, so it is only set after the first successful load, and each
     * reload swaps in a new instance.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Replaced as a whole by loadRequests, never mutated in place; the bind code reads this
     * property by position, so it must stay the same list the current adapter was built with.
     */
    var allRequests = arrayListOf<Request>()

    /**
     * Parses server timestamps of the form yyyy-MM-dd HH:mm:ss; simplePretty then re-renders them
     * day first and drops the seconds.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val simplePretty = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    /**
     * Date-only pair used for dateStart and dateEnd, converting yyyy-MM-dd to dd/MM/yyyy.
     */
    val simpleDBDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val simplePrettyDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_requests)

        // Closing returns RESULT_OK, the same result onBackPressed sets, so the caller cannot tell
        // the two exits apart.
        imgClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setResult(RESULT_OK)
                finish()
            }
        })

        // The layout manager is set here, but no adapter is attached until the first successful
        // response reaches drawRequest.
        setupRecycler()
        loadRequests()
    }

    private fun setupRecycler(){

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        recyRequests.layoutManager = layoutManager
    }

    /**
     * Toggles the empty-state label and attaches a new adapter; after a failed load this is not
     * called, so the label keeps its previous or layout-default visibility.
     */
    private fun drawRequest(){

        if (allRequests.isEmpty()){
            lblEmptyRequests.visibility = View.VISIBLE
        } else {
            lblEmptyRequests.visibility = View.GONE
        }


        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(allRequests, R.layout.item_request, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {

                // Any permission other than USER, including a null userLogged (null never equals
                // the type), gets the driver title; only USER gets the parent title.
                if(userLogged?.permission != UserTypes.USER.type) {
                    viewHolder.lblParentTitle.text = getString(R.string.driver)
                } else {
                    viewHolder.lblParentTitle.text = getString(R.string.parent)
                }

                viewHolder.lblParent.text = allRequests[position].parentName
                viewHolder.lblPassenger.text = allRequests[position].studentName
                // SimpleDateFormat.parse throws ParseException if created does not match the
                // database pattern, and nothing here catches it.
                viewHolder.lblCreated.text = simplePretty.format(simpleDB.parse(allRequests[position].created))


                // Only the exact string "inbound" shows the drop-off stop; any other value,
                // including null, is rendered as outbound with the stop line hidden.
                if(allRequests[position].typeTravel == "inbound") {
                    viewHolder.lblType.text = String.format(getString(R.string.type_travel), getString(R.string.inbound_low))
                    viewHolder.lblNameStop.visibility = View.VISIBLE
                    viewHolder.lblNameStop.text = String.format(getString(R.string.drop_off_stop_name), allRequests[position].nameStop)
                } else {
                    viewHolder.lblType.text = String.format(getString(R.string.type_travel), getString(R.string.outbound_low))
                    viewHolder.lblNameStop.visibility = View.GONE
                }


                viewHolder.lblDateFrom.text = String.format(getString(R.string.from_date), simplePrettyDate.format(simpleDBDate.parse(allRequests[position].dateStart)))

                // The all-zero date is compared as a string before any parsing and is shown as the
                // end-of-course text instead of a date.
                if (allRequests[position].dateEnd == "0000-00-00"){

                    viewHolder.lblDateTo.text = getString(R.string.end_of_course)

                } else {

                    viewHolder.lblDateTo.text = String.format(getString(R.string.to_date), simplePrettyDate.format(simpleDBDate.parse(allRequests[position].dateEnd)))

                }



                // The weekday keys are turned into a comma-separated list of localized names by
                // getWeekDaysSelected.
                viewHolder.lblDays.text = String.format(getString(R.string.days), getWeekDaysSelected(allRequests[position].weekdays))

                // Outgoing requests show only Cancel. The visibilities are set explicitly in both
                // branches because recycled views keep whatever state the previous row left on
                // them.
                if (allRequests[position].isMine){

                    viewHolder.lblTypeRequest.text = getString(R.string.outgoing_request)
                    viewHolder.imgType.setImageDrawable(resources.getDrawable(R.drawable.img_request_mine))

                    viewHolder.btnAccept.visibility = View.GONE
                    viewHolder.btnReject.visibility = View.GONE
                    viewHolder.btnCancel.visibility = View.VISIBLE


                    // A new listener is set on every bind, and it captures this row's position at
                    // bind time.
                    viewHolder.btnCancel.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            // The progress bar acts as a lock: while it is visible, whether from
                            // loadRequests or another status change, the tap does nothing.
                            if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE) {

                                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE


                                val api = buildApiClient(this@RequestsActivity)

                                // If buildApiClient returns null, no call is made and nothing in
                                // this path hides the progress bar again.
                                val requests = api?.postChangeRequestStatus(allRequests[position].idRequest, "cancelled")

                                requests?.enqueue(object : Callback<ResponseBody> {
                                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                                        if (response.isSuccessful) {
                                            StyleableToast.Builder(this@RequestsActivity)
                                                    .text(getString(R.string.request_cancelled))
                                                    .textColor(Color.WHITE)
                                                    .backgroundColor(resources.getColor(R.color.Green))
                                                    .show()

                                            // On success the whole list is reloaded rather than
                                            // patched. loadRequests keeps the bar visible and
                                            // hides it when the reload finishes.
                                            loadRequests()
                                        }

                                        // Hidden here only on non-2xx responses, which show no
                                        // toast; when loadRequests ran, it keeps the bar shown
                                        // and hides it when the reload finishes.
                                        if (!response.isSuccessful) findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                                    }

                                    // Transport-level failures, such as no connection, show the
                                    // connection-error toast and release the progress-bar lock.
                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                        StyleableToast.Builder(this@RequestsActivity)
                                                .text(getString(R.string.connect_error))
                                                .textColor(Color.WHITE)
                                                .backgroundColor(resources.getColor(R.color.Pink))
                                                .show()
                                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                                    }

                                })

                            }

                        }

                    })

                } else {

                    // Incoming requests show Accept and Reject and hide Cancel, the mirror image
                    // of the outgoing branch.
                    viewHolder.lblTypeRequest.text = getString(R.string.incoming_request)
                    viewHolder.imgType.setImageDrawable(resources.getDrawable(R.drawable.img_request_no_mine))

                    viewHolder.btnCancel.visibility = View.GONE
                    viewHolder.btnAccept.visibility = View.VISIBLE
                    viewHolder.btnReject.visibility = View.VISIBLE

                    // Same flow as Cancel, but it posts "accepted": set the lock, post the status,
                    // and on success toast and reload.
                    viewHolder.btnAccept.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE) {
                                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE


                                val api = buildApiClient(this@RequestsActivity)

                                val requests = api?.postChangeRequestStatus(allRequests[position].idRequest, "accepted")


                                requests?.enqueue(object : Callback<ResponseBody> {
                                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                                        if (response.isSuccessful) {
                                            StyleableToast.Builder(this@RequestsActivity)
                                                    .text(getString(R.string.request_accepted))
                                                    .textColor(Color.WHITE)
                                                    .backgroundColor(resources.getColor(R.color.Green))
                                                    .show()

                                            loadRequests()
                                        }

                                        // Non-2xx answers show no toast and only release the lock,
                                        // the same as in the cancel handler.
                                        if (!response.isSuccessful) findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                                    }

                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                        StyleableToast.Builder(this@RequestsActivity)
                                                .text(getString(R.string.connect_error))
                                                .textColor(Color.WHITE)
                                                .backgroundColor(resources.getColor(R.color.Pink))
                                                .show()
                                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                                    }

                                })

                            }

                        }

                    })

                    // Same flow again with the "rejected" status.
                    viewHolder.btnReject.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            if (findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE) {
                                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE


                                val api = buildApiClient(this@RequestsActivity)

                                val requests = api?.postChangeRequestStatus(allRequests[position].idRequest, "rejected")


                                requests?.enqueue(object : Callback<ResponseBody> {
                                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                                        if (response.isSuccessful) {
                                            StyleableToast.Builder(this@RequestsActivity)
                                                    .text(getString(R.string.request_rejected))
                                                    .textColor(Color.WHITE)
                                                    .backgroundColor(resources.getColor(R.color.Green))
                                                    .show()

                                            loadRequests()
                                        }

                                        if (!response.isSuccessful) findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                                    }

                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                        StyleableToast.Builder(this@RequestsActivity)
                                                .text(getString(R.string.connect_error))
                                                .textColor(Color.WHITE)
                                                .backgroundColor(resources.getColor(R.color.Pink))
                                                .show()
                                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                                    }

                                })

                            }

                        }

                    })

                }

                // Runs after the direction branch so it overrides it: an accepted request, whether
                // incoming or outgoing, shows the accepted label and no buttons. Any other status
                // keeps the buttons chosen above.
                if (allRequests[position].status == "accepted"){
                    viewHolder.lblTypeRequest.text = getString(R.string.accepted_request)

                    viewHolder.btnAccept.visibility = View.GONE
                    viewHolder.btnReject.visibility = View.GONE
                    viewHolder.btnCancel.visibility = View.GONE
                }

            }
        }

        // Assigning a new adapter makes the RecyclerView drop its old rows and bind every row
        // afresh.
        recyRequests.adapter = mAdapter
    }

    /**
     * Builds the days text in the order the keys arrive, skipping unknown keys. For example,
     * ["monday", "friday"] gives the monday string, then ", ", then the friday string, and an
     * empty list gives an empty string.
     */
    fun getWeekDaysSelected(days: ArrayList<String>): String{

        var daysString = ""

        for (day in days){

            when(day){
                "monday" ->{
                    // The separator is added only when something is already in the string, so the
                    // result never starts with a comma.
                    daysString += if(daysString.isEmpty()) getString(R.string.monday) else ", " + getString(R.string.monday)
                }

                "tuesday" ->{
                    daysString += if(daysString.isEmpty()) getString(R.string.tuesday) else ", " + getString(R.string.tuesday)
                }

                "wednesday" ->{
                    daysString += if(daysString.isEmpty()) getString(R.string.wednesday) else ", " + getString(R.string.wednesday)
                }

                "thursday" ->{
                    daysString += if(daysString.isEmpty()) getString(R.string.thursday) else ", " + getString(R.string.thursday)
                }

                "friday" ->{
                    daysString += if(daysString.isEmpty()) getString(R.string.friday) else ", " + getString(R.string.friday)
                }

                "saturday" ->{
                    daysString += if(daysString.isEmpty()) getString(R.string.saturday) else ", " + getString(R.string.saturday)
                }

                "sunday" ->{
                    daysString += if(daysString.isEmpty()) getString(R.string.sunday) else ", " + getString(R.string.sunday)
                }

            }

        }

        return daysString
    }

    /**
     * Can be called from onCreate or after a status change; either way it keeps the bar visible
     * until the response arrives.
     */
    fun loadRequests(){

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        val api = buildApiClient(this)

        val requests = api?.getRequests()

        requests?.enqueue(object : Callback<ArrayList<Request>> {
            override fun onResponse(call: Call<ArrayList<Request>>, response: Response<ArrayList<Request>>) {
                if(response.isSuccessful) {
                    // A successful response with no body makes !! throw. Otherwise the returned
                    // list replaces allRequests before it is drawn.
                    allRequests = response.body()!!

                    // Only a 2xx response redraws; a non-2xx response leaves the current list on
                    // screen and shows no message.
                    drawRequest()
                }

                // Hidden for both success and non-2xx, which also releases the lock taken by a
                // status button whose change led to this reload.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

            }

            // A failed fetch keeps the old list and adapter and only reports the connection error.
            override fun onFailure(call: Call<ArrayList<Request>>, t: Throwable) {

                StyleableToast.Builder(this@RequestsActivity)
                        .text(getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        })
    }

    /**
     * Looks up each row view once by id. The cast fails as soon as the holder is created if
     * item_request lacks one of these ids or uses a different widget type.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view){

        val lblParent       = view.findViewById(R.id.lblParent) as TextView
        val imgType         = view.findViewById(R.id.imgType) as ImageView
        val lblParentTitle  = view.findViewById(R.id.lblParentTitle) as TextView
        val lblPassenger    = view.findViewById(R.id.lblPassenger) as TextView
        val lblType        = view.findViewById(R.id.lblType) as TextView
        val lblNameStop     = view.findViewById(R.id.lblNameStop) as TextView
        val lblDateFrom     = view.findViewById(R.id.lblDateFrom) as TextView
        val lblDateTo       = view.findViewById(R.id.lblDateTo) as TextView
        val lblDays         = view.findViewById(R.id.lblDays) as TextView
        val lblCreated      = view.findViewById(R.id.lblCreated) as TextView

        val btnAccept       = view.findViewById(R.id.btnAccept) as Button
        val btnReject       = view.findViewById(R.id.btnReject) as Button
        val btnCancel       = view.findViewById(R.id.btnCancel) as Button

        val lblTypeRequest  = view.findViewById(R.id.lblTypeRequest) as TextView

    }

    /**
     * Back finishes with RESULT_OK instead of the default cancelled result, matching the close
     * button.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK)
        finish()
    }

}
