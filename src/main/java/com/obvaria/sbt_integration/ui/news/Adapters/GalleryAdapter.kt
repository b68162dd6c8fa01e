/*
 * Fills a grid with gallery thumbnails, one row view per Gallery item, and opens ShowImageActivity
 * with that item's image when a cell is tapped. The grid recycles row views, so getView inflates
 * only when none is offered and rebinds the image and click handler on every call.
 */
package com.obvaria.sbt_integration.ui.news.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.news.Model.Gallery
import com.obvaria.sbt_integration.ui.news.View.RoundedCornersTransform
import com.obvaria.sbt_integration.ui.news.View.SquareImageView
import com.squareup.picasso.Picasso

class GalleryAdapter(var array: List<Gallery>, var context: Context) : BaseAdapter() {
    override fun getView(posicion: Int, convertView: View?, parent: ViewGroup?): View {

        var convertView = convertView
        if (convertView == null) {
            // Inflating uses an Activity's layout inflater, so the context given to the adapter
            // must be an Activity.
            convertView = (context as Activity).layoutInflater.inflate(R.layout.gallery_item_row, parent, false)
        }

        val img = convertView!!.findViewById<SquareImageView>(R.id.item_galery_image)

        Picasso.get().load(array[posicion].image).transform(RoundedCornersTransform()).centerCrop().fit().into(img)

        // This is set again on every bind, so a recycled view opens the image at its current
        // position and not the one it first showed.
        convertView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ShowImageActivity::class.java)
                intent.putExtra("image", array[posicion].image)
                context.startActivity(intent)
            }
        })

        return convertView
    }

    override fun getItem(posicion: Int): Any {
        return array[posicion]
    }

    /**
     * The id is just the position, so an id follows the slot in the list, not the item.
     */
    override fun getItemId(posicion: Int): Long {
        return posicion.toLong()
    }

    override fun getCount(): Int {
        return array.size
    }


}
