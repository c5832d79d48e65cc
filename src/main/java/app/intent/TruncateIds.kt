/*
 * Converts a TextUtils.TruncateAt value to the widget framework's integer ellipsize id; any
 * constant not listed falls back to 2, the END id.
 */
package app.intent

import android.text.TextUtils

abstract class TruncateIds {
    companion object {
        fun toTypeId(where: TextUtils.TruncateAt): Int = when (where) {
            TextUtils.TruncateAt.START -> 0
            TextUtils.TruncateAt.MIDDLE -> 1
            TextUtils.TruncateAt.END -> 2
            TextUtils.TruncateAt.MARQUEE -> 3
            else -> 2
        }
    }
}
