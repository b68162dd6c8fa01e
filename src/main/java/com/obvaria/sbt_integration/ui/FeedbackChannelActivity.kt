package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.QuestionAdapter
import com.obvaria.sbt_integration.model.Answer
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.UserAnswer
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows survey questions one at a time in a horizontal list and keeps the answers in the shared
 * userAnswers list. On the last question it checks that every answer is filled in, then posts all
 * answers to the server.
 */
class FeedbackChannelActivity : AppCompatActivity() {

    internal var idEvent = 0
    internal var idUserSurvey = 0
    /**
     * Filled from the "survey" extra in onCreate; its order defines the question indices, and the
     * indices of userAnswers must match them.
     */
    private var questions = ArrayList<Survey>()


    private lateinit var lblNumQuestion: TextView
    private lateinit var lblQuestion: TextView
    private lateinit var btnBack: Button
    private lateinit var recySurvey: RecyclerView
    private var survey: Survey? = null
    private lateinit var adapter: QuestionAdapter

    private lateinit var btnBackQuestion: Button
    private lateinit var btnNextQuestion: Button

    /**
     * Index of the question on screen; the two navigation buttons keep it between 0 and
     * questions.size - 1.
     */
    internal var position = 0

    /**
     * Result of the last completeness check; it stays at its earlier value when userAnswers is
     * empty, because the loop then never runs.
     */
    internal var correct = true

    lateinit var image1: File


    /**
     * Passed to onPickImage once either permission request below is granted.
     */
    private val PICK_IMAGE_ID = 234

