/*
 * Sets one of two bundled fonts on a text view by building a separate AssetManager over the app's
 * own APK through reflection and creating the typeface from it. setCustomTypeface picks the font
 * path, finds the APK, gets a manager from loadAssetManager and closes that manager afterwards. A
 * failed manager lookup or font load is logged, not thrown.
 */
package com.taltato.hearthstone.common

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import java.io.File

class FontTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /**
     * Returns null if creating the manager or calling addAssetPath throws, so setCustomTypeface
     * then leaves the typeface unchanged.
     */
    private fun loadAssetManager(apkPath: String): AssetManager? {
        var apk: AssetManager? = null
        try {
            val managerClass = AssetManager::class.java
            apk = managerClass.newInstance()
            val addAssetPath = managerClass.getDeclaredMethod("addAssetPath", String::class.java)
            addAssetPath.invoke(apk, apkPath)
        } catch (e: Throwable) {
            Log.d("FontTextView", "not find AssetManager ,apkPath:"
                + apkPath + ", errorMessage:" + e.message)
            return null
        }
        return apk
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun setCustomTypeface(type: Int) {
        // Only 1 and 2 map to a font; any other value gives an empty path and an early return.
        val fontPath = when (type) {
            1 -> "fonts/ntype_82_headline.otf"
            2 -> "fonts/ntype_82_regular.otf"
            else -> ""
        }
        if (fontPath.isEmpty()) {
            return
        }
        // getApplicationInfo is the call that can raise the declared NameNotFoundException; it is
        // not caught here.
        val sourceDir = context.packageManager.getApplicationInfo(context.packageName, 0).sourceDir
        val apkPath = File(sourceDir).absolutePath
        val manager = loadAssetManager(apkPath)
        try {
            manager?.apply {
                typeface = Typeface.createFromAsset(this, fontPath)
            }
        } catch (e: Throwable) {
            Log.d("FontTextView", "not find font file ,path:" + fontPath
                + ", errorMessage:" + e.message)
        } finally {
            manager?.close()
        }
    }

    companion object {
    }
}
