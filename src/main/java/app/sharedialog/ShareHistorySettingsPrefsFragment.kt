/*
 * Settings screen for one shared widget, with a switch for the sticker entry and a button to stop
 * sharing, both driven by fragment arguments. Switch clicks go into a shared flow that is
 * debounced, deduplicated and then saved and broadcast through QuareVanRepo. Pressing stop opens a
 * confirmation dialog, and its confirm button calls the activity-scoped view model. The view
 * model's event flow then drives the progress dialog, error toasts, page-info cleanup and
 * finishing the activity.
 */
package app.sharedialog

import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.interaction.SettingViewModel
import app.quarevan.InteractionRepo
import app.quarevan.QuareVanRepo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.view.ButtonPreference
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.BoolToInt
import com.taltato.hearthstone.common.ClickThrottle
import com.taltato.hearthstone.photo.brarefen.entity.LoadState
import com.taltato.ui.support.NtSwitchPreferenceCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import telveria.ShareAnalytics
import kotlin.math.ceil

class ShareHistorySettingsPrefsFragment : PreferenceFragmentCompat() {
    private val viewModel by activityViewModels<SettingViewModel>()

    private lateinit var reactPreference : NtSwitchPreferenceCompat
    private lateinit var stopSharePreference : ButtonPreference

    private var progressDialog: ShareLoadingDialog? = null

    /**
     * Null until the first stored value has been read, so the filter in setQuareVanFlow lets the
     * first toggle through whatever it is; after that it holds the last value that was saved.
     */
    private var stickerVisible: Boolean? = null

    private var widgetName = ""

