/*
 * Turns a bitmap into a new grayscale ARGB_8888 bitmap of the same size. processFilter hands the
 * work to the effect SDK, which writes into an output bitmap allocated here; obtainGrayPhoto does
 * the same conversion by drawing through an Android color matrix.
 */
package com.taltato.hearthstone.photo.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.taltato.effect.sdk.GrayParam
import com.taltato.effect.sdk.NTEffectFilter

object FilterUtil {
    private const val TAG = "FilterUtil"
    private fun obtainGrayPhoto(originBitmap: Bitmap): Bitmap {
        val grayBitmap =
            Bitmap.createBitmap(originBitmap.width, originBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(grayBitmap)

        val colorMatrix = ColorMatrix()
        // Zero saturation maps each pixel to its luminance and keeps alpha, so drawing through
        // this paint yields grayscale.
        colorMatrix.setSaturation(0f)
        val colorMatrixFilter = ColorMatrixColorFilter(colorMatrix)

        val paint = Paint()
        paint.isAntiAlias = true
        paint.colorFilter = colorMatrixFilter
        canvas.drawBitmap(originBitmap, 0f, 0f, paint)
        return grayBitmap
    }

    private fun processWithNTSdk(bitmap: Bitmap): Bitmap {
        val outputBitmap =
            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val filterParam = GrayParam(0f)
        NTEffectFilter().applyGrayEffect(bitmap, outputBitmap, filterParam)
        return outputBitmap
    }

    fun processFilter(bitmap: Bitmap, filterIndex: Int): Bitmap {
        return processWithNTSdk(bitmap)
    }
}
