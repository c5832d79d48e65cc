package com.taltato.hearthstone.photo.utils

import android.content.Context
import android.net.Uri
import com.taltato.cardclient.WidgetFileProvider
import java.io.File

object PhotoUriHelper {
    /**
     * Content uri of a saved picture file, served by the widget file provider. Null when the file
     * lies outside the provider's paths.
     */
    fun getPhotoUri(context: Context, path: String): Uri? {
        return try {
            WidgetFileProvider.getUriForFile(context, "${context.packageName}.ntwidget.fileprovider", File(path))
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
