/*
 * Handles a tap on a chat history row by reading the Message at the bound position and acting on
 * its type. For type 2, the text is opened as a URI with an ACTION_VIEW intent. For type 3, the
 * text is passed as the "image" extra to ShowImageActivity.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.content.Intent
import android.net.Uri
import android.view.View

import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity

class ChatSchoolRunMediaClickListener(
    private val configList: ConfigListAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Any other type falls through, so the tap does nothing, and the cast requires the history
        // entry at this position to be a Message.
        when {
            ((configList.activity.allHistory[position] as Message).type == 2) -> {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse((configList.activity.allHistory[position] as Message).text))
                configList.activity.startActivity(browserIntent)
            }
            ((configList.activity.allHistory[position] as Message).type == 3) -> {
                val intent = Intent(configList.activity, ShowImageActivity::class.java)
                intent.putExtra("image", (configList.activity.allHistory[position] as Message).text)
                intent.putExtra("rotate", 1)
                configList.activity.startActivity(intent)
            }
        }
    }
}
