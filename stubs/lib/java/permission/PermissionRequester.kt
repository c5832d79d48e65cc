/*
 * Stand-in for the runtime-permission library the app calls (request / onExplainReason /
 * onResult; not served by the registry): asks through the activity result API.
 */
package permission

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Runtime permission request of an activity: request(...) names the permissions, onExplainReason
 * shows the reason dialog for permissions denied before (the user may confirm it to be asked again),
 * onResult starts the request and gets (allGranted, grantedList, deniedList).
 */
class PermissionRequester private constructor(private val activity: FragmentActivity) {

    /** The reason dialog of onExplainReason: confirming it asks for the permissions again. */
    inner class ExplainScope internal constructor(private val onConfirm: (List<String>) -> Unit, private val onRefuse: (List<String>) -> Unit) {
        fun showRequestReasonDialog(deniedList: List<String>, dialog: AlertDialog) {
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                    dialog.dismiss()
                    onConfirm(deniedList)
                }
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener {
                    dialog.dismiss()
                    onRefuse(deniedList)
                }
            }
            dialog.show()
        }
    }

    private var permissions: List<String> = emptyList()
    private var explain: ((ExplainScope, List<String>) -> Unit)? = null

    fun request(permissions: List<String>): PermissionRequester {
        this.permissions = permissions
        return this
    }

    fun onExplainReason(callback: (ExplainScope, List<String>) -> Unit): PermissionRequester {
        explain = callback
        return this
    }

    fun onResult(callback: (Boolean, List<String>, List<String>) -> Unit) {
        val denied = permissions.filter { !isGranted(it) }
        if (denied.isEmpty()) {
            callback(true, permissions, emptyList())
            return
        }
        val explainCallback = explain
        if (explainCallback != null && denied.any { activity.shouldShowRequestPermissionRationale(it) }) {
            explainCallback(ExplainScope({ launch(it, callback) }, { callback(false, permissions - it.toSet(), it) }), denied)
        } else {
            launch(denied, callback)
        }
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun launch(denied: List<String>, callback: (Boolean, List<String>, List<String>) -> Unit) {
        lateinit var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "permission_requester_" + System.identityHashCode(this),
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            launcher.unregister()
            val stillDenied = permissions.filter { !isGranted(it) }
            callback(stillDenied.isEmpty(), permissions - stillDenied.toSet(), stillDenied)
        }
        launcher.launch(denied.toTypedArray())
    }

    companion object {
        fun from(activity: FragmentActivity): PermissionRequester = PermissionRequester(activity)
    }
}
