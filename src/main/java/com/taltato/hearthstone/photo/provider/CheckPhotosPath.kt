package com.taltato.hearthstone.photo.provider

import android.content.Context
import app.photo.PhotoPathDataManager

/**
 * Suspends until the check finishes, so call it from a coroutine.
 */
suspend fun checkPhotosPath(context: Context) {
    PhotoPathDataManager.checkPhotosPathIfNeeded(context)
}
