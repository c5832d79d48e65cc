/*
 * Reads device identifiers from secure settings and a demo-mode flag from system properties,
 * keeping results in the object's fields so later calls skip the lookup.
 */
package com.taltato.hearthstone.common

import android.content.Context
import android.provider.Settings

object DeviceUtil {
    private var cachedLiveDemoFlag: Boolean? = null
    private var cachedReceiveId: String? = null

    /**
     * @param key: Property key.
     * @param defValue: default String value.
     * @return String value. defValue if missing.
     */
    private fun getSystemProperty(key: String, defValue: String): String? =
        ReflectUtils.forName("android.os.SystemProperties")
            .findMethod("get", String::class.java, String::class.java)
            .invoke(null, key, defValue) as? String


    fun getAndroidId(context: Context): String? =
        runCatching {
            Settings.Secure.getString(context.contentResolver, "android_id")
        }.getOrElse {
            ""
        }

    fun getReceiveId(context: Context): String {
        // Safe fast-return if cached and non-blank
        val cached = cachedReceiveId
        if (!cached.isNullOrBlank()) {
            return cached
        }

        val value = runCatching {
            Settings.Secure.getString(
                context.contentResolver, "com.taltato.push.MY_RECEIVE_ID"
            )
        }.getOrElse {
            ""
        }

        // Only non-blank values are cached, so an empty or missing id is queried again on the next
        // call.
        if (!value.isNullOrBlank()) {
            cachedReceiveId = value
            return value
        }

        return ""
    }



    fun isLiveDemoEnabled(): Boolean {
        if (cachedLiveDemoFlag == null) {
            val lduEnable = getSystemProperty("sys.ldu.enable", "0")
            val liveDemoEnable = getSystemProperty("persist.sys.livedemo.enable", "0")
            AppLogger.debugTagged("DeviceUtil", "lduEnable:$lduEnable, liveDemoEnable:$liveDemoEnable")
            // True if either property reads "1"; a null result counts as not enabled, and the
            // first answer is kept for the life of the process.
            cachedLiveDemoFlag = lduEnable == "1" || liveDemoEnable == "1"
        }
        return cachedLiveDemoFlag == true
    }
}
