/*
 * Hosts a screen that adds photos to one widget, either by launching the camera when started with
 * the camera shortcut action or by attaching a picker fragment that reports back through
 * PickerCallback. The widget id read from the intent drives every step: it is tracked, passed to
 * the fragment, used to name the camera file and to fetch the per-widget photo manager. As a
 * PhotoStateListener the activity shows a toast before an operation when some chosen photos
 * already exist. Listener registration in onCreate is paired with removal in onDestroy, and both
 * paths end in onComplete.
 */
package com.taltato.hearthstone.photo.ui

import app.photo.OperationParams
import app.photo.PhotoDataSource
import app.photo.PhotoManagerImpl
import app.photo.PhotoStateListener

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.provider.CameraPictureFileProvider
import com.taltato.hearthstone.photo.utils.PhotoEventTracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SharePhotoPickerActivity : AppCompatActivity(), PhotoPickerTransparentFragment.PickerCallback, PhotoStateListener {

    /**
     * -1 means the intent carried no widget id; readIntentExtras finishes in that case and
     * openCamera then does nothing.
     */
    private var widgetId: Int = -1
    private lateinit var photoOperationManager: PhotoDataSource
    /**
     * Kept across recreation through onSaveInstanceState, so the result callback still knows which
     * file the camera wrote to.
     */
    private var cameraUri: Uri? = null

    // SHORTCUT_CAMERA: the shot is written into a CameraPictureFileProvider file and added like a picked photo.
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = cameraUri
        if (taken && uri != null) {
            // Sends the single URI as a one-element string list under "uris" with the widget id;
            // setPackage keeps the intent inside this app.
            startService(Intent("com.taltato.action.photoDataChange").setPackage(packageName)
                .putStringArrayListExtra("uris", arrayListOf(uri.toString())).putExtra("widgetId", widgetId))
        }
        // Runs whether the shot was taken or cancelled, so the activity always closes after the
        // camera returns.
        onComplete()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_picker)
        readIntentExtras()
        // Restored before the path is chosen so a recreated camera flow still holds the pending
        // file URI.
        cameraUri = savedInstanceState?.getString(KEY_CAMERA_URI)?.let { Uri.parse(it) }
        if (intent.action == ACTION_CAMERA) {
            // Launches only on first creation; after recreation the request is still pending and
            // its result arrives through cameraLauncher, so launching again would open a second
            // camera.
            if (savedInstanceState == null) openCamera()
        } else openPickerFragment()
        initOperationManager()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cameraUri?.let { outState.putString(KEY_CAMERA_URI, it.toString()) }
    }

    override fun onDestroy() {
        super.onDestroy()
        photoOperationManager.removeListener(this)
    }

    private fun readIntentExtras() {
        widgetId = intent.getIntExtra("widgetId", -1)
        val from = intent.getIntExtra("from", 0)
        if (widgetId == -1) {
            CardLabLogger.logErrorTagged(RUNNER_TAG, "widgetId is invalid -1, finish activity.")
            finish()
            return
        }
        // Records the entry way, camera or photo, then the source from the "from" extra, which is
        // 0 when absent.
        PhotoEventTracker.trackAddPhotoButtonClick(
            widgetId,
            if (intent.action == ACTION_CAMERA) PhotoEventTracker.LabelValue.WAY_CAMERA else PhotoEventTracker.LabelValue.WAY_PHOTO
        )
        PhotoEventTracker.trackAddPhotoEnterClick(widgetId, from)
    }

    private fun initOperationManager() {
        photoOperationManager = PhotoManagerImpl.getInstance(applicationContext, widgetId)
        photoOperationManager.addListener(this)
    }

    private fun openCamera() {
        if (widgetId == -1) return
        // Creates a fresh image file for this widget and turns it into a content URI that the
        // camera app writes into.
        cameraUri = CameraPictureFileProvider.getFileUri(this, CameraPictureFileProvider.createImageFile(widgetId))
        cameraLauncher.launch(cameraUri!!)
    }

    private fun openPickerFragment() {
        // The block switches straight back to Main because fragment transactions must run on the
        // main thread.
        lifecycleScope.launch(Dispatchers.Default) {
            withContext(Dispatchers.Main) {
                // The tag lookup stops a second picker from being added when the fragment manager
                // has already restored one after recreation.
                val existFragment = supportFragmentManager.findFragmentByTag("share_picker_fragment")
                if (existFragment == null) {
                    val pickerFragment = PhotoPickerTransparentFragment().apply {
                        arguments = Bundle().apply {
                            putInt("widget_id", widgetId)
                        }
                        setPendingStart()
                        setListener(this@SharePhotoPickerActivity)
                    }

                    supportFragmentManager.beginTransaction()
                        .add(R.id.photos_picker_fragment, pickerFragment, "share_picker_fragment")
                        .commit()
                }
            }
        }
    }

    override fun onPhotosOperationPre(operationAction: Int, params: OperationParams?) {
        CardLabLogger.logDebugTagged(RUNNER_TAG, "onPhotosOperationPre.")
        // Without params there are no counts, so no toast is shown.
        params ?: return
        val alreadyExistsCount = params.alreadyExistsCount
        val count = params.count
        if (alreadyExistsCount > 0) {
            // Picking one photo that already exists gives the single message; picking 5 with 2
            // already present gives the plural text for 2.
            val toast = if (alreadyExistsCount == 1 && count == 1) {
                resources.getString(R.string.photo_select_one_has_exist)
            } else {
                resources.getQuantityString(
                    R.plurals.photo_select_has_repeat_add, alreadyExistsCount, alreadyExistsCount)
            }
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPhotosOperationPost(operationAction: Int, params: OperationParams?) {
    }

    override fun onComplete() {
        CardLabLogger.logDebugTagged(RUNNER_TAG, "onPickerComplete.")
        // Waits 300 ms before finishing; the camera callback and the picker fragment both end up
        // here.
        lifecycleScope.launch(Dispatchers.Default) {
            val animationTaskDuration: Long = 300
            delay(animationTaskDuration)
            finish()
        }
    }

    companion object {
        private const val RUNNER_TAG = "SharePhotoPickerActivity"
        private const val ACTION_CAMERA = "com.taltato.action.SHORTCUT_CAMERA"
        private const val KEY_CAMERA_URI = "camera_uri"
    }
}
