/*
 * Hosts the photo selection screen for one widget id: it adds a list fragment, observes a shared
 * photo data source, and on each mode change swaps the add and delete icons and forwards the mode
 * to the fragment. The list fragment reports scrollability through onListScrollChanged, which sets
 * the collapsing toolbar's scroll flags and expansion. A check posted after layout disables
 * app-bar scrolling when the content frame already fits on screen. Adding a photo first reads
 * upload state off the main thread and may then mount a transparent picker fragment. The observer
 * registered in onCreate is removed in onDestroy, after the selection is cleared.
 */
package com.taltato.hearthstone.photo.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.ClickThrottle
import com.taltato.hearthstone.common.TitleTypefaceHelper
import com.taltato.hearthstone.photo.utils.DisplayUtils
import com.taltato.hearthstone.photo.utils.PhotoEventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.photo.PhotoChangeListener
import app.photo.PhotoDataSource
import app.photo.PhotoManagerImpl
import app.photo.ui.PhotosSelectFragment
import app.share.photo.SharePhotoRepository

/**
 * Photo selection screen activity.
 */
class PhotosSelectActivity : FragmentActivity(), PhotoChangeListener {

    companion object {
        private const val TAG = "PhotosSelectActivity"
    }

    /**
     * Assigned in onCreate before any listener can fire; the back callback and click handlers read
     * it, so using them earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var photoManager: PhotoDataSource
    private var selectFragment: PhotosSelectFragment? = null
    /**
     * Picker most recently added by replacePickerFragment; cleared and replaced on each call.
     */
    private var pickerFragment: PhotoPickerTransparentFragment? = null
    private var addPhotoView: ImageView? = null
    private var deleteView: ImageView? = null
    private var appBar: AppBarLayout? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var collapsingLayoutParams: AppBarLayout.LayoutParams? = null
    /**
     * Built on the first delete request and reused afterwards.
     */
    private var deleteDialog: AlertDialog? = null
    /**
     * Last expansion explicitly pushed to the app bar, or null if none has been pushed yet;
     * onListScrollChanged compares against it to detect a change to expanded.
     */
    private var lastExpanded: Boolean? = null
    /**
     * Stays -1 when the intent carries no widget id, and is passed on unchanged to the manager and
     * both fragments.
     */
    private var widgetId: Int = -1
    /**
     * Guards only the add-photo button.
     */
    private val clickGuard = ClickThrottle()
    /**
     * While photoManager is selecting, back is consumed and only calls setMode(1); the
     * screen finishes only otherwise.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (photoManager.isSelecting()) {
                photoManager.setMode(1)
                return
            }
            finish()
        }
    }

    /**
     * Replaces the picker fragment for the current widget session.
     */
    private fun replacePickerFragment() {
        // The cached picker is removed and the reference cleared when a fragment with the picker
        // tag exists, before the new instance is added.
        if (supportFragmentManager.findFragmentByTag("photo_picker_fragment") != null) {
            pickerFragment?.let { fragment ->
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
            pickerFragment = null
        }
        val fragment = PhotoPickerTransparentFragment().apply {
            arguments = Bundle().apply {
                putInt("widget_id", widgetId)
            }
            setPendingStart()
        }
        pickerFragment = fragment
        // commit is asynchronous, so the fragment attaches after the current main-thread work
        // finishes.
        supportFragmentManager.beginTransaction()
            .add(
                R.id.content_frame,
                fragment,
                "photo_picker_fragment"
            )
            .commit()
    }

    /**
     * Runs the fully-displayed check once the content frame has been laid out.
     */
    private fun postCheckFullyDisplayed() {
        val contentFrame = findViewById<FrameLayout>(R.id.content_frame)
        // Posting defers the check until the queued layout pass has run, so the frame's on-screen
        // bounds are measured, not zero.
        contentFrame.post {
            checkFullyDisplayed(contentFrame)
        }
    }

    /**
     * Lets the app bar scroll only while the content frame does not fit on screen.
     */
    private fun checkFullyDisplayed(contentFrame: FrameLayout) {
        val isFullyDisplayed = DisplayUtils.isViewFullyDisplayedOnScreen(this, contentFrame)
        // Fits on screen: scrolling off and the bar forced expanded (false, true). Does not fit:
        // scrolling on, expansion left as is (true, null).
        updateAppBarState(!isFullyDisplayed, if (isFullyDisplayed) true else null)
    }

    private fun registerPhotoManager() {
        photoManager.addObserver(this)
    }

    /**
     * Binds the toolbar and action buttons used by the selection activity.
     */
    private fun initViews() {
        setActionBar(findViewById(R.id.action_bar))
        actionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)?.let { toolbarLayout ->
            TitleTypefaceHelper.applyCollapsingTitleStyle(toolbarLayout)
        }
        addPhotoView = findViewById(R.id.iv_add_photo)
        addPhotoView?.setOnClickListener {
            // Taps inside the throttle window are dropped, so the check coroutine is not launched
            // twice.
            if (clickGuard.isDoubleClick()) return@setOnClickListener
            launchAddPhotoCheck()
        }
        deleteView = findViewById(R.id.iv_delete)
        // Taps with zero selected photos do nothing.
        deleteView?.setOnClickListener { if (photoManager.getSelectedCount() != 0) showDeleteConfirm() }
    }

