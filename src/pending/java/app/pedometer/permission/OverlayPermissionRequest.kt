package app.pedometer.permission

import android.Manifest
import android.provider.Settings

/**
 * Handles the permission to draw over other apps.
 */
class OverlayPermissionRequest(iq: PermissionFlow) : PermissionRequest(iq) {

    override fun request() {
        // Nothing needs asking when the overlay permission isn't required or is already held, so
        // the flow moves on at once.
        if (!isOverlayPermissionRequired() || Settings.canDrawOverlays(flow.context)) {
            complete()
            return
        }

        // If the result callback is set, hand the request to it
        if (flow.onResult != null) {
            val permissions = mutableListOf<String>().apply {
                add(Manifest.permission.SYSTEM_ALERT_WINDOW)
            }
            // Returns without completing, so the flow waits for onPermissionResult to resume.
            flow.onResult?.invoke(requester(), permissions)
            return
        }

        // Fallback: mark as complete if no callback is attached
        complete()
    }

    override fun onPermissionResult(permissions: List<String>) {
        if (Settings.canDrawOverlays(flow.context)) {
            flow.onGranted(this)
        } else {
            flow.onDenied(this)
        }
    }
}
