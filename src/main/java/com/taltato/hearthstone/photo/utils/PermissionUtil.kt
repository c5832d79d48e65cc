package com.taltato.hearthstone.photo.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Checks whether the permission to read media images is granted.
 * @return true if it has been granted, otherwise false.
 */
fun Context.hasImageReadPermission(): Boolean {
    return ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") ==
        PackageManager.PERMISSION_GRANTED
}

/**
 * @see android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
 */
fun Context.hasMVUSelectedPermission(): Boolean {
    // When the user grants access only to selected media, this permission is granted rather than
    // READ_MEDIA_IMAGES.
    return ContextCompat.checkSelfPermission(
        this, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
    ) == PackageManager.PERMISSION_GRANTED
}
