/*
 * Static helpers that turn photo sources into display-ready bitmaps. obtainPictureDegree reads the
 * EXIF rotation so a caller can pass it to toRotate. obtainBitmapFromUri decodes a content URI in
 * two passes, reading bounds first to choose a subsample factor. toRoundCornerBitmap fits an
 * aspect-ratio box inside the image, hands it to FaceCropper on a blocking call, then masks the
 * result with rounded corners. getReallyPathFromUrI resolves a file path either through
 * CameraPictureFileProvider or the MediaStore DATA column; the companion holds no state beyond the
 * log tag.
 */
package com.taltato.hearthstone.photo.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.core.graphics.createBitmap
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.provider.CameraPictureFileProvider
import facecrop.FaceCropper
import kotlinx.coroutines.runBlocking
import java.io.FileNotFoundException
import java.io.IOException

class BitmapUtils {
    companion object {
        private const val TAG = "BitmapUtils"

        /**
         * 图片是否是横向的图片
         */
        fun isHorizontalImage(bitmap: Bitmap): Boolean {
            // Square images return false; only strictly wider-than-tall bitmaps count as
            // horizontal.
            return bitmap.width > bitmap.height
        }

        /**
         * 获取照片的角度值
         */
        fun obtainPictureDegree(path: String): Int {
            // An empty path returns 0 without opening ExifInterface.
            if (path.isEmpty()) {
                return 0
            }
            return try {
                val exifInterface = ExifInterface(path)
                // A missing tag defaults to ORIENTATION_NORMAL, and flipped, transposed or unknown
                // values fall into else, so only the three pure rotations give a nonzero degree.
                when (
                    exifInterface.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                ) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            } catch (ex: IOException) {
                // A read failure is logged and the image is treated as unrotated.
                CardLabLogger.debugTagged(TAG, "obtainPictureDegree error: ${ex.message}")
                0
            }
        }

        /**
         * 按目标宽高裁剪bitmap
         */
        private fun obtainFaceBitmap(
            originBitmap: Bitmap,
            width: Float,
            height: Float,
        ): Bitmap {
            // runBlocking holds the calling thread until cropBitmap returns, and that returned
            // bitmap becomes the base for rounding.
            return runBlocking {
                FaceCropper.cropBitmap(originBitmap, width, height)
            }
        }

        /**
         * 角度图片转换
         */
        fun toRotate(sourceBitmap: Bitmap, degree: Float): Bitmap {
            // The matrix rotates about the origin and createBitmap shifts the result back into
            // bounds, so for 90 or 270 the output width and height are swapped; filter true
            // smooths the resampling.
            val matrix = Matrix()
            matrix.postRotate(degree)
            return Bitmap.createBitmap(
                sourceBitmap,
                0,
                0,
                sourceBitmap.width,
                sourceBitmap.height,
                matrix,
                true
            )
        }

        /**
         * 根据原始图片bitmap和圆角的尺寸得到一个圆角图片bitmap
         * 注意：圆之外的四个角会被切除
         */
        fun toRoundCornerBitmap(
            bitmap: Bitmap,
            radiusToHeight: Float,
            x2y: Float,
        ): Bitmap {
            // The box keeps full width with height width / x2y, and if that is taller than the
            // source, both sides shrink so the height fits: a 1000x800 bitmap with x2y 1.0 gives
            // 1000 > 800, so width 1000 / 1.25 = 800 and height 800, while x2y 2.0 gives 1000x500
            // unchanged.
            var targetWidth = bitmap.width.toFloat()
            var targetHeight = bitmap.width.toFloat() / x2y
            if (targetHeight > bitmap.height.toFloat()) {
                targetWidth /= targetHeight / bitmap.height.toFloat()
                targetHeight = bitmap.height.toFloat()
            }
            CardLabLogger.debugTagged(
                TAG,
                "bitmap.width: ${bitmap.width},bitmap.height:${bitmap.height}\uFF0C " +
                    "radiusToHeight:$radiusToHeight, targetWidth:$targetWidth, targetHeight:$targetHeight"
            )
            // The cropped bitmap's own size, not targetWidth and targetHeight, sizes the canvas
            // and mask below.
            val originBitmap = obtainFaceBitmap(bitmap, targetWidth, targetHeight)
            if (radiusToHeight > 0) {
                val newBitmap =
                    createBitmap(originBitmap.width, originBitmap.height, Bitmap.Config.ARGB_8888)
                // The corner radius scales with targetHeight, so radiusToHeight 0.1 on an 800 px
                // box gives 80 px.
                val roundPx = radiusToHeight * targetHeight
                val canvas = Canvas(newBitmap)
                val paint = Paint()
                var rect = Rect(0, 0, originBitmap.width, originBitmap.height)
                var rectF = RectF(rect)
                paint.setAntiAlias(true)
                // Clearing to transparent leaves the corners outside the rounded rect at alpha 0.
                canvas.drawARGB(0, 0, 0, 0)
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
                // SRC_IN keeps source pixels only where the destination is already painted, which
                // is inside the rounded rect.
                paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
                canvas.drawBitmap(originBitmap, rect, rect, paint)
                return newBitmap
            } else {
                // A zero or negative ratio returns the crop without any mask.
                return originBitmap
            }
        }

        /**
         * 计算缩放比例
         */
        private fun obtainInSampleSize(
            width: Int,
            height: Int,
            targetWidth: Int,
            targetHeight: Int,
        ): Int {
            // A non-positive target returns 1 before any division, so no division by zero happens.
            val widthInSampleSize =
                if (targetWidth > 0 && targetHeight > 0) width / targetWidth else return 1
            val heightInSampleSize = height / targetHeight
            // The smaller quotient wins so neither side drops below its target: 4000x3000 into
            // 1000x1000 gives 4 and 3, so 3; a target larger than the source gives 0, which
            // BitmapFactory treats as 1.
            return if (widthInSampleSize > heightInSampleSize) heightInSampleSize else widthInSampleSize
        }

        /**
         * 获得图片Uri对应的图片
         */
        @Throws(IOException::class)
        fun obtainBitmapFromUri(
            context: Context,
            uri: Uri,
            targetWidth: Int,
            targetHeight: Int,
        ): Bitmap? {
            try {
                // 获得图片的宽高
                var stream = context.contentResolver.openInputStream(uri)
                var options = BitmapFactory.Options()
                // This pass fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(stream, null, options)
                stream?.close()

                // 计算缩放比例
                options.inJustDecodeBounds = false
                options.inSampleSize = obtainInSampleSize(
                    options.outWidth,
                    options.outHeight, targetWidth, targetHeight
                )

                // 开始读入图片
                stream = context.contentResolver.openInputStream(uri)
                // The result can still be null if the data is not a decodable image.
                val bitmap = BitmapFactory.decodeStream(stream, null, options)
                stream?.close()
                return bitmap
            } catch (er: FileNotFoundException) {
                CardLabLogger.debugTagged(TAG, "FileNotFoundException, er")
            } catch (er: SecurityException) {
                CardLabLogger.debugTagged(TAG, "SecurityException, er")
            }
            return null
        }

        fun getReallyPathFromUrI(context: Context, contentUri: Uri): String? {
            // URIs recognised by CameraPictureFileProvider bypass the content resolver entirely.
            if (CameraPictureFileProvider.isBrareFenUri(contentUri)) {
                return CameraPictureFileProvider.getPathFromUri(contentUri)
            }
            try {
                val cursor = context.contentResolver.query(contentUri, null, null, null, null)
                    ?: return contentUri.path
                val isMoveToFirst = cursor.moveToFirst()
                // 是否存在 MediaStore.Images.ImageColumns.DATA 列
                val columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                // 通过 MediaStore.Images.ImageColumns.DATA 这个参数，得到源文件真实的路径字符串
                var path: String? = null
                // An empty cursor or a missing DATA column leaves path null.
                if (isMoveToFirst && columnIndex >= 0) {
                    path = cursor.getString(columnIndex)
                }
                cursor.close()
                return path
            } catch (e: Throwable) {
                CardLabLogger.debugTagged(TAG, "getReallyPathFromUrI, error:${e.message}")
            }
            return null
        }
    }
}
