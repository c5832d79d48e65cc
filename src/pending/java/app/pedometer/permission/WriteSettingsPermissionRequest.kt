/*
 * Requests WRITE_SETTINGS as one PermissionFlow step. request() completes when the permission
 * isn't required, settings are already writable, or no result callback is set; otherwise it passes
 * the permission to flow.onResult. The result handler rechecks Settings.System.canWrite to either
 * complete or report denial.
 */
package app.pedometer.permission

import android.Manifest
import android.provider.Settings

/**
 * Handles the WRITE_SETTINGS permission.
 */
class WriteSettingsPermissionRequest(iq: PermissionFlow) : PermissionRequest(iq) {

    override fun request() {
        if (!isWriteSettingsPermissionRequired()) {
            complete()
            return
        }

        if (Settings.System.canWrite(flow.context)) {
            complete()
            return
        }

        // If the result callback is set, hand the request to it
        if (flow.onResult != null) {
            val permissions = mutableListOf<String>().apply {
                add(Manifest.permission.WRITE_SETTINGS)
            }
            flow.onResult?.invoke(requester(), permissions)
            return
        }

        complete()
    }

    /**
     * The returned list is ignored; only the current canWrite state decides.
     */
    override fun onPermissionResult(permissions: List<String>) {
        if (Settings.System.canWrite(flow.context)) {
            complete()
            return
        }
        flow.onDenied(this)
    }
}
