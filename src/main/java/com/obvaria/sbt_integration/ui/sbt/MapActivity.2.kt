/*
 * Sets up a map screen: shows or hides its controls by build flags and the logged-in user's
 * permission, fills AM and PM route pickers, saves the chosen routes, and puts bus markers on an
 * osmdroid map. Control runs from checkParentOnly to getAllRoutes, whose callback stores allRoutes
 * and calls setupSpinnerRoutes. Choosing a spinner item calls assignToRoute, which calls
 * fillRecycler on success. checkSomeRoute adds one marker per bus and makes a tap open a bus
 * panel; the panel depends on the permission. menuShow, allRoutes and the two bus views are state
 * these methods share.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.BusSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.adapter.ChildSbtAdapter
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.floatingactionbutton.FloatingActionButton
import okhttp3.ResponseBody
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the click listeners of the child, bus and notification adapters, so those lists can
 * call back into this screen.
 */
class MapActivity : AppCompatActivity(), ChildSbtAdapter.ClickListener, BusSbtAdapter.ClickListener,
    NotificationsAdapter.ClickListener {

    /**
     * Holds a View visibility constant that is applied to fabMenu only at the end of
     * checkParentOnly. It starts from the build flag, and every later permission rule can only
     * force it to GONE.
     */
    private var menuShow = 0
    /**
     * The marker tap handlers in checkSomeRoute dereference viewBus and viewBusInfo with !!, so
     * these must be assigned before a marker can be tapped.
     */
    private var viewBus: View? = null
    private var viewBusInfo: View? = null
    /**
     * Replaced as a whole by each successful route response; setupSpinnerRoutes reads it to build
     * both spinners.
     */
    private var allRoutes = ArrayList<Route>()
    /**
     * The rules run in a fixed order, and later ones override earlier visibility. For example, a
     * corporate user on a build with isMenuSBT true starts with menuShow VISIBLE, the corporate
     * rule sets it to GONE, and the alert button shown by the flag is hidden again.
     */
    private fun checkParentOnly() {
        if (!BuildConfig.isMenuSBT) {
            menuShow = View.GONE
        } else {
            menuShow = View.VISIBLE
        }
        // The alert button is shown here before any permission rule runs, so the corporate,
        // vtc_user, admin and teacher rules below can hide it again.
        if (BuildConfig.isAlertPoint)
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).show()
        if (BuildConfig.isSpinnerRoutes) {
            findViewById<Spinner>(R.id.spnStop).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgSpnStop).visibility = View.VISIBLE
            findViewById<Spinner>(R.id.spnOut).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgSpnOut).visibility = View.VISIBLE
            // Routes load asynchronously, so the spinners stay empty until the response arrives.
            getAllRoutes()
        } else {
            findViewById<Spinner>(R.id.spnStop).visibility = View.GONE
            findViewById<ImageView>(R.id.imgSpnStop).visibility = View.GONE
            findViewById<Spinner>(R.id.spnOut).visibility = View.GONE
            findViewById<ImageView>(R.id.imgSpnOut).visibility = View.GONE
        }
        // Only the first school's isParentOnly flag is read. A value of 1 hides the child panel
        // and list and suppresses the menu.
        if (userLogged?.schools?.get(0)?.isParentOnly == 1) {
            findViewById<ConstraintLayout>(R.id.clChild).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyChild).visibility = View.GONE
            menuShow = View.GONE
        }
        if (userLogged!!.permission == UserTypes.UNIVERSITY.type) {
            menuShow = View.GONE
            findViewById<TextView>(R.id.lblTitle).text = "UniBusTracker"
        }
        if (userLogged!!.permission == UserTypes.CORPORATE.type) {
            menuShow = View.GONE
            findViewById<ImageView>(R.id.fabBooking).visibility = View.VISIBLE
            findViewById<TextView>(R.id.lblTitle).text = "CorporateBusTracker"
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).hide()
        }
        // This permission is matched against a literal string rather than a UserTypes value.
        if (userLogged!!.permission == "vtc_user") {
            menuShow = View.GONE
            findViewById<ImageView>(R.id.fabBooking).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).hide()
        }
        if (userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type || userLogged?.permission == UserTypes.BUS_VIEWER.type) {
            menuShow = View.GONE
            findViewById<TextView>(R.id.lblTitle).text = "CorporateBusTracker"
            findViewById<RecyclerView>(R.id.recyChild).visibility = View.GONE
        }
        if (userLogged?.permission == UserTypes.ADMIN.type) {
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).hide()
            menuShow = View.GONE
            findViewById<RecyclerView>(R.id.recyChild).visibility = View.GONE
        }
        if (userLogged?.permission == UserTypes.TEACHER.type) {
            findViewById<ImageView>(R.id.fabBooking).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.fabAlertPoint).hide()
            menuShow = View.GONE
            findViewById<RecyclerView>(R.id.recyChild).visibility = View.GONE
        }
        // fabMenu receives whatever value menuShow holds after every rule above has run.
        findViewById<FloatingActionButton>(R.id.fabMenu).visibility = menuShow
    }

    private fun getAllRoutes() {
        val api = buildApiClient(this)
        api?.getRouteFromSchool()
            ?.enqueue(object : Callback<ArrayList<Route>> {
                override fun onResponse(
                    call: Call<ArrayList<Route>>,
                    response: Response<ArrayList<Route>>
                ) {
                    // A non-successful response is ignored with no toast, so the spinners keep
                    // their earlier contents.
                    if (response.isSuccessful) {
                        allRoutes = response.body()!!
                        setupSpinnerRoutes()
                    }
                }

                // Only a transport failure shows the connect_error toast.
                override fun onFailure(call: Call<ArrayList<Route>>, t: Throwable) {
                    showFailToast(this@MapActivity, getString(R.string.connect_error))
                }
            })
    }

    /**
     * Position 0 of each spinner is a placeholder, so the route at list index i appears at
     * position i+1. Example: routes [A type 1, B type 2, C type 1 chosen] give the AM spinner
     * [placeholder, A, C], arrayStopsRoutes [A, C], routeSelected 1 and setSelection(2). B is not
     * chosen, so the PM spinner stays on its placeholder.
     */
    private fun setupSpinnerRoutes() {
        val spnStop = ArrayList<String>()
        val spnOut = ArrayList<String>()
        val arrayStopsRoutes = ArrayList<Route>()
        val arrayOutsRoutes = ArrayList<Route>()
        // -1 means no route of that kind is flagged as chosen. It is also the value sent to
        // assignToRoute for an empty slot.
        var routeSelected = -1
        var routeSelectedOut = -1
        spnStop.add("Select AM route")
        spnOut.add("Select PM route")
        // Type "1" routes go to the AM spinner, type "2" routes to the PM spinner
        allRoutes.forEach {
            if (it.type == "1") {
                spnStop.add(it.name)
                arrayStopsRoutes.add(it)
            } else if (it.type == "2") {
                spnOut.add(it.name)
                arrayOutsRoutes.add(it)
            }
        }

        // If several routes carry choosenRoute, each one overwrites the index, so the last one
        // wins.
        arrayStopsRoutes.forEachIndexed { index, route ->
            if (route.choosenRoute) {
                routeSelected = index
            }
        }

        arrayOutsRoutes.forEachIndexed { index, route ->
            if (route.choosenRoute) {
                routeSelectedOut = index
            }
        }

        //STOP
        val aaStop = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, spnStop)

        // The dropdown rows reuse the same item layout as the closed spinner.
        aaStop.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnStop).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    pos: Int,
                    id: Long
                ) {
                    // Any position other than 0 picks arrayStopsRoutes[pos - 1], and the PM half
                    // comes from routeSelectedOut as captured when the spinners were built.
                    // Example: pos 2 with routeSelectedOut 0 sends (arrayStopsRoutes[1].idRoute,
                    // arrayOutsRoutes[0].idRoute).
                    if (pos != 0) {
                        if (routeSelectedOut == -1)
                            assignToRoute(arrayStopsRoutes[pos - 1].idRoute, -1)
                        else
                            assignToRoute(
                                arrayStopsRoutes[pos - 1].idRoute,
                                arrayOutsRoutes[routeSelectedOut].idRoute
                            )
                    } else {
                        // The placeholder clears the AM slot by sending -1 and keeps the captured
                        // PM choice.
                        if (routeSelectedOut == -1)
                            assignToRoute(-1, -1)
                        else
                            assignToRoute(-1, arrayOutsRoutes[routeSelectedOut].idRoute)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }
        val spn = findViewById<Spinner>(R.id.spnStop)
        spn.setAdapter(aaStop)
        // Adds 1 to skip the placeholder row, so the spinner opens on the route the server marked
        // as chosen.
        if (routeSelected != -1)
            findViewById<Spinner>(R.id.spnStop).setSelection(routeSelected + 1)
        //OUT
        val aaOut =
            ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, spnOut)
        aaOut.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnOut).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    pos: Int,
                    id: Long
                ) {
                    // Mirrors the AM listener: pos - 1 indexes arrayOutsRoutes, and the AM half
                    // comes from the captured routeSelected.
                    if (pos != 0) {
                        if (routeSelected == -1)
                            assignToRoute(-1, arrayOutsRoutes[pos - 1].idRoute)
                        else
                            assignToRoute(
                                arrayStopsRoutes[routeSelected].idRoute,
                                arrayOutsRoutes[pos - 1].idRoute
                            )
                    } else {
                        // The placeholder clears the PM slot by sending -1 and keeps the AM
                        // choice.
                        if (routeSelected == -1)
                            assignToRoute(-1, -1)
                        else
                            assignToRoute(arrayStopsRoutes[routeSelected].idRoute, -1)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        val spnO = findViewById<Spinner>(R.id.spnOut)
        spnO.setAdapter(aaOut)
        if (routeSelectedOut != -1)
            findViewById<Spinner>(R.id.spnOut).setSelection(routeSelectedOut + 1)
    }

    /**
     * Both route ids are sent in one update call, with -1 marking an empty slot as the spinner
     * listeners use it. Only a successful response shows the confirmation toast and refreshes the
     * list through fillRecycler.
     */
    private fun assignToRoute(idRouteAM: Int, idRoutePM: Int) {
        val api = buildApiClient(this)
        api?.updateChoosenRoute(idRouteAM, idRoutePM)
            ?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful) {
                        showSuccessToast(this@MapActivity, getString(R.string.route_assigned))
                        fillRecycler()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(this@MapActivity, getString(R.string.connect_error))
                }

            })
    }

    /**
     * Each call adds a new marker overlay without removing earlier ones, so calling it once per
     * bus builds up the whole fleet on the map.
     */
    fun checkSomeRoute(bus: Bus) {
        val marker = Marker(findViewById<MapView>(R.id.mapView))
        marker.position = GeoPoint(bus.latitude, bus.longitude)
        marker.icon = getDrawable(R.drawable.icon_bus_socket_blue)
        // Compared with the literal "admin". A tap first closes an open bus menu, then fills the
        // menu with this bus and opens it; returning true consumes the tap so the default marker
        // behaviour does not run.
        if (userLogged?.permission == "admin") {
            marker.setOnMarkerClickListener { _, _ ->
                if (viewBus!!.isAttachedToWindow) {
                    closeMenuBus()
                }
                setupMenuBus(bus)
                openMenuBus()
                true
            }
        } else if (userLogged?.permission == UserTypes.UNIVERSITY.type || userLogged?.permission == UserTypes.CORPORATE.type || userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type) {
            // University, corporate and corporate passenger users get the read-only info panel
            // instead, built with two null arguments.
            marker.setOnMarkerClickListener { _, _ ->
                if (viewBusInfo!!.isAttachedToWindow) {
                    closeMenuBusInfo()
                }
                setupBusInfo(bus, null, null)
                openMenuBusInfo()
                true
            }
        }
        // The title is the bus name by default. When the first school has isNormalWithCapacity 1,
        // or the user is a uni_passenger, title_bus is filled with the name and capacity.
        marker.title = bus.name
        if (userLogged?.schools?.get(0)?.isNormalWithCapacity == 1)
            marker.title = String.format(getString(R.string.title_bus), bus.name, bus.capacity)
        if (userLogged?.permission == "uni_passenger")
            marker.title = String.format(getString(R.string.title_bus), bus.name, bus.capacity)
        findViewById<MapView>(R.id.mapView).overlays.add(marker)
        // Every call sets zoom 15 and animates to this bus, so when several buses are added in
        // turn the map ends centred on the last one.
        findViewById<MapView>(R.id.mapView).controller.setZoom(15)
        findViewById<MapView>(R.id.mapView).controller.animateTo(
            GeoPoint(
                bus.latitude,
                bus.longitude
            )
        )
    }

}
