// Stand-in for StyleableToast (com.muddzdev.styleabletoastlibrary), which no registry here serves:
// a Toast showing the text in the given text and background colours.
package com.muddzdev.styleabletoastlibrary

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import android.widget.Toast

class StyleableToast private constructor(private val toast: Toast) {

    fun show() = toast.show()

    class Builder(private val context: Context) {
        private var text: String = ""
        private var textColor: Int = 0
        private var backgroundColor: Int = 0
        private var length: Int = Toast.LENGTH_SHORT

        fun text(text: String) = apply { this.text = text }
        fun textColor(color: Int) = apply { textColor = color }
        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun length(length: Int) = apply { this.length = length }

        fun build(): StyleableToast {
            val view = TextView(context)
            view.text = text
            view.setTextColor(textColor)
            view.setPadding(32, 16, 32, 16)
            view.background = GradientDrawable().apply {
                setColor(backgroundColor)
                // The corner radius is fixed at 24 in this stub, whereas the StyleableToast
                // library's Builder lets callers set it with cornerRadius.
                cornerRadius = 24f
            }
            val toast = Toast(context)
            toast.duration = length
            @Suppress("DEPRECATION")
            toast.view = view
            return StyleableToast(toast)
        }

        fun show() = build().show()
    }
}
