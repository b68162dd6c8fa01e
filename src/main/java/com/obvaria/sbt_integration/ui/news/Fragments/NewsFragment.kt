/*
 * Fetches the news list from the API and shows it in a vertical RecyclerView through NewsAdapter,
 * with a label for an empty result. The fetched list is stored in the shared newsList from the
 * utils package, and the adapter is built over that same list. This lets onResume redraw rows from
 * it after the user returns to the fragment.
 */
package com.obvaria.sbt_integration.ui.news.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Adapters.NewsAdapter
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.newsList
import com.muddzdev.styleabletoastlibrary.StyleableToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var lblEmptyNews: TextView
    private var newsAdapter: NewsAdapter? = null
    var allNews = ArrayList<News>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.news_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        recyclerView = view!!.findViewById(R.id.news_recycler_view) as RecyclerView

        lblEmptyNews = view!!.findViewById(R.id.lblEmptyNews) as TextView

        // A fixed size lets RecyclerView skip re-measuring itself when items change. The linear
        // manager lays rows out in one vertical column.
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager

        getNews()
    }


    private fun getNews(){
        val api = context!!.buildApiClient()!!

        api.getNews().enqueue(object : Callback<List<News>> {
            override fun onResponse(call: Call<List<News>>, response: Response<List<News>>) {
                if(response.isSuccessful){
                    // The shared list is replaced before the context check, so it is updated even
                    // when the fragment has already detached and no adapter is built.
                    newsList = response.body() as ArrayList<News>
                    // A null context means the fragment is no longer attached, so the view fields
                    // are left alone.
                    val ctx = context ?: return
                    newsAdapter = NewsAdapter(newsList, ctx)
                    recyclerView.adapter = newsAdapter
                    if(newsList.isEmpty()){
                        lblEmptyNews.visibility = View.VISIBLE
                    } else {
                        lblEmptyNews.visibility = View.GONE
                    }
                }
            }

            // The toast appears only while the fragment is attached. An unsuccessful HTTP status
            // arrives in onResponse instead and leaves the screen as it was.
            override fun onFailure(call: Call<List<News>>, t: Throwable) {
                val ctx = context ?: return
                StyleableToast.Builder(ctx).text(ctx.getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(ctx.resources.getColor(R.color.Pink)).show()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // newsAdapter is null until the first successful response, so resuming before that does
        // nothing.
        newsAdapter?.notifyDataSetChanged()
    }
}
