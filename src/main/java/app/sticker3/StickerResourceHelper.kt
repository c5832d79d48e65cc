/*
 * Asks a separate content provider, through a provider call, to grant read access to a sticker
 * URI, and logs any failure instead of throwing.
 */
package app.sticker3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

object StickerResourceHelper {

    /**
     * Asks the sticker permission provider to check and grant access to [uri];
     * failures are only logged.
     */
    fun grantStickerUriPermission(context: Context, uri: String) {
        runCatching {
            val extras = Bundle().apply {
                putString("check_uri", uri)
                putInt("mode_flags", Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The unstable client is closed by use; if the provider is absent the client is null,
            // so result stays null and nothing is logged.
            val client = context.applicationContext.contentResolver
                .acquireUnstableContentProviderClient(STICKER_PERMISSION_AUTHORITY)
            val result = client?.use {
                it.call("check_grant_permission", null, extras)
            }
            // A reply without grant_result reads as false and is logged as a refusal.
            if (result != null && !result.getBoolean("grant_result")) {
                Log.w(TAG, "grantStickerUriPermission result: $result, uri: $uri")
            }
        }.onFailure {
            Log.e(TAG, "grantStickerUriPermission error: ${it.message}")
        }
    }

    private const val TAG = "StickerResourceHelper"
    private const val STICKER_PERMISSION_AUTHORITY =
        "com.taltato.cardservice.brarefen.stickerPermissionProvider"
}
