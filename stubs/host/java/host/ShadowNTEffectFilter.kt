/*
 * Stand-in for the native filter library nt_effect (com.taltato.effect.sdk.NTEffectFilter), which is
 * not here. It loads no library, and doImageEffect does the one effect the app asks for (type 1,
 * gray): each pixel of the input becomes its luminance in the output. Any other type fails (false),
 * so the caller keeps the source bitmap, as it does when the native call fails.
 */
package host

import android.graphics.Bitmap
import android.graphics.Color
import com.taltato.effect.sdk.NTEffectFilter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NTEffectFilter::class)
class ShadowNTEffectFilter {

    @Implementation
    fun doImageEffect(type: Int, out: Bitmap, inBitmap: Bitmap, effectParam: Any): Boolean {
        if (type != 1 || out.width != inBitmap.width || out.height != inBitmap.height) return false
        val pixels = IntArray(inBitmap.width * inBitmap.height)
        inBitmap.getPixels(pixels, 0, inBitmap.width, 0, 0, inBitmap.width, inBitmap.height)
        for (i in pixels.indices) {
            val p = pixels[i]
            val y = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
            pixels[i] = Color.argb(Color.alpha(p), y, y, y)
        }
        out.setPixels(pixels, 0, out.width, 0, 0, out.width, out.height)
        return true
    }

    companion object {
        /** The class loads no native library here. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {}
    }
}
