/*
 * Collects standalone helpers for date formatting, email checks, text-to-speech, date and time
 * pickers that write into a `TextView`, saving bitmaps as JPEG files, copying streams, and
 * filtering notifications. Only the speech helper keeps state, in the global `textToSpeech`.
 */
package com.obvaria.sbt_integration.utils

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.TextView
import com.obvaria.sbt_integration.model.Notification
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A new `SimpleDateFormat` is built on each call, so no formatter instance is shared between
 * threads.
 */
fun Date.toString(format: String, locale: Locale = Locale.getDefault()): String {
    val formatter = SimpleDateFormat(format, locale)
    return formatter.format(this)
}


fun getCurrentDateTime(): Date {
    return Calendar.getInstance().time
}


fun isEmailValid(emailString: String): Boolean {
    return Regex(EMAIL_VALIDATE).matches(emailString.trim())
}

@JvmName("isEmailValidOf")
fun String.isEmailValid(): Boolean = isEmailValid(this)

var textToSpeech: TextToSpeech? = null
fun textToVoice(context: Context, cs: CharSequence) {
    // Shutting down the previous engine keeps only one `TextToSpeech` alive, and starting a new
    // call cuts off the earlier text.
    textToSpeech?.shutdown()
    // Speaking happens in the init callback, once the engine is ready. The `status` value is not
    // checked.
    textToSpeech = TextToSpeech(context) { status ->
        if (textToSpeech != null) {
            textToSpeech!!.setLanguage(Locale.getDefault())
        }
        if (textToSpeech != null) {
            // `QUEUE_FLUSH` drops anything still queued. Every utterance uses the same id, "ID".
            textToSpeech!!.speak(cs, TextToSpeech.QUEUE_FLUSH, null, "ID")
        }
    }
}

@JvmName("textToVoiceOf")
fun Context.textToVoice(cs: CharSequence) = textToVoice(this, cs)


/**
 * The dialog opens on today's date and writes the chosen date as dd/MM/yyyy into `labelResult`.
 */
fun askForDate(context: Context, labelResult: TextView, themeId: Int) {
    val c = Calendar.getInstance()
    val year = c[Calendar.YEAR]
    val month = c[Calendar.MONTH]
    val day = c[Calendar.DAY_OF_MONTH]
    val datePickerDialog = DatePickerDialog(context, themeId,
        DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val mothString = monthOfYear + 1
            // Day and month are zero-padded by hand. For example, day 5 and `monthOfYear` 2 give
            // "05/03/" followed by the year.
            if (mothString < 10 && dayOfMonth < 10) {
                labelResult.text = "0$dayOfMonth/0$mothString/$year"
            } else if (mothString < 10) {
                labelResult.text = "$dayOfMonth/0$mothString/$year"
            } else if (dayOfMonth < 10) {
                labelResult.text = "0$dayOfMonth/$mothString/$year"
            } else {
                labelResult.text = "$dayOfMonth/$mothString/$year"
            }
        }, year, month, day
    )
    datePickerDialog.show()
}

/**
 * A 24-hour picker opens on the current time and writes the result as HH:mm, so hour 9 and minute
 * 5 show as "09:05".
 */
fun askForHour(context: Context, labelResult: TextView, themeId: Int) {
    val cal = Calendar.getInstance()
    val time =
        TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            cal[Calendar.HOUR_OF_DAY] = hourOfDay
            cal[Calendar.MINUTE] = minute
            labelResult.text = SimpleDateFormat("HH:mm").format(cal.time)
        }
    TimePickerDialog(
        context, themeId, time,
        cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], true
    ).show()
}

/**
 * The file name comes from `bmp.toString()`, so saving the same `Bitmap` object again replaces its
 * earlier file in the external storage root.
 */
fun savebitmap(bmp: Bitmap): File {
    val extStorageDirectory = Environment.getExternalStorageDirectory().toString()
    var outStream: OutputStream? = null
    var file = File(extStorageDirectory, "bmp" + bmp.toString() + ".jpg")
    if (file.exists()) {
        file.delete()
        file = File(extStorageDirectory, "bmp" + bmp.toString() + ".jpg")
        Log.e("file exist", "" + file.toString() + ",Bitmap= " + bmp.toString())
    }
    try {
        outStream = FileOutputStream(file)
        // The image is written as a JPEG at quality 50.
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, outStream)
        outStream.flush()
        outStream.close()
    } catch (e: Exception) {
        // A write failure is logged and what was written is deleted, so the caller's upload of
        // the returned File fails instead of sending an empty or partial image.
        e.printStackTrace()
        file.delete()
    } finally {
        try {
            // On success the stream is already closed, and closing it again here has no effect.
            // This close matters when `compress` or `flush` threw.
            outStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    Log.e("file", "" + file)
    // The `File` is returned even when writing failed, so callers should check that it exists.
    return file
}

@Throws(IOException::class)
fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        this.outputStream().use { output ->
            input.copyTo(output)
        }
    }
}


/**
 * Notifications are kept in their original order when their `module` exactly equals `type`, with
 * case counted. The result is always a new list, and it is empty when nothing matches.
 */
fun filterNotifications(
    type: String,
    notificacions: List<Notification>
): List<Notification> {
    val lstNotifiacions = mutableListOf<Notification>()
    notificacions.forEach {
        if (it.module == type)
            lstNotifiacions.add(it)
    }
    return lstNotifiacions
}
