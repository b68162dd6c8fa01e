/*
 * RecyclerView adapter listing one passenger's parents by name, where tapping a row opens a chat
 * with that parent. The tap sends postCreateChat with the parent's id. Both outcomes hide the
 * activity's progressBar. Success starts ChatSchoolRunActivity with the returned Room under the
 * "room" extra.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import es.renvaria.recycleradapter.RecyclerAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ParentContactAdapter(
    private val activity: MainSchoolRunActivity,
    val passenger: Passenger,
    collection: Collection<*>,
    layout: Int,
    viewHolderClass: Class<out RecyclerView.ViewHolder>
) :
    RecyclerAdapter<MainSchoolRunActivity.ViewHolderImplContact>(collection, layout, viewHolderClass) {
    /**
     * position indexes passenger.parents, not the collection given to the superclass, so that
     * collection must not be longer than parents or binding goes out of range.
     */
    override fun onBindViewHolder(holder: MainSchoolRunActivity.ViewHolderImplContact, position: Int) {
        holder.lblName.text = passenger.parents[position].parentName
        // Each tap sends a new request, and repeated taps can create several calls.
        holder.view.setOnClickListener {
            val api = buildApiClient(activity)
            val call = api?.postCreateChat(passenger.parents[position].idParent)
            call?.enqueue(object : Callback<Room> {
                override fun onFailure(call: Call<Room>, t: Throwable) {
                    showFailToast(activity, activity.getString(R.string.connect_error))
                    activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                override fun onResponse(call: Call<Room>, response: Response<Room>) {
                    activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // An unsuccessful reply only hides the progress bar, and nothing else changes.
                    if (response.isSuccessful) {
                        val intent = Intent(activity, ChatSchoolRunActivity::class.java)
                        intent.putExtra("room", response.body())
                        // Request code 1 identifies this launch in the activity's result handling.
                        activity.startActivityForResult(intent, 1)
                    }
                }
            })
        }
    }
}
