/*
 * Shows short toasts in two ways: a plain one that drops a repeat of the same text within half a
 * second, and one with centred text in a custom layout.
 */
package com.taltato.hearthstone.photo.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.taltato.hearthstone.R

class ToastUtils {
    companion object {
        /**
         * These fields hold the text and time of the last plain toast shown, and every call
         * through the companion shares them.
         */
        var lastToast: String = ""
        var lastShowTime: Long = 0
        fun showShortToast(context: Context, str: String) {
            val currentTime = System.currentTimeMillis()
            // Example: text last shown at 1000 ms is skipped if repeated at 1400 but shown at
            // 1500, since 500 is not below 500; different text always shows.
            if (lastToast == str && (currentTime - lastShowTime) < 500) {
                return
            }
            lastShowTime = currentTime
            lastToast = str
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show()
        }

        fun showToastAndTextCenter(context: Context, str: String) {
            // This path neither reads nor updates the repeat check above.
            val toast = Toast(context)
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.custom_toast, null)
            val textView = view.findViewById<TextView>(R.id.toast_text)
            textView.text = str
            textView.gravity = Gravity.CENTER
            toast.view = view
            toast.duration = Toast.LENGTH_SHORT // 设置显示时长
            toast.show()
        }

    }
}
