/*
 * A content provider that does its work only through call(), where other apps ask whether they
 * hold a URI permission or ask to be granted one. query, getType and insert return null, and
 * delete and update return -1, so the row interface does nothing. check_grant_permission grants
 * through WidgetFileProvider and only for callers on its package allowlist. Every answer is a
 * Bundle with a single boolean under grant_result.
 */
package com.taltato.cardclient

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import widget.settings.NtWidgetLog

class FilePermissionProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return -1
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return -1
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        NtWidgetLog.info("Client", "FilePermissionProvider call method: $method, extras = $extras")
        // Fallback answer with grant_result false. It is returned for an unknown method, for
        // missing extras or check_uri, and for a caller outside the allowlist.
        val defaultBundle = Bundle().apply {
            putBoolean("grant_result", false)
        }
        val uri = extras?.getString("check_uri")?.let { Uri.parse(it) } ?: return defaultBundle
        // extras is known to be non-null here, so this elvis never returns; a missing mode_flags
        // reads as 0 from Bundle.getInt.
        val mode = extras?.getInt("mode_flags")?: return defaultBundle
        return when (method) {
            "check_permission" -> {
                Bundle().apply {
                    // True only when the provider's context exists and the calling process already
                    // holds the URI in the requested mode. A null context compares as false.
                    putBoolean("grant_result", context?.checkCallingUriPermission(uri, mode) == PackageManager.PERMISSION_GRANTED)
                }
            }

            "check_grant_permission" -> {
                val callingPkg = callingPackage
                // Nothing is granted unless the caller has a known package, that package is on the
                // allowlist and the context is present.
                if (callingPkg != null && WidgetFileProvider.getAllowedPackages().contains(callingPkg) && context != null) {
                    // The grant is made only when the caller lacks the permission. The reply is
                    // true in both branches, without checking again after granting.
                    if (context?.checkCallingUriPermission(uri, mode) != PackageManager.PERMISSION_GRANTED) {
                        WidgetFileProvider.grantUriPermission(context!!, callingPkg, uri, mode)
                    }
                    Bundle().apply {
                        putBoolean("grant_result", true)
                    }
                }else {
                    defaultBundle
                }
            }
            else -> defaultBundle
        }
    }
}
