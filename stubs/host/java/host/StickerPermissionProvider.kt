/*
 * Stand-in for the card host's sticker permission provider
 * (com.taltato.cardservice.brarefen.stickerPermissionProvider): grants the app a sticker URI when the
 * host handed that URI out.
 */
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

class StickerPermissionProvider : ContentProvider() {
    lateinit var service: HostService

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "check_grant_permission") return null
        val uri = extras?.getString("check_uri") ?: return Bundle().apply { putBoolean("grant_result", false) }
        return Bundle().apply { putBoolean("grant_result", service.isStickerUri(uri)) }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