    /**
     * Caches app-bar state holders used by the scroll coordination logic.
     */
    private fun initAppBar() {
        appBar = findViewById(R.id.app_bar)
        collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // Stays null when no collapsing toolbar is found, which makes updateAppBarState a no-op;
        // params of another type would throw ClassCastException.
        collapsingLayoutParams = collapsingToolbar?.layoutParams as AppBarLayout.LayoutParams?
    }

    /**
     * Returns true when adding must be blocked, after showing a toast; a pending upload wins over
     * a failed one, so with both set only the pending message appears.
     */
    private suspend fun checkAddPhotoAvailable(): Boolean {
        var pendingUpload: Boolean = false
        var uploadFailed: Boolean = false
        // Both flags are read inside withContext(Dispatchers.Default); the toasts below run back on
        // the original context.
        withContext(Dispatchers.Default) {
            pendingUpload = SharePhotoRepository.isPendingUpload(this@PhotosSelectActivity, widgetId)
            uploadFailed = SharePhotoRepository.isFailed(this@PhotosSelectActivity, widgetId)
        }

        when {
            pendingUpload -> {
                Toast.makeText(
                    this,
                    R.string.photo_setting_pending_unavailable_add,
                    Toast.LENGTH_SHORT
                ).show()
                return true
            }

            uploadFailed -> {
                Toast.makeText(
                    this,
                    R.string.photo_setting_lost_unavailable_add,
                    Toast.LENGTH_SHORT
                ).show()
                return true
            }

            else -> return false
        }
    }

