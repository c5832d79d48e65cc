/*
 * Builds the settings screen from preferences_photo_setting and binds every preference to the
 * widget id from the arguments. When the screen opens, one coroutine reads the first stored value
 * of the frame, grayscale and desktop-style flows and sets the controls from them. Each later
 * change goes through save, which writes the value on the IO dispatcher and then calls the card's
 * provider through its content authority.
 */
package com.taltato.hearthstone.photo.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.cardbind.CardWidgetManager
import app.photosettings.PhotosSettingRepo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.utils.PhotoEventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings of one photo card (argument "widget_id"): its photos (opens PhotosSelectActivity),
 * the frame, the grayscale lock-screen preview and how the card moves on by itself. Each change is
 * stored in PhotosSettingRepo and the card's provider is asked to rebuild the card.
 */
class PhotoSettingFragment : PreferenceFragmentCompat() {
    /**
     * Stays -1 when the arguments carry no widget_id, and every read, write and activity extra
     * then uses -1.
     */
    private var widgetId = -1

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_photo_setting, rootKey)
        widgetId = arguments?.getInt("widget_id", -1) ?: -1
        val ctx = requireContext()

        findPreference<PhotosPreference>("photos")?.apply {
            setWidgetId(widgetId)
            setListener(object : PhotosPreference.ClickListener {
                override fun onClick() = openPhotosSelect()
            })
        }
        findPreference<Preference>("add_photos")?.setOnPreferenceClickListener {
            openPhotosSelect()
            true
        }
        val frame = findPreference<SwitchPaddingPreference>("frame")
        val grayscale = findPreference<SwitchPaddingPreference>("grayscale_preview")
        val desktopAs = findPreference<ListPaddingPreference>("desktop_as")
        // Only the first value of each flow is taken, so the controls show the stored values at
        // opening and do not follow later changes to the store. For example, a stored style 2
        // becomes the list value "2".
        lifecycleScope.launch {
            frame?.isChecked = PhotosSettingRepo.observeFrameOpen(ctx, widgetId).first() == 1
            grayscale?.isChecked = PhotosSettingRepo.observeGrayscalePreview(ctx, widgetId).first() == 1
            desktopAs?.value = PhotosSettingRepo.observeDesktopAsStyle(ctx, widgetId).first().toString()
        }
        // The switch passes a Boolean, and true is stored as 1 while false is stored as 0.
        // Returning true lets the preference keep its new state.
        frame?.setOnPreferenceChangeListener { _, value ->
            save { PhotosSettingRepo.saveFrameOpenSwitch(ctx, widgetId, if (value == true) 1 else 0) }
            true
        }
        grayscale?.setOnPreferenceChangeListener { _, value ->
            save { PhotosSettingRepo.saveGrayscalePreviewOpenSwitch(ctx, widgetId, if (value == true) 1 else 0) }
            true
        }
        // List entry values must be whole numbers written as text. For example, "3" becomes style
        // 3, which is both logged and stored.
        desktopAs?.setOnPreferenceChangeListener { _, value ->
            val style = value.toString().toInt()
            PhotoEventTracker.trackPhotoShuffleSetting(widgetId, style)
            save { PhotosSettingRepo.saveDesktopShuffleStyle(ctx, widgetId, style) }
            true
        }
    }

    private fun openPhotosSelect() {
        startActivity(Intent(requireContext(), PhotosSelectActivity::class.java).putExtra("widget_id", widgetId))
    }

    /** Stores a setting, then has the card's provider rebuild the card from the stored settings. */
    private fun save(write: suspend () -> Unit) {
        val ctx = requireContext().applicationContext
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                write()
                // When the widget has no card meta info, the value is still saved but no rebuild
                // is requested.
                val authority = CardWidgetManager.obtain(ctx).getCardMetaInfo(widgetId)?.authority ?: return@withContext
                val bundle = Bundle()
                bundle.putInt("extra_widget_id", widgetId)
                // The method name and the extra_widget_id key match what
                // BaseScreenTimeProvider.call reads. There, a named id refreshes only that one
                // widget.
                bundle.putBoolean("extra_refresh_data", false)
                ctx.contentResolver.call(authority, "date_provider_update_method", null, bundle)
            }
        }
    }
}
