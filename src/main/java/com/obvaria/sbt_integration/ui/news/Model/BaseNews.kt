/*
 * Gson deserialization target holding a nullable list of News read from JSON.
 */
package com.obvaria.sbt_integration.ui.news.Model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BaseNews {

    @SerializedName("hola")
    @Expose
    var news: List<News>? = null
}
