/*
 * Requests usage access as one step of a PermissionFlow. request() completes at once when the
 * permission isn't required, is already granted, or no result callback is set; otherwise it hands
 * the permission name to flow.onResult. The grant is read from AppOpsManager, and the result
 * handler always passes this step to flow.onRetry.
 */
package app.pedometer.permission

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/**
 * Handles the usage access (PACKAGE_USAGE_STATS) permission.
 */
class UsageStatsPermissionRequest(iq: PermissionFlow) : PermissionRequest(iq) {

    override fun request() {
        if (!isUsageStatsPermissionRequired()) {
            complete()
            return
        }

        // Already granted
        if (isUsageAccessGranted(flow.context)) {
            complete()
            return
        }

        if (flow.onResult != null) {
            val permissions = mutableListOf<String>().apply {
                add(Manifest.permission.PACKAGE_USAGE_STATS)
            }
            flow.onResult?.invoke(requester(), permissions)
            return
        }

        complete()
    }

    override fun onPermissionResult(permissions: List<String>) {
        // No grant check is made here, and the returned list is ignored; the decision is left to
        // flow.onRetry.
        flow.onRetry(this)
    }

    companion object {
        /**
         * Checks whether usage access (PACKAGE_USAGE_STATS) is granted to this app.
         */
        fun isUsageAccessGranted(context: Context): Boolean {
            val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
            // Checks the op for this process's uid and package. Any mode other than MODE_ALLOWED,
            // including MODE_DEFAULT, counts as not granted, and a missing AppOpsManager also
            // gives false.
            val mode = appOps.unsafeCheckOp(
                "android:get_usage_stats",
                Process.myUid(),
                context.packageName
            )
            return mode == AppOpsManager.MODE_ALLOWED
        }
    }
}
