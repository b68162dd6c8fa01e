/*
 * Lets the user place a bus alert point and radius on an osmdroid map, then save it to or delete
 * it from the server. onCreate wires the buttons and radius spinner, centres the map on the
 * logged-in user's first school and adds one shaded circle polygon. It then reads any existing
 * alert from intent extras and draws the route's stop markers. Panning the map or picking a radius
 * redraws the circle around the map centre through changeRadius. Save posts that centre and
 * radiusSelected; delete posts idStudent and idRoute, and either closes the screen with RESULT_OK
 * on success.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Stop
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.floatingactionbutton.FloatingActionButton

import okhttp3.ResponseBody

import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetAlertPointActivity : AppCompatActivity() {

    /**
     * Labels for the spinner, index-aligned with radiusValues so one spinner position selects both
     * the text and the number.
     */
    private val radiusOptions: Array<String> = arrayOf(
        "0.05 miles", "0.1 miles", "0.15 miles", "0.2 miles", "0.25 miles", "0.5 miles", "1 mile"
    )
    /**
     * Radii in metres as used by Polygon.pointsAsCircle, e.g. 0.05 miles ≈ 80 m and 1 mile ≈ 1609
     * m.
     */
    private val radiusValues: Array<Int> = arrayOf(80, 160, 241, 321, 402, 804, 1609)
    /**
     * Starts at 80 to match the first option; later overwritten by the intent extra and by every
     * spinner selection.
     */
    var radiusSelected = 80
    /**
     * Sent only with the delete request; stays -1 when the caller gives no "idStudent" extra.
     */
    var idStudent = -1
    var idRoute = 0
    /**
     * Together with longitude, a value of 0.0 means no saved alert point was passed in, which is
     * tested in onCreate.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()
    private var stops: ArrayList<Stop> = ArrayList()

    /**
     * set point alert to receive alert when the bus is near a point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_alert_point)

        clicks()
        setupSpinner()

        // osmdroid sends this value as the user agent on its tile requests, so it is set before
        // the map loads any tiles.
        Configuration.getInstance().userAgentValue = "com.obvaria.sbt_integration.kingswood"
        findViewById<MapView>(R.id.mapView).isClickable = true
        findViewById<MapView>(R.id.mapView).setMultiTouchControls(true)
        findViewById<MapView>(R.id.mapView).setBuiltInZoomControls(false)
        findViewById<MapView>(R.id.mapView).controller.setZoom(15)
        // userLogged!! throws if no user is stored, and schools[0] throws if the user has no
        // schools.
        findViewById<MapView>(R.id.mapView).controller.animateTo(
            GeoPoint(
                userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude
            )
        )
        // radiusSelected is still the default 80 here because the extras are read later, so the
        // first circle is 80 m until a scroll or spinner change redraws it.
        val circle = Polygon.pointsAsCircle(
            GeoPoint(
                userLogged!!.schools[0].latitude, userLogged!!.schools[0].longitude
            ), radiusSelected.toDouble()
        )
        val polygon = Polygon()
        polygon.id = "radius"
        polygon.points = circle
        polygon.fillColor = resources.getColor(R.color.BlueAlphalight)
        polygon.strokeWidth = 0f
        polygon.strokeColor = resources.getColor(android.R.color.transparent)
        findViewById<MapView>(R.id.mapView).overlays.add(polygon)

        // Each pan recentres the circle on the new map centre; zooming needs no redraw because the
        // circle is sized in metres, not pixels.
        findViewById<MapView>(R.id.mapView).addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent): Boolean {
                changeRadius()
                return true
            }

            override fun onZoom(event: ZoomEvent): Boolean {
                return true
            }
        })

        latitude = intent.getDoubleExtra("latitude", 0.0)
        longitude = intent.getDoubleExtra("longitude", 0.0)
        radiusSelected = intent.getIntExtra("radius", 80)
        idRoute = intent.getIntExtra("idRoute", 0)
        idStudent = intent.getIntExtra("idStudent", -1)
        // The caller must supply "stops"; without it the extra is null and this cast throws.
        stops = intent.getSerializableExtra("stops") as ArrayList<Stop>

        drawStops()

        // Both coordinates must be non-zero to count as an existing alert, which shows the delete
        // button and restores its radius and position.
        if (latitude != 0.0 && longitude != 0.0) {
            findViewById<Button>(R.id.btnDelete).visibility = View.VISIBLE
            moveToAlertPoint()
        }

    }

    /**
     * place icons in the map when the route that has detailed stops
     */
    private fun drawStops() {
        for (stop in stops) {
            // Markers are added after the radius polygon, so osmdroid draws them on top of it.
            val marker = Marker(findViewById(R.id.mapView))
            marker.position.latitude = stop.latitude
            marker.position.longitude = stop.longitude
            marker.title = stop.name
            marker.icon = resources.getDrawable(R.drawable.ic_stop_1)
            findViewById<MapView>(R.id.mapView).overlays.add(marker)
        }
    }

    /**
     * move to the place that the user already selected in the map.
     */
    private fun moveToAlertPoint() {
        // Other radii are found by linear search, e.g. 402 gives index 4, "0.25 miles"; a radius
        // not in radiusValues leaves the spinner unchanged. setSelection goes through the spinner
        // listener, which also updates radiusSelected and the label.
        if (radiusSelected == 1609) {
            findViewById<Spinner>(R.id.spnRadius).setSelection(radiusOptions.lastIndex)
        } else {
            for (radius in radiusValues.withIndex()) {
                if (radius.value == radiusSelected) {
                    findViewById<Spinner>(R.id.spnRadius).setSelection(radius.index)
                }
            }
        }
        findViewById<MapView>(R.id.mapView).controller.animateTo(GeoPoint(latitude, longitude))
    }

    /**
     * change polygon in the map each time the user move or increases or decreases the size of the radius
     */
    private fun changeRadius() {
        // Only Polygon overlays are rebuilt (here just the "radius" circle), so stop markers are
        // untouched; with no polygon the loop does nothing.
        for (overlay in findViewById<MapView>(R.id.mapView).overlays) {
            if (overlay is Polygon) {
                overlay.points = Polygon.pointsAsCircle(
                    GeoPoint(
                        findViewById<MapView>(R.id.mapView).mapCenter.latitude, findViewById<MapView>(
                            R.id.mapView
                        ).mapCenter.longitude
                    ), radiusSelected.toDouble()
                )
            }
        }
        // Replacing the points does not repaint the map by itself, so the view is invalidated.
        findViewById<MapView>(R.id.mapView).invalidate()
    }

    /**
     * set the spinner of radius value to change the polygon size
     */
    private fun setupSpinner() {
        val adapterBus = ArrayAdapter(
            this, R.layout.item_student_bus,
            R.id.lblTextSpinner, radiusOptions
        )
        adapterBus.setDropDownViewResource(R.layout.item_student_bus)
        findViewById<Spinner>(R.id.spnRadius).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    pos: Int,
                    l: Long
                ) {
                    // E.g. pos 2 gives 241 m and the label "Radius: 0.15 miles".
                    radiusSelected = radiusValues[pos]
                    findViewById<TextView>(R.id.lblRadius).text =
                        java.lang.String.format("Radius: %s", radiusOptions[pos])
                    // Hides the spinner's own text so the chosen value shows only in lblRadius;
                    // view can be null, hence the safe calls.
                    view?.findViewById<TextView>(R.id.lblTextSpinner)?.visibility = View.INVISIBLE

                    changeRadius()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        // The adapter is set after the listener, so the spinner's initial selection goes through
        // onItemSelected as well.
        findViewById<Spinner>(R.id.spnRadius).adapter = adapterBus
    }

    /**
     * set click listeners
     */
    private fun clicks() {
        findViewById<FloatingActionButton>(R.id.imgClose).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // The alert is saved at the map centre, which is the circle's centre after every
            // scroll.
            val centerPoint = findViewById<MapView>(R.id.mapView).mapCenter
            val postSetPointAlert =
                buildApiClient(this@SetAlertPointActivity)?.postSetPointAlertParent(
                    idRoute, centerPoint.latitude, centerPoint.longitude, radiusSelected
                )
            postSetPointAlert?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Only a successful response shows the toast, returns RESULT_OK to the caller
                    // and closes the screen; other HTTP statuses just hide the progress bar with
                    // no message.
                    if (response?.isSuccessful == true) {
                        showSuccessToast(
                            this@SetAlertPointActivity,
                            getString(R.string.alert_point_created)
                        )
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                // Network or conversion errors keep the screen open so the user can retry.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@SetAlertPointActivity, getString(R.string.connect_error))
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

            })
        }

        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // Deletion identifies the alert by student and route only; the map position and radius
            // are not sent.
            val deletePointAlert =
                buildApiClient(this@SetAlertPointActivity)?.postDeletePointAlert(
                    idStudent, idRoute
                )
            deletePointAlert?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response?.isSuccessful == true) {
                        showSuccessToast(
                            this@SetAlertPointActivity,
                            getString(R.string.alert_point_deleted)
                        )
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@SetAlertPointActivity, getString(R.string.connect_error))
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

            })
        }
    }
}
