package com.taltato.hearthstone.photo.ui

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.fragment.app.Fragment
import app.photo.PhotoManagerImpl
import app.photo.WidgetPhotoLauncher

/**
 * A fragment without a view that opens the system photo picker for the widget in its arguments
 * ("widget_id"). The picked photos go to PhotosAddService through WidgetPhotoLauncher; the
 * listener hears when the picker has closed.
 */
class PhotoPickerTransparentFragment : Fragment() {

    interface PickerCallback {
        fun onComplete()
    }

    private var listener: PickerCallback? = null
    private var pendingStart = false
    private var launcher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    fun setListener(listener: PickerCallback) {
        this.listener = listener
    }

    /** Opens the picker as soon as the fragment has started. */
    fun setPendingStart() {
        pendingStart = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widgetId = arguments?.getInt("widget_id", -1) ?: -1
        val photoManager = PhotoManagerImpl.getInstance(requireContext(), widgetId)
        // Registered here, before the fragment starts, as the result API requires.
        launcher = WidgetPhotoLauncher.createPhotoLauncher(requireContext(), this, photoManager) {
            listener?.onComplete()
        }
    }

    override fun onStart() {
        super.onStart()
        if (pendingStart) {
            pendingStart = false
            launcher?.let { WidgetPhotoLauncher.launchPicker(it) }
        }
    }
}
