/*
 * A FileProvider subclass whose companion holds a fixed package allowlist and thin wrappers for
 * building content URIs and granting access to them. FilePermissionProvider reads the same list to
 * decide which callers may be granted.
 */
package com.taltato.cardclient

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

open class WidgetFileProvider : FileProvider() {

    companion object {

        /**
         * Five package names. grantUriPermissionToAll loops over them in this order.
         */
        private var allowedPackages = arrayListOf<String>(
            "com.taltato.launcher",
            "com.android.systemui",
            "com.taltato.systemuitool",
            "com.taltato.hearthstone",
            "com.taltato.wallpaper")

        fun getAllowedPackages(): List<String> {
            return allowedPackages
        }

        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            return FileProvider.getUriForFile(context, authority, file)
        }

        /**
         * Calls Context.grantUriPermission once for each allowlisted package, with the same uri
         * and mode flags.
         */
        fun grantUriPermissionToAll(context: Context, uri: Uri, mode: Int) {
            getAllowedPackages().forEach { packageName ->
                grantUriPermission(context, packageName, uri, mode)
            }
        }

        fun grantUriPermission(context: Context, packageName: String, uri: Uri, mode: Int) {
            context.grantUriPermission(packageName, uri, mode)
        }

    }

}