    /**
     * One extra slot with DROP_OLDEST means tryEmit never suspends or fails, and if the collector
     * is busy only the newest switch state is kept.
     */
    private val _flows = MutableSharedFlow<Boolean>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private val throttle = ClickThrottle()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.history_settings_preference, rootKey)
        bindPreferences()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to "unknown" both when the key is missing and when there are no arguments, so
        // analytics calls always get a non-null name.
        widgetName = arguments?.getString(KEY_WIDGET_NAME, "unknown") ?: "unknown"
        setQuareVanFlow()
        setStopShareFlow()
        observeShareState()
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            REACT_PREF_KEY -> {
                // Only the switch's checked state is queued here; saving happens later in the
                // debounced collector in setQuareVanFlow.
                _flows.tryEmit(reactPreference.isChecked)
                //设置贴纸入口权限上报
                arguments?.getString(KEY_SHARE_ID)?.let { ShareAnalytics.hideReactionOption(it, BoolToInt.INSTANCE.toInt(reactPreference.isChecked), widgetName) }
            }
            STOP_SHARE_PREF_KEY -> {
                // Clicks that ClickThrottle reports as a double click are ignored, so one
                // confirmation dialog opens instead of two stacked ones.
                if (!throttle.isDoubleClick()) {
                    showStopShareTips()
                }
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    //设置贴纸入口开关
    @OptIn(FlowPreview::class)
    private fun setQuareVanFlow() {
        // Bundle.getInt returns 0 for a missing key, so this is null only when the fragment has no
        // arguments at all.
        val widgetId = arguments?.getInt(KEY_WIDGET_ID)
        if (widgetId == null) {
            AppLogger.debug("setQuareVanFlow break, widgetId $widgetId is wrong!")
            return
        }
        //初始化switch状态
        lifecycleScope.launch {
            // Only the first stored value is read, on the IO dispatcher, to set the switch's
            // starting position; a null value unchecks the switch but leaves stickerVisible null.
            val isSwitchOn = withContext(Dispatchers.IO) {
                QuareVanRepo.observeSetting(requireContext(), widgetId).first()
            }
            AppLogger.debugTagged(TAG, "setQuareVanFlow isStickerVisibleSwitchOn $isSwitchOn")
            stickerVisible = isSwitchOn
            reactPreference.isChecked = isSwitchOn ?: false
        }
        //switch改变状态
        lifecycleScope.launch {
            // Taps within 300 ms collapse to the last one. For example, on, off, on quickly yields
            // just "on", which the filter then drops if stickerVisible is already true, so nothing
            // is written.
            _flows.debounce(300)
                .distinctUntilChanged()
                .filter { stickerVisible != it }
                .collect {
                    AppLogger.debugTagged(TAG, "setQuareVanFlow _flows $it")
                    stickerVisible = it
                    // The value is saved first and then emitted by emitChange for the widget.
                    QuareVanRepo.setSetting(requireContext(), widgetId, it)
                    QuareVanRepo.emitChange(widgetId, it)
                }
        }
    }

    //设置停止共享item描述
    private fun setStopShareFlow() {
        val widgetId = arguments?.getInt(KEY_WIDGET_ID)
        val shareName = arguments?.getString(KEY_SHARE_NAME)
        // A missing key gives 0 from getLong; -1, which fails the check below, appears only when
        // there are no arguments.
        val timeStamp = arguments?.getLong(KEY_SHARE_START_TIME_STAMP) ?: -1

        if (widgetId == null || shareName.isNullOrBlank() || timeStamp < 0) {
            AppLogger.debugTagged(TAG, "setStopShareFlow break, widgetId $widgetId shareName $shareName is wrong!")
            return
        }

        // Elapsed days round up. A share started 25 hours ago gives 90,000,000 / 86,400,000 ≈
        // 1.04, which becomes 2, and a share started just now gives 0.
        val diffInDays = ceil((System.currentTimeMillis() - timeStamp).toDouble() / DateUtils.DAY_IN_MILLIS).toInt()
        // The string resource takes the share name first and the day count second.
        val summary = resources.getString(R.string.share_interaction_setting_stop_sharing_desc).format(
            shareName,
            diffInDays
        )
        stopSharePreference.summary = summary
    }

    private fun observeShareState() {
        val widgetId = arguments?.getInt(KEY_WIDGET_ID)
        lifecycleScope.launch {
            // collectLatest drops handling of an older event when a newer one arrives.
            viewModel.eventFlow
                .collectLatest {
                    // 处理事件
                    if (widgetId == null) return@collectLatest
                    when (it) {
                        is LoadState.Loading -> {
                            showProgressDialog()
                        }
                        is LoadState.Error -> {
                            // The progress dialog is dismissed with state loss allowed, so this
                            // still works if the event arrives after the instance state is saved.
                            progressDialog?.dismissAllowingStateLoss()
                            Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
                        }
                        is LoadState.Complete<*> -> {
                            //分享停止后清理themePageInfo
                            context?.let { InteractionRepo.clearPageInfo(it, widgetId) }
                            progressDialog?.dismissAllowingStateLoss()
                            Toast.makeText(context, R.string.share_widget_stop_sharing_success, Toast.LENGTH_SHORT).show()
                            activity?.finish()
                        }
                        is LoadState.Normal -> {}
                    }
                }
        }
    }

    private fun bindPreferences() {
        // Both keys must exist in history_settings_preference with these exact types, or the !! or
        // the cast throws during onCreatePreferences.
        reactPreference = findPreference<Preference>(REACT_PREF_KEY)!! as NtSwitchPreferenceCompat
        stopSharePreference = findPreference<Preference>(STOP_SHARE_PREF_KEY)!! as ButtonPreference
    }

    private fun showProgressDialog() {
        // One dialog instance is created lazily and reused for every Loading event.
        if (progressDialog == null) {
            progressDialog = ShareLoadingDialog()
        }
        progressDialog?.show(childFragmentManager, ShareLoadingDialog.getTag())
    }

    private fun showStopShareTips() {
        val widgetId = arguments?.getInt(KEY_WIDGET_ID)
        val shareName = arguments?.getString(KEY_SHARE_NAME)
        val avatarUri = arguments?.getParcelable(KEY_SHARE_AVATAR, Uri::class.java)
        val timeStamp = arguments?.getLong(KEY_SHARE_START_TIME_STAMP) ?: -1
        val shareId = arguments?.getString(KEY_SHARE_ID)
        // When true, the confirmation text uses the remove-widget wording in place of the plain
        // stop wording.
        val removeTip = arguments?.getBoolean("key_show_remove_widget_tip_when_stop_share", false) ?: false

        if (widgetId == null || shareName.isNullOrBlank() || avatarUri == null || timeStamp < 0) {
            AppLogger.debugTagged(TAG, "showStopShareTips break, widgetId $widgetId, shareName $shareName, shareAvatar $avatarUri is wrong!")
            return
        }

        val diffInDays = ceil((System.currentTimeMillis() - timeStamp).toDouble() / DateUtils.DAY_IN_MILLIS).toInt()
        // The count is negative only when the start time is at least one full day in the future,
        // for example ceil(-1.2) = -1; smaller future offsets round to 0 and still show the
        // dialog.
        if (diffInDays < 0) {
            AppLogger.debugTagged(TAG, "showStopShareTips break, widgetId $widgetId, diffInDays $diffInDays is wrong!")
            return
        }

        val descRes = if (removeTip) {
            R.string.share_interaction_setting_remove_dialog_content
        } else {
            R.string.share_interaction_setting_dialog_content
        }
        ShareConfirmDialog.create()
            .setTitle(shareName)
            .setImageUri(avatarUri)
            .setImageSize(80, 80)
            .setDescription(
                resources.getString(descRes).format(
                    shareName,
                    diffInDays
                )
            )
            .setPositiveTextRes(R.string.share_interaction_text_confirm)
            .setPositiveListener { dialog ->
                viewModel.stopShare(requireContext(), widgetId)
                dialog?.dismiss()
                if (shareId != null) {
                    // The share duration is reported in the same rounded-up day count shown in the
                    // dialog.
                    ShareAnalytics.trackSharingDuration(shareId, diffInDays, widgetName)
                }
            }
            .setNegativeTextRes(R.string.share_interaction_text_cancel)
            .setNegativeListener { dialog ->
                dialog?.dismiss()
            }
            .show(childFragmentManager, FRAGMENT_TAG_SHARE_CONFIRM)
    }

    /**
     * These argument keys must match the ones used by whatever builds this fragment's Bundle; the
     * remove-tip key is read as a literal in showStopShareTips.
     */
    companion object {
        private const val TAG = "ShareHistorySettingsPrefsFragment"
        private const val KEY_WIDGET_ID = "key_widget_Id"
        private const val KEY_WIDGET_NAME = "key_widget_name"
        private const val KEY_SHARE_NAME = "key_share_name"
        private const val KEY_SHARE_ID = "key_share_id"
        private const val KEY_SHARE_AVATAR = "share_avatar"
        private const val KEY_SHARE_START_TIME_STAMP = "time_stamp"
        private const val REACT_PREF_KEY = "react_prefs"
        private const val STOP_SHARE_PREF_KEY = "stop_share_prefs"
        private const val FRAGMENT_TAG_SHARE_CONFIRM = "fragment_tag_share_confirm"
    }
}
