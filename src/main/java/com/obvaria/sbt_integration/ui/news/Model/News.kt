/*
 * Plain news item whose like count, like flag and video stay mutable after construction.
 */
package com.obvaria.sbt_integration.ui.news.Model

class News(
    val idNews:Int,
    val title: String,
    val content: String,
    val image: String,
    val date: String,
    var likes: Int,
    var userLike: Boolean,
    var video: String,
){

}
