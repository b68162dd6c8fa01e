/*
 * Shows a list of News items as item_news cards and handles taps on the picture and the like icon.
 * onBindViewHolder fills the holder from list[position] and reformats the date with the two
 * adapter-wide formats. It loads the picture through Picasso with RoundedCornersTransform and sets
 * new click listeners on each bind. A like tap calls postLike. Only a successful reply flips
 * userLike on the item and moves its count by one, after which notifyItemChanged rebinds the row
 * so the icon and count match the item.
 */
package com.obvaria.sbt_integration.ui.news.Adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.ui.news.View.RoundedCornersTransform
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.squareup.picasso.Picasso
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * One card per news item: title, date, text, picture and likes. The like button toggles the
 * user's like on the server and updates the item in place.
 */
class NewsAdapter(private val list: List<News>, private val context: Context) :
    RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    /**
     * Reads the server's date strings, while formatPretty writes the shown date. Both are shared
     * by every row and are used only from onBindViewHolder.
     */
    private val formatBD = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val formatPretty = SimpleDateFormat("dd/MM/yyyy")

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblNewsTitle: TextView = itemView.findViewById(R.id.lblNewsTitle)
        val lblNewsDate: TextView = itemView.findViewById(R.id.lblNewsDate)
        val lblNewsContent: TextView = itemView.findViewById(R.id.lblNewsContent)
        val imgNews: ImageView = itemView.findViewById(R.id.imgNews)
        val imgLike: ImageView = itemView.findViewById(R.id.imgLike)
        val lblLikes: TextView = itemView.findViewById(R.id.lblLikes)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val news = list[position]
        holder.lblNewsTitle.text = news.title
        holder.lblNewsContent.text = news.content
        // A date that does not match yyyy-MM-dd HH:mm:ss is shown as it came.
        holder.lblNewsDate.text = try {
            // A value in yyyy-MM-dd HH:mm:ss form is shown as dd/MM/yyyy, so the time of day is
            // dropped.
            formatPretty.format(formatBD.parse(news.date))
        } catch (e: ParseException) {
            news.date
        }

        // Visibility is set in both branches because a recycled holder may still be hidden from an
        // earlier item without a picture.
        if (news.image != "") {
            holder.imgNews.visibility = View.VISIBLE
            Picasso.get().load(news.image).transform(RoundedCornersTransform()).into(holder.imgNews)
        } else {
            holder.imgNews.visibility = View.GONE
        }
        // A video link opens outside the app; otherwise the picture opens full screen.
        holder.imgNews.setOnClickListener {
            if (news.video != "") {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(news.video)))
            } else {
                val intent = Intent(context, ShowImageActivity::class.java)
                intent.putExtra("image", news.image)
                context.startActivity(intent)
            }
        }

        holder.lblLikes.text = news.likes.toString()
        holder.imgLike.setImageResource(if (news.userLike) R.drawable.ic_like_on else R.drawable.ic_like_off)
        holder.imgLike.setOnClickListener {
            // A null client skips the call. A non-success reply changes nothing and shows no
            // message.
            buildApiClient(context)?.postLike(news.idNews)?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        // The new state comes from the item's own flag, not from the reply body.
                        // For example, a liked item with 5 likes becomes unliked with 4.
                        news.userLike = !news.userLike
                        news.likes += if (news.userLike) 1 else -1
                        // adapterPosition is read when the reply arrives, so the rebind uses the
                        // holder's current place in the list rather than the position it was bound
                        // at.
                        notifyItemChanged(holder.adapterPosition)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(context, context.getString(R.string.connect_error))
                }
            })
        }
    }
}
