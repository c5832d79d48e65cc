/*
 * Finds the faces in a bitmap with ML Kit and cuts out a crop window centered on them. cropBitmap
 * asks findCropOffset for the window's corner. findCropOffset merges every face box into one
 * rectangle and centers the crop on it, clamped to the bitmap. With no faces, or when detection
 * fails, it centers the crop on the whole image. detectFaces turns the detector's callback task
 * into a suspending call.
 */
package facecrop

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 通过人脸识别工具，找到最合适的裁切起始点
 */
object FaceCropper {
    @JvmStatic
    val detectorOptions: FaceDetectorOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(1)
        .setLandmarkMode(1)
        .setContourMode(1)
        .setClassificationMode(1)
        .build()

    suspend fun cropBitmap(bitmap: Bitmap, cropWidth: Float, cropHeight: Float): Bitmap {
        val cropOffset: PointF = findCropOffset(bitmap, cropWidth, cropHeight)
        // Offsets and sizes are truncated to whole pixels, and the null matrix copies the pixels
        // unscaled.
        return Bitmap.createBitmap(
            bitmap,
            cropOffset.x.toInt(),
            cropOffset.y.toInt(),
            cropWidth.toInt(),
            cropHeight.toInt(),
            null,
            false
        )
    }

    /**
     * 以所有人脸的合并区域为中心计算裁切起始点，没有人脸时居中裁切
     */
    suspend fun findCropOffset(
        bitmap: Bitmap,
        cropWidth: Float,
        cropHeight: Float
    ): PointF {
        val finalRect = Rect()
        try {
            val faces: List<Face> = this.detectFaces(bitmap)
            for (index in faces.indices) {
                val face: Face = faces[index]
                // An empty rect means nothing has been merged yet, so the first box is copied and
                // later boxes widen it.
                if (finalRect.isEmpty) {
                    finalRect.set(face.boundingBox)
                } else {
                    finalRect.left = Math.min(face.boundingBox.left, finalRect.left)
                    finalRect.top = Math.min(face.boundingBox.top, finalRect.top)
                    finalRect.right = Math.max(face.boundingBox.right, finalRect.right)
                    finalRect.bottom = Math.max(face.boundingBox.bottom, finalRect.bottom)
                }
            }
        } catch (e: Throwable) {
            // 识别失败时忽略，按已有区域（或居中）裁切
        }
        val width = bitmap.width
        val height = bitmap.height
        // Without faces the offset is half the spare space: a 1000-wide bitmap with a 600 crop
        // gives x = 200. This branch is not clamped.
        return if (finalRect.isEmpty) {
            PointF(
                (width.toFloat() - cropWidth) / 2.0f,
                (height.toFloat() - cropHeight) / 2.0f
            )
        } else {
            // Clamped to 0..width-cropWidth: a face center of 900 gives 600, which is capped to
            // 400 for a 1000-wide bitmap and a 600 crop.
            val offsetX =
                Math.max(0.0f, Math.min(finalRect.exactCenterX() - (cropWidth / 2.0f), width - cropWidth))
            val offsetY =
                Math.max(0.0f, Math.min(finalRect.exactCenterY() - (cropHeight / 2.0f), height - cropHeight))
            PointF(offsetX, offsetY)
        }
    }

    private suspend fun detectFaces(bitmap: Bitmap): List<Face> = suspendCancellableCoroutine { continuation ->
        val client = FaceDetection.getClient(detectorOptions)
        client.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener(OnSuccessListener<List<Face>> { faces ->
                client.close()
                continuation.resume(faces)
            })
            .addOnFailureListener(OnFailureListener { exception ->
                client.close()
                // The exception reaches findCropOffset's catch, which falls back to centering.
                continuation.resumeWithException(exception)
            })
    }
}