    /**
     * Adds the selection list fragment when the activity is first created.
     */
    private fun initSelectFragment(savedInstanceState: Bundle?) {
        // After recreation the fragment manager restores the fragment under this tag, so it is
        // reused instead of added twice; savedInstanceState itself is not read.
        selectFragment = supportFragmentManager.findFragmentByTag("photo_select_fragment") as? PhotosSelectFragment
        if (selectFragment == null) {
            selectFragment = PhotosSelectFragment().apply {
                arguments = Bundle().apply {
                    putInt("widget_id", widgetId)
                }
            }
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.content_frame,
                    selectFragment!!,
                    "photo_select_fragment"
                )
                .commit()
        }
    }

    /**
     * SCROLL lets the bar scroll off, EXIT_UNTIL_COLLAPSED stops it at collapsed height, SNAP
     * settles it fully open or closed; 0 pins it.
     */
    private fun scrollFlagsFor(isCanScroll: Boolean): Int {
        return if (isCanScroll) {
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        } else {
            0
        }
    }

    private fun launchAddPhotoCheck() {
        lifecycleScope.launch {
            // A blocked add ends the coroutine; the toast was already shown.
            if (checkAddPhotoAvailable()) return@launch

            var hasSelectedPhotos = false
            withContext(Dispatchers.Default) {
                hasSelectedPhotos = selectFragment?.hasSelectedPhotos() == true
            }

            // The picker is added only when the list fragment reports selected photos; otherwise
            // the tap has no further effect.
            if (hasSelectedPhotos) {
                replacePickerFragment()
            }
        }
    }

    private fun updateAppBarState(isCanScroll: Boolean, expanded: Boolean?) {
        val targetScrollFlags = scrollFlagsFor(isCanScroll)
        // Without cached params the whole update, including expansion, is skipped.
        val params = collapsingLayoutParams ?: return
        expanded?.let {
            appBar?.setExpanded(it)
            // Only an explicit value updates lastExpanded; null keeps the previous one.
            lastExpanded = it
        }
        params.scrollFlags = targetScrollFlags
        // Reassigning the params makes the toolbar re-layout so the new flags take effect.
        collapsingToolbar?.layoutParams = params
    }

    private fun updateIconVisibility(isShowAddPhotoIcon: Boolean, isShowDeleteIcon: Boolean) {
        addPhotoView?.visibility = if (isShowAddPhotoIcon) View.VISIBLE else View.GONE
        deleteView?.visibility = if (isShowDeleteIcon) View.VISIBLE else View.GONE
    }

    private fun showDeleteConfirm() {
        val dialog = deleteDialog
        // The first request builds and shows the dialog, whose positive button logs the click and
        // deletes the selected photos; later requests reshow it unless it is already visible, so
        // dialogs never stack.
        if (dialog == null) {
            deleteDialog = AlertDialog.Builder(this)
                .setMessage(getString(R.string.photo_text_are_you_sure_to_delete))
                .setPositiveButton(getString(R.string.photo_text_delete)) { _, _ ->
                    PhotoEventTracker.trackDeletePhotoClick(widgetId)
                    photoManager.deleteSelected()
                }
                .setNegativeButton(getString(R.string.photo_text_cancel), null)
                .setCancelable(true)
                .create()
                .also { it.show() }
        } else if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Mode 1 shows only the add icon and mode 2 only the delete icon; other modes leave icons
     * untouched but are still forwarded. Back and menu leave selection by setting mode 1.
     */
    override fun onPhotoModeChanged(mode: Int) {
        AppLogger.debugTagged(TAG, "onPhotoModeChange, mode:$$mode")
        when (mode) {
            1 -> updateIconVisibility(isShowAddPhotoIcon = true, isShowDeleteIcon = false)

            2 -> updateIconVisibility(isShowAddPhotoIcon = false, isShowDeleteIcon = true)
            else -> { }
        }
        selectFragment?.setSelectionMode(mode)
    }

    fun onListScrollChanged(rvCanScroll: Boolean, expanded: Boolean?) {
        AppLogger.debugTagged(TAG, "checkScrollFlagAndExpanded, rvCanScroll:$rvCanScroll, expanded:$expanded")
        // Computed before updateAppBarState, which overwrites lastExpanded. Example:
        // rvCanScroll=false, expanded=true, lastExpanded=false schedules the check; a second
        // identical call does not.
        val shouldCheckFullyDisplayed = !rvCanScroll && expanded == true && expanded != lastExpanded
        updateAppBarState(rvCanScroll, expanded)
        if (shouldCheckFullyDisplayed) {
            postCheckFullyDisplayed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The status bar color is set before super.onCreate and the content view.
        window.statusBarColor = resources.getColor(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        AppLogger.debugTagged(TAG, "onCreate")
        // Set up front so any finish, back or home, returns RESULT_OK.
        setResult(Activity.RESULT_OK)
        setContentView(R.layout.activity_photo_select)
        onBackPressedDispatcher.addCallback(backCallback)

        // Read before the manager and fragments are created, since both are keyed by it.
        widgetId = intent.getIntExtra("widget_id", -1)
        photoManager = PhotoManagerImpl.getInstance(this, widgetId)

        // Views and app-bar params must exist before the posted check runs, because
        // updateAppBarState returns early without cached params.
        initViews()
        initAppBar()
        initSelectFragment(savedInstanceState)
        registerPhotoManager()
        // Adjust the app bar once the content frame has been laid out.
        postCheckFullyDisplayed()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.debugTagged(TAG, "onDestroy")
        // onDestroy also runs on configuration changes, so the selection is cleared then too,
        // before the observer is detached.
        photoManager.clearSelection()
        photoManager.removeObserver(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While selecting, every menu item, including home, only calls setMode(1).
        if (photoManager.isSelecting()) {
            photoManager.setMode(1)
            return true
        }
        // Home goes through the back dispatcher, so outside selection backCallback finishes the
        // screen.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
