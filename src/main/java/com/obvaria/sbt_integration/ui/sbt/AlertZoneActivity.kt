/*
 * Lists route points for alert zones and opens an editor for the one tapped. onCreate applies the
 * contrast and spoken-title preferences, then builds the list before the spinner, because loads
 * started by the spinner setup use mAdapter when their callbacks run. Points are fetched once with
 * id -1 when BuildConfig.isSpinnerRoutes is set; otherwise they are fetched for the child picked
 * in a spinner filled from the "childs" extra. Each fetch records its student id in
 * idStudentSelected. Tapping a row starts SetAlertPointActivity with request code 1, and a
 * RESULT_OK from it reloads the points for the same student.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.RoutePoint
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes

import es.renvaria.recycleradapter.RecyclerAdapter

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_alert_zone.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AlertZoneActivity : AppCompatActivity() {

    var prefs: SharedPreferences? = null
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    var routesPoint = arrayListOf<RoutePoint>()
    /**
     * Holds -1 until a child is chosen and stays -1 on the isSpinnerRoutes path; the value is
     * passed on to the editor as "idStudent".
     */
    var idStudentSelected = -1
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_zone)

        imgClose.setOnClickListener {
            finish()
        }

        // The preference reads below use !!, so this assignment must come before them.
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)) {
            constraintLayout9.setBackgroundColor(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }

        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this, getString(R.string.alert_zones))
        }

        setupRecycler()
        setupSpinner()
    }

    private fun setupSpinner() {

        if (BuildConfig.isSpinnerRoutes) {
            spnChildChoose.visibility = GONE
            imgArrow.visibility = GONE
            lblRoutesByChild.visibility = GONE
            getRoutesPoints(-1)
        } else {

            // The spinner is filled only when the launching intent carries extras; with empty
            // extras this path loads no points.
            if (intent?.extras!!.isEmpty.not()) {

                // The extra must hold an ArrayList of ChildSbt; the cast is unchecked, and the
                // list order gives the spinner positions.
                val childs: ArrayList<ChildSbt> =
                    getIntent().getSerializableExtra("childs") as ArrayList<ChildSbt>

                val childsName = arrayListOf<String>()
                childs.forEach {
                    childsName.add(it.name)
                }

                val spinnerArrayAdapter = ArrayAdapter(
                    this@AlertZoneActivity,
                    R.layout.item_student_bus,
                    R.id.lblTextSpinner,
                    childsName
                )

                spinnerArrayAdapter.setDropDownViewResource(R.layout.item_student_bus)
                // A Spinner reports its initial selection once it has an adapter and is laid out,
                // so the first child's points load without a tap. Later picks reload the list and
                // replace idStudentSelected.
                spnChildChoose.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        getRoutesPoints(childs[position].idStudent)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
                spnChildChoose.adapter = spinnerArrayAdapter

            }

        }

        // Corporate passengers get INVISIBLE rather than GONE, so the controls keep their layout
        // space. The spinner still loads the first child's points.
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            spnChildChoose.visibility = INVISIBLE
            imgArrow.visibility = INVISIBLE
            lblRoutesByChild.visibility = INVISIBLE
        }

    }

    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyRoutesPoint.layoutManager = layoutManager
        // The adapter starts with the empty list. Binding reads the routesPoint field, which each
        // response replaces, so onResponse updates both the field and the adapter data.
        this.mAdapter =
            object : RecyclerAdapter<ViewHolderImpl>(
                routesPoint, R.layout.item_route_point, ViewHolderImpl::class.java
            ) {

                override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {

                    viewHolder.apply {

                        lblRoute.text = routesPoint[position].name

                        // Coordinates of exactly 0.0 and 0.0 count as a point with no alert set,
                        // so the marker is hidden. For example, latitude 0.0 with longitude 5.0
                        // still shows it.
                        if (routesPoint[position].latitude == 0.0 && routesPoint[position].longitude == 0.0) {
                            imgIsConfig.visibility = GONE
                        } else {
                            imgIsConfig.visibility = VISIBLE
                        }

                        // The listener is rebound on every bind and captures this bind's position
                        // to pick the row's data.
                        view.setOnClickListener {
                            val intent =
                                Intent(this@AlertZoneActivity, SetAlertPointActivity::class.java)
                            intent.putExtra(
                                "idRoute",
                                routesPoint[position].idRoute
                            )
                            intent.putExtra(
                                "idStudent",
                                idStudentSelected
                            )
                            intent.putExtra("radius", routesPoint[position].radius)
                            intent.putExtra(
                                "latitude",
                                routesPoint[position].latitude
                            )
                            intent.putExtra(
                                "longitude",
                                routesPoint[position].longitude
                            )
                            // Casting to Serializable selects that putExtra overload for the stops
                            // value.
                            intent.putExtra("stops", routesPoint[position].stops as Serializable)
                            // Request code 1: reload the points when the alert is saved
                            startActivityForResult(intent, 1)
                        }
                    }
                }

            }
        recyRoutesPoint.adapter = this.mAdapter
    }

    /**
     * Records the id first so that a later result reload and the row clicks use the same student,
     * then shows the progress bar until a callback hides it.
     */
    private fun getRoutesPoints(idStudent: Int) {
        idStudentSelected = idStudent
        progressBar.visibility = VISIBLE
        // When buildApiClient gives null, no request is enqueued.
        val call = buildApiClient(this)?.postGetPointAlertParent(idStudent)
        call?.enqueue(object : Callback<ArrayList<RoutePoint>> {
            override fun onResponse(
                call: Call<ArrayList<RoutePoint>>,
                response: Response<ArrayList<RoutePoint>>
            ) {
                // A non-successful response leaves the previous points on screen.
                if (response.isSuccessful) {
                    routesPoint = response.body()!!
                    mAdapter.setData(response.body()!!)
                }
                progressBar.visibility = GONE
            }

            override fun onFailure(call: Call<ArrayList<RoutePoint>>, t: Throwable) {
                showFailToast(
                    this@AlertZoneActivity,
                    getString(R.string.connect_error)
                )
                progressBar.visibility = GONE
            }
        })
    }

    /**
     * Only request code 1 with RESULT_OK triggers a reload; a cancelled editor leaves the list
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                getRoutesPoints(idStudentSelected)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Looks up the row views once per holder; view is the row root that receives the click
     * listener.
     */
    class ViewHolderImpl(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val view: View = itemView
        val lblRoute: TextView = itemView.findViewById(R.id.lblRoute)
        val imgIsConfig: ImageView = itemView.findViewById(R.id.imgIsConfig)
    }


}
