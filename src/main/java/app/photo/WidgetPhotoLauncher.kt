/*
 * Registers Android photo-picker launchers for a widget and hands the picked image URIs to this
 * app's own service. createPhotoLauncher sizes the picker from an explicit limit or the data
 * source's free count, and chooses single or multiple selection from that limit.
 * registerPhotoPicker always picks one image. Both paths take persistable read permission on each
 * URI, start the service with the URIs and widget id, and then call onCompletion, which runs even
 * when nothing was picked.
 */
package app.photo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

abstract class WidgetPhotoLauncher {


    companion object {
        /**
         * 广播通知：持久化 URI 读权限后，把选中的 URI 交给本应用的服务处理
         */
        private fun broadcastPhotoChange(context: Context, widgetId: Int, uris: List<Uri>) {

            // The intent goes to startService, limited to this app's package by setPackage.
            val intent = Intent("com.taltato.action.photoDataChange")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            for (uri in uris) {
                // Persisting the read grant keeps access to each URI beyond the grant that came
                // with the picker result.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )

            }

            // URIs travel as strings under the "uris" extra, alongside the "widgetId" extra.
            val uriStrings = ArrayList<String>(uris.size)
            for (uri in uris) {
                uriStrings.add(uri.toString())
            }
            intent.putStringArrayListExtra("uris", uriStrings)

            intent.putExtra("widgetId", widgetId)
            // 强制指定包名
            intent.setPackage(context.packageName)

            // 启动服务
            context.startService(intent)
        }

        fun launchPicker(launcher: ActivityResultLauncher<PickVisualMediaRequest>) {
            val request = PickVisualMediaRequest(PickVisualMedia.ImageOnly)
            launcher.launch(request)
        }

        fun createPhotoLauncher(
            context: Context,
            activityResult: ActivityResultCaller,
            photoManager: PhotoDataSource,
            maxSelectCount: Int? = null,
            onCompletion: (() -> Unit)? = null
        ): ActivityResultLauncher<PickVisualMediaRequest> {
            // runBlocking holds the caller until loadFreeCount returns, because the launcher has to be
            // registered before this call returns.
            return runBlocking {
                var selectLimit: Int = 0
                withContext(Dispatchers.IO) {
                    selectLimit = if (maxSelectCount != null) {
                        maxSelectCount
                    } else {
                        photoManager.loadFreeCount()
                    }
                }
                // The widget id is read once here and captured by the result callbacks, so picks
                // go to this id even if the source's id later changes.
                val widgetId = photoManager.obtainWidgetId()
                // Caps the selection limit at 100, so a loadFreeCount of 200 becomes 100.
                if (selectLimit > 100) {
                    selectLimit = 100
                }
                // The multi-pick contract needs a limit above 1, so one free place uses the
                // single-pick contract.
                if (selectLimit < 2) {
                    // Limits of 0 or 1 land here. A cancelled pick yields null, which
                    // listOfNotNull turns into an empty list.
                    return@runBlocking activityResult.registerForActivityResult(PickVisualMedia()) { uri: Uri? ->
                        dispatchPicked(context, widgetId, onCompletion, listOfNotNull(uri))
                    }
                }
                // For example, a free count of 5 registers a picker allowing up to 5 images.
                activityResult.registerForActivityResult(PickMultipleVisualMedia(selectLimit)) { uris: List<Uri> ->
                    dispatchPicked(context, widgetId, onCompletion, uris)
                }
            }
        }

        /**
         * Unlike createPhotoLauncher, this reads the widget id from photoManager when the result
         * arrives, not at registration.
         */
        fun registerPhotoPicker(
            context: Context,
            activityResult: ActivityResultCaller,
            photoManager: PhotoDataSource,
            onCompletion: (() -> Unit)?
        ): ActivityResultLauncher<PickVisualMediaRequest> {
            return activityResult.registerForActivityResult(PickVisualMedia()) { uri ->
                onPhotoPicked(onCompletion, photoManager, context, uri)
            }
        }

        private fun onPhotoPicked(
            onCompletion: (() -> Unit)?,
            photoManager: PhotoDataSource,
            context: Context,
            uri: Uri?
        ) {
            // A null uri from a cancelled pick skips the service, but onCompletion is still
            // called.
            if (uri != null) {
                val widgetId = photoManager.obtainWidgetId()
                broadcastPhotoChange(context.applicationContext, widgetId, listOf(uri))
            }
            onCompletion?.invoke()
        }

        private fun dispatchPicked(
            context: Context,
            widgetId: Int,
            onCompletion: (() -> Unit)?,
            uris: List<Uri>
        ) {
            // An empty list starts no service, but onCompletion still runs.
            if (uris.isNotEmpty()) {
                broadcastPhotoChange(context.applicationContext, widgetId, uris)
            }
            onCompletion?.invoke()
        }


    }
}