    /**
     * Request codes that onRequestPermissionsResult compares against to tell the camera request
     * from the gallery request.
     */
    private val PETICION_PERMISO_CAMARA = 101
    private val PETICION_PERMISO_GALERIA = 102


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_channel)


        // Questions of the survey passed by the caller
        if (intent != null) {
            // The caller must put an ArrayList<Survey> under "survey"; the cast is unchecked, so
            // the element type is not verified here.
            questions = intent.getSerializableExtra("survey") as ArrayList<Survey>
        }

        lblNumQuestion = findViewById(R.id.lblNumQuestion)
        lblQuestion = findViewById(com.obvaria.sbt_integration.kingswood.R.id.lblQuestion)

        btnBack = findViewById(R.id.btnBack)
        recySurvey = findViewById(R.id.recySurvey)
        btnBackQuestion = findViewById(R.id.btnBackQuestion)
        btnNextQuestion = findViewById(R.id.btnNextQuestion)

        btnBack.setOnClickListener {
            finish()
        }


        // Must run after recySurvey and the labels are found, since createSurvey sets the list's
        // adapter and fills the question labels.
        createSurvey()

        // Horizontal list that can only be moved with the question buttons
        val layoutManager = object : LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }

        recySurvey.layoutManager = layoutManager
        recySurvey.itemAnimator = DefaultItemAnimator()
        // A pool size of zero for view type 0 keeps no recycled item views, so scrapped views of
        // that type are never reused from the pool.
        recySurvey.recycledViewPool.setMaxRecycledViews(0, 0)

        btnNextQuestion.setOnClickListener {


            // With 3 questions, positions 0 and 1 advance, while position 2 (size - 1) runs the
            // check instead; an empty list also lands here, since size - 1 is then -1.
            if (position >= questions.size - 1) {
                // On the last question every answer must be filled in before sending
                var i = 0
                // Walks userAnswers but indexes questions with the same i, so both lists must line
                // up one to one (createSurvey starts userAnswers afresh for each survey).
                while (i < userAnswers.size) {
                    if (questions[i].type == "text") {
                        if (userAnswers[i].text.toString().isEmpty()) {
                            correct = false
                            break
                        } else {
                            correct = true
                        }


                    } else if (questions[i].type == "numeric") {
                        // Zero is the value createSurvey starts with, so a numeric answer of 0
                        // counts as unanswered.
                        if (userAnswers[i].num == 0) {
                            correct = false
                            break
                        } else {
                            correct = true
                        }


                    } else if (questions[i].type == "simple" || questions[i].type == "multiple") {
                        // A choice question counts as answered as soon as any of the five answer
                        // slots differs from its starting value of 0.
                        if (userAnswers[i].answer1 == 0 && userAnswers[i].answer2 == 0 && userAnswers[i].answer3 == 0 && userAnswers[i].answer4 == 0 && userAnswers[i].answer5 == 0) {
                            correct = false
                            break
                        } else {
                            correct = true
                        }
                    } else {
                        // Question types other than text, numeric, simple and multiple never block
                        // sending.
                        correct = true
                    }


                    i++
                }

                if (correct) {
                    sendAnswer()
                } else {
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.alert))
                            .setMessage(getString(R.string.all_questions))
                            .setNeutralButton(getString(R.string.Vale)
                            ) { _, _ ->
                            }
                            .setIcon(android.R.drawable.stat_sys_warning)
                            .show()
                }


            } else {
                position++

                recySurvey.scrollToPosition(position)
                changeQuestion()
                // Rebinds every item after the position change, not only the newly shown one.
                adapter.notifyDataSetChanged()

            }

            // Runs after every press, including a press on the last question that only validates
            // or sends.
            btnBackQuestion.visibility = View.VISIBLE

        }

        btnBackQuestion.setOnClickListener {

            if (position > 0) {
                position--;
                recySurvey.scrollToPosition(position)
                changeQuestion()
                adapter.notifyDataSetChanged()
            }

            // Checked after the decrement, so stepping back onto the first question hides the
            // button.
            if (position == 0) {
                btnBackQuestion.visibility = View.GONE
            }


        }


    }

    private fun changeQuestion() {
        lblQuestion.text = questions.get(position).question
        // For position 0 of 5 questions, the format receives 1 and 5.
        lblNumQuestion.text = String.format(getString(R.string.question_number), position + 1, questions.size)
    }

    fun createSurvey() {

        // Clearing first keeps exactly one entry per question, so userAnswers[i] belongs to
        // questions[i].
        userAnswers.clear()
        for (i in questions.indices) {

            // Each entry starts with the question's idAnswer, zero in every number field and empty
            // text, which are the same values the completeness check treats as unanswered.
            userAnswers.add(UserAnswer(questions[i].idAnswer, 0, 0, 0, 0, 0, 0, ""))

        }


        // Each call builds a new adapter over the current questions and replaces the list's
        // adapter.
        adapter = QuestionAdapter(questions)
        recySurvey.adapter = adapter

        changeQuestion()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


    }


    private fun sendSurvey() {

    }


    fun sendAnswer() {


        val params = LinkedHashMap<String, String>()
        // Reads the survey id from the first question, so questions must not be empty when this
        // runs.
        params["idSurvey"] = questions[0].idSurvey.toString()


        for (i in 0 until userAnswers.size) {


            // Keys follow the pattern answers[i][field], for example answers[1][num] for the
            // second answer; LinkedHashMap keeps them in insertion order.
            params["answers[" + i + "][answer1]"] = "" + userAnswers[i].answer1
            params["answers[" + i + "][answer2]"] = "" + userAnswers[i].answer2
            params["answers[" + i + "][answer3]"] = "" + userAnswers[i].answer3
            params["answers[" + i + "][answer4]"] = "" + userAnswers[i].answer4
            params["answers[" + i + "][answer5]"] = "" + userAnswers[i].answer5
            params["answers[" + i + "][num]"] = "" + userAnswers[i].num
            // Number fields become strings by concatenation with an empty string, while the text
            // is sent through toString.
            params["answers[" + i + "][text]"] = userAnswers[i].text.toString()
            params["answers[" + i + "][idAnswer]"] = "" + userAnswers[i].idAnswer


        }

        // The !! throws a NullPointerException if buildApiClient returns null.
        val api = buildApiClient(this)!!
        val call = api.postAnswerSurvey(params)
        // enqueue runs the request asynchronously, and on Android Retrofit delivers the callbacks
        // on the main thread, so toasts and finish can be called directly.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                // Only a successful response closes the screen; an error response or a failure
                // leaves the user on the last question with a short message.
                if (response.isSuccessful) {

                    StyleableToast.Builder(this@FeedbackChannelActivity)
                            .text(getString(R.string.feedback_complete))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.green))
                            .show()

                    finish()

                } else {
                    Toast.makeText(this@FeedbackChannelActivity, "Answers could not be sent", Toast.LENGTH_SHORT).show()
                }


            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(this@FeedbackChannelActivity, "Answers could not be sent", Toast.LENGTH_SHORT).show()
            }
        })


    }

    /**
     * Writes bmp as bmp.jpg at JPEG quality 50 in the external storage root, deleting any earlier
     * file with that name first.
     */
    private fun savebitmap(bmp: Bitmap): File {

        val extr = Environment.getExternalStorageDirectory().toString()
        var fOut: OutputStream? = null
        var file = File(extr, "bmp.jpg")
        if (file.exists()) {
            file.delete()
            file = File(extr, "bmp.jpg")
            Log.e("file exist", "" + file + ",Bitmap= " + bmp)
        }
        try {
            fOut = FileOutputStream(file)

            bmp.compress(Bitmap.CompressFormat.JPEG, 50, fOut)
            fOut.flush()
            fOut.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.e("file", "" + file)
        return file
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {


        if (requestCode == PETICION_PERMISO_CAMARA) {
            // Counts as granted only when exactly one result came back and it is
            // PERMISSION_GRANTED; an empty result array, as from a cancelled request, shows the
            // toast instead.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Both permissions lead to the same onPickImage call, made with no view.
                onPickImage(null, PICK_IMAGE_ID)

            } else {// O si no, muestra toast
                Toast.makeText(this@FeedbackChannelActivity, getString(R.string.should_allow), Toast.LENGTH_SHORT).show()
            }

        } else if (requestCode == PETICION_PERMISO_GALERIA) {
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permiso concedido


                onPickImage(null, PICK_IMAGE_ID)

            } else {// O si no, muestra toast
                Toast.makeText(this@FeedbackChannelActivity, getString(R.string.should_allow), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun onPickImage(v: View?, code: Int) {
    }


    companion object {
        /**
         * Both lists belong to the companion object, so they keep their contents after the
         * activity finishes, until createSurvey clears userAnswers.
         */
        var answers = ArrayList<Answer>()
        /**
         * Shared across every instance of this screen (QuestionAdapter writes into it); createSurvey
         * clears it, so it holds the answers of the survey on screen only.
         */
        var userAnswers = ArrayList<UserAnswer>()
    }


}
