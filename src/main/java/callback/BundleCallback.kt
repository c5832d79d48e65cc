package callback

import android.os.Bundle

/**
 * Receives the result Bundle of a remote service call (null when the call failed).
 */
fun interface BundleCallback {
    fun accept(result: Bundle?)
}
