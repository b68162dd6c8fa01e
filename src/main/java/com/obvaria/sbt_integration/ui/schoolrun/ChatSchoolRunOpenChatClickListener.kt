/*
 * When the row is tapped, passes the idUserapp of the Message at the bound position to the
 * activity's showChatOrRequest.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.view.View

import com.obvaria.sbt_integration.ui.chat.model.Message

class ChatSchoolRunOpenChatClickListener(
    private val configList: ConfigListAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        configList.activity.showChatOrRequest((configList.activity.allHistory[position] as Message).idUserapp)
    }
}
