/*
 * Shows one event from the shared events list, picked by the launching intent's "idEvent" extra.
 * onCreate finds the event and closes the screen when none matched. Only then does clicks wire the
 * close and feedback buttons and fill the image, title, content, date and hour views from that
 * event.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.utils.events
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_event_detail.*
import java.io.Serializable

class EventDetailActivity : AppCompatActivity() {

    /**
     * Stays unset when no event matches, which onCreate checks before any use.
     */
    lateinit var event: EventModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_detail)

        // The last event whose idEvent matches wins; with no match, the screen closes. A missing
        // extra reads as 0.
        for (evento in events) {
            if (evento.idEvent == intent.getIntExtra("idEvent", 0)) {
                event = evento
            }
        }

        if (!::event.isInitialized) {
            finish()
            return
        }

        // Must come after the check, because reading an unset lateinit event throws.
        clicks()
    }

    private fun clicks() {
        imgClose.setOnClickListener {
            finish()
        }

        // A channel id of 0 hides the feedback button entirely.
        if (event.idFeedbackChannel == 0) {
            imgFeedback.visibility = View.GONE
        }

        imgFeedback.setOnClickListener {

            // The survey screen opens only while the survey is unanswered; afterwards a toast
            // shows instead.
            if (!event.isSurveyAnswered) {
                val intent = Intent(this, FeedbackChannelActivity::class.java)
                intent.putExtra("survey", event.survey as Serializable)
                startActivity(intent)
            } else {
                StyleableToast.Builder(this).text(getString(R.string.feedback_complete))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        Picasso.get().load(event.img).into(imgEvent)
        lblTitle.text = event.title
        lblContent.text = event.content

        // Equal start and end dates show once; differing dates show as "start - end".
        if (event.dateStart == event.dateEnd) {
            lblDate.text = event.dateStart
        } else {
            lblDate.text = "${event.dateStart} - ${event.dateEnd}"
        }

        lblHour.text = event.hour
    }
}
