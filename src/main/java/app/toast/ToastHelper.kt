/*
 * Shows short toasts one at a time, cancelling any toast still held before making and showing the
 * new one.
 */
package app.toast

import android.content.Context
import android.widget.Toast

object ToastHelper {
    private var currentToast: Toast? = null

    fun showToast(context: Context, text: CharSequence) {
        currentToast = if (currentToast == null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT)
        } else {
            currentToast?.cancel()
            Toast.makeText(context, text, Toast.LENGTH_SHORT)
        }
        currentToast?.show()
    }
}
