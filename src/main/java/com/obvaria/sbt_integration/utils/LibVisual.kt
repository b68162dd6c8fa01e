/*
 * Small helpers for views, preferences, hashing and toasts. They resize a view in place, write
 * strings and booleans to the private preferences file named SHARED_PREFERENCES, and hex-encode a
 * message digest. The toast helpers read the ACCESSIBILITY_TOAST_VOICE flag from that same file,
 * so calling putBoolPref with that tag decides whether later toasts are also passed to
 * textToVoice.
 */
package com.obvaria.sbt_integration.utils

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.obvaria.sbt_integration.R
import com.muddzdev.styleabletoastlibrary.StyleableToast
import java.security.MessageDigest

/**
 * A null width or height leaves that dimension unchanged; the view's existing layout params are
 * edited in place, so they must already be set.
 */
fun changeParamsView(widthPx: Int?, heigthPx: Int?, view: View) {
    val layout = view.layoutParams
    if (widthPx != null)
        layout.width = widthPx
    if (heigthPx != null)
        layout.height = heigthPx
}

fun putStringPref(tag: String, value: String, context: Context) {
    val preferences = context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
    val editor = preferences.edit()
    editor.putString(tag, value)
    // apply queues the write asynchronously, so this returns without waiting for disk.
    editor.apply()
}

fun putBoolPref(tag: String, value: Boolean, context: Context) {
    val preferences = context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
    val editor = preferences.edit()
    editor.putBoolean(tag, value)
    editor.apply()
}

/**
 * Digests the string's bytes with the algorithm named by type and emits two uppercase hex digits
 * per byte, high nibble first; byte 0xAB (-85) gives 'A' from (-85 shr 4) and 15 = 10, then 'B'
 * from -85 and 15 = 11.
 */
fun hashString(type: String, input: String): String {
    val HEX_CHARS = "0123456789ABCDEF"
    val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
    val result = StringBuilder(bytes.size * 2)

    bytes.forEach {
        val i = it.toInt()
        result.append(HEX_CHARS[i shr 4 and 0x0f])
        result.append(HEX_CHARS[i and 0x0f])
    }
    return result.toString()
}

fun Context.showFailToast(text: String) {
    val prefs = this.getSharedPreferences(
            "SHARED_PREFERENCES",
            Context.MODE_PRIVATE)


    if (prefs.getBoolean("ACCESSIBILITY_TOAST_VOICE", false)) {
        textToVoice(this, text)

    }


    StyleableToast.Builder(this)
            .text(text).textColor(ContextCompat.getColor(this, android.R.color.white))
            .backgroundColor(ContextCompat.getColor(this, R.color.Pink)).show()
}

/**
 * Java-facing forms taking the context explicitly; the distinct JVM names avoid a clash with the
 * extension functions, which compile to the same (Context, String) signature.
 */
@JvmName("showFailToastOf")
fun showFailToast(context: Context, text: String) = context.showFailToast(text)

@JvmName("showSuccessToastOf")
fun showSuccessToast(context: Context, text: String) = context.showSuccessToast(text)

fun Context.showSuccessToast(text: String) {

    val prefs = this.getSharedPreferences(
            "SHARED_PREFERENCES",
            Context.MODE_PRIVATE)


    if (prefs.getBoolean("ACCESSIBILITY_TOAST_VOICE", false)) {
        textToVoice(this, text)

    }
    StyleableToast.Builder(this)
            .text(text).textColor(ContextCompat.getColor(this, android.R.color.white))
            .backgroundColor(ContextCompat.getColor(this, R.color.Green)).show()
}
