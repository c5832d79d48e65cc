/*
 * Context helpers: a permission check, and a lookup of the API level a card host declares as a
 * manifest application property.
 */
package com.taltato.hearthstone.common

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import widget.settings.NtWidgetLog

fun Context.hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(
        this,
        permission
    ) == PackageManager.PERMISSION_GRANTED
}

fun Context.getHostApiLevel(hostPkg: String): Int {
    // Yields 0 when no app declares the property, when hostPkg is not among the declaring apps, or
    // when the query throws.
    val intValue = runCatching {
        val properties = packageManager
            .queryApplicationProperty("com.taltato.cardservice.host.api_level")
        if (properties.isNotEmpty()) {
            properties.find { it.packageName == hostPkg }?.integer ?: 0
        } else 0
    }.getOrElse {
        0
    }
    NtWidgetLog.instance.info("Service queried host: $hostPkg, apiLevel = $intValue")
    return intValue
}
