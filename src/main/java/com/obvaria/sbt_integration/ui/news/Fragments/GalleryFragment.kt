/*
 * Loads the gallery list from the API once the host activity is created and shows it in a grid
 * through GalleryAdapter. A label appears when the list comes back empty. The request runs
 * asynchronously through Retrofit's enqueue, so both callbacks first check isAdded and do nothing
 * once the fragment has left its activity.
 */
package com.obvaria.sbt_integration.ui.news.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Adapters.GalleryAdapter
import com.obvaria.sbt_integration.ui.news.Model.Gallery
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GalleryFragment : Fragment() {

    private lateinit var lblEmptyPicture: TextView 

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.gallery_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The label is bound before getGallery starts, because the response callback writes to it.
        lblEmptyPicture = view?.findViewById<TextView>(R.id.lblEmptyPicture)!!

        getGallery()

    }

    private fun getGallery(){
        val api = context!!.buildApiClient()!!
        
        // An unsuccessful HTTP status arrives in onResponse and changes nothing on screen. Only a
        // failure to get any response reaches onFailure and shows the error toast.
        api.getGallery().enqueue( object : Callback<List<Gallery>> {
            override fun onResponse(call: Call<List<Gallery>>, response: Response<List<Gallery>>) {
                if (!isAdded) return
                if(response.isSuccessful){
                    val grid = view?.findViewById(R.id.gallery_grid_view) as? GridView
                    val adapter = GalleryAdapter(response.body()!! as List<Gallery>, context!!)
                    grid?.adapter = adapter
                    // The adapter is attached even for an empty list, so the grid clears and the
                    // label shows in its place. Any items hide the label again.
                    if(((response.body()!!) as List<Any>).isEmpty()) {
                        lblEmptyPicture.visibility = View.VISIBLE
                    } else {
                        lblEmptyPicture.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<List<Gallery>>, t: Throwable) {
                if (!isAdded) return
                StyleableToast.Builder(context!!).text(getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

}
