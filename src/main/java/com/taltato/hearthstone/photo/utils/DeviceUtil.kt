/*
 * Reads device identifiers from Settings.Secure and turns any exception into an empty string. The
 * receiver id is kept in the object after the first non-blank read, so later calls skip the
 * settings lookup.
 */
package com.taltato.hearthstone.photo.utils

import android.content.Context
import android.provider.Settings
import kotlin.text.isNotBlank

object DeviceUtil {
    private const val RECEIVER_ID_KEY = "com.taltato.push.MY_RECEIVE_ID"
    private var msgReceiverId: String? = null
    fun getAndroidId(context: Context) = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (error: Throwable) {
        ""
    }

    fun getMsgReceiverId(context: Context): String {
        msgReceiverId?.let {
            if (it.isNotBlank()) return it
        }
        val result = try {
            Settings.Secure.getString(context.contentResolver, RECEIVER_ID_KEY)
        } catch (error: Throwable) {
            ""
        }
        // A null or blank value returns an empty string and leaves the cache unset, so the next
        // call reads the settings again.
        return if (!result.isNullOrBlank()) {
            msgReceiverId = result
            result
        } else {
            ""
        }
    }
}
