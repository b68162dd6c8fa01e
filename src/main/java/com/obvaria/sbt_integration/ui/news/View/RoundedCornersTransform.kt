package com.obvaria.sbt_integration.ui.news.View

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that cuts the picture to a rectangle with rounded corners; the radius is
 * a tenth of the shorter side.
 */
class RoundedCornersTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = Math.min(source.width, source.height) / 10f
        Canvas(output).drawRoundRect(
            RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint
        )
        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (output != source) {
            source.recycle()
        }
        return output
    }

    override fun key(): String {
        return "rounded_corners"
    }
}
