/*
 * Handles the reply to the children request. On a successful status it stores the returned list on
 * the activity and builds one label per child. It then fills the child spinner with those labels
 * and wires a ChildSpinnerListener to it. A network failure shows a connection-error toast, while
 * an unsuccessful status changes nothing.
 */
package com.obvaria.sbt_integration.ui.health

import android.widget.ArrayAdapter
import android.widget.Spinner

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.utils.showFailToast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ChildrenCallback (val activity: HealthActivity) :Callback<ArrayList<ChildHealth>> {
    override fun onResponse(call: Call<ArrayList<ChildHealth>>, response: Response<ArrayList<ChildHealth>>) {
        if (response.isSuccessful) {
            activity.students = response.body()!!
            // The class's children are the ones shown, so the edits that read
            // childHealth[childSelected] (emergency number) reach the child on screen.
            activity.childHealth = activity.students

            val students = ArrayList<String>()
            for (child in activity.students) {
                // Each label is the name, a space, then surname1, so Ana and Ruiz give "Ana Ruiz";
                // surname2 is left out.
                students.add(child.name +" "+ child.surname1)
            }

            //Seleccionar estudiantes
            val adapterTypes = ArrayAdapter(activity, R.layout.item_spinner, R.id.lblTextSpinner, students)
            adapterTypes.setDropDownViewResource(R.layout.item_spinner)
            // The listener is attached before the adapter, so a selection reported once the
            // spinner has items already finds its listener.
            activity.findViewById<Spinner>(R.id.spnChildChoose).onItemSelectedListener = ChildSpinnerListener(this)
            activity.findViewById<Spinner>(R.id.spnChildChoose).adapter = adapterTypes

        }
    }

    override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
