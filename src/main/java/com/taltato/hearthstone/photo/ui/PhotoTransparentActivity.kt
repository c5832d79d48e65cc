/*
 * Decides what a widget tap should show and then closes. It reads the widget id and the optional
 * share ids from the launching intent, then asks PhotoShowUtils for a photo description inside a
 * lifecycle coroutine. With that description it either shows a centered toast explaining why
 * nothing can be shown or starts the photo viewer action with it. finish is reached on every path
 * once the coroutine ends, so the activity only ever acts as a short-lived dispatcher.
 */
package com.taltato.hearthstone.photo.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import com.taltato.hearthstone.photo.utils.PhotoShowUtils
import com.taltato.hearthstone.photo.utils.ToastUtils
import com.taltato.hearthstone.photo.utils.hasImageReadPermission
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.onlineconfig.api.MultiRecordStore

class PhotoTransparentActivity : AppCompatActivity() {
    private var widgetId = -1
    private var shareId: String? = null
    private var shareImageId: String? = null
    private var defaultDrawableId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        widgetId = intent.getIntExtra("widgetId", -1)
        shareId = intent.getStringExtra(KEY_SHARE_ID)
        shareImageId = intent.getStringExtra(KEY_SHARE_IMAGE_ID)
        // Status is read before the launch because it also picks the fallback drawable and is
        // passed on to the non-share lookup.
        val status = MultiRecordStore.obtain(this, widgetId).getStatus(widgetId)
        // 状态为 -1 时使用APP默认图片
        defaultDrawableId = if (status == -1) R.drawable.photo_default_image else -1
        lifecycleScope.launch {
            // The share lookup is used only when both share extras are present; if either is
            // missing, the widget's own record is used. The !! below rest on this check, since
            // these private fields are set only in onCreate.
            val photoShowBean = if (shareId == null || shareImageId == null) {
                PhotoShowUtils.obtainActionAndInfo(this@PhotoTransparentActivity, status, widgetId, defaultDrawableId)
            } else {
                PhotoShowUtils.obtainShareActionAndInfo(this@PhotoTransparentActivity, widgetId, shareId!!, shareImageId!!)
            }
            // A null result finishes the activity, and the safe call below then skips the run
            // block.
            if (photoShowBean == null) {
                finish()
            }
            photoShowBean?.run {
                val photoPath = path
                val appPhotoPath = appPhotoUriPath
                val photoState = photoState
                val mDrawableId = drawableId
                CardLabLogger.debugTagged(
                    TAG,
                    "path:$photoPath, drawableId：$mDrawableId, appPhotoPath:$appPhotoPath, " +
                            "photoState:$photoState, shareId:${shareId}, imageId:${shareImageId}"
                )
                // && binds tighter than ||, so the toast is shown when there is neither a path nor
                // a drawable, or when a path exists with photoState 0 or 1. For example, an empty
                // path with the default drawable (status -1) goes to the viewer instead.
                if(photoPath.isEmpty() && mDrawableId == -1
                    || (photoPath.isNotEmpty() && (photoState == 0 || photoState == 1))) {
                    // The toast waits 200 ms. If the activity is destroyed during this wait, the
                    // coroutine is cancelled and no toast appears.
                    delay(200)
                    showPhotoToast(this@PhotoTransparentActivity, photoPath, photoState)
                } else {
                    Intent("com.taltato.hearthstone.action.PHOTO_SHOW").also {
                        it.setPackage(packageName)
                        it.putExtra("widgetId", widgetId)
                        it.putExtra("photoShowBean", photoShowBean)
                        it.putExtra(KEY_SHARE_ID, shareId)
                        it.putExtra(KEY_SHARE_IMAGE_ID, shareImageId)
                        // With CLEAR_TOP, an existing viewer instance in the task is brought
                        // forward and the activities above it are cleared, rather than a new copy
                        // being stacked.
                        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(it)
                    }
                }
            }
            finish()
        }
    }

    private fun showPhotoToast(context: PhotoTransparentActivity, path: String, photoState: Int) {
        var tipMsg: String?
        if (photoState == 0 || (!context.hasImageReadPermission() && path.isEmpty())) {
            tipMsg = context.resources.getString(com.taltato.hearthstone.R.string.photo_go_setting_permission)
        } else {
            tipMsg = context.resources.getString(com.taltato.hearthstone.R.string.photo_origin_not_found)
        }

        CardLabLogger.debugTagged(TAG, "showToast photoState:$photoState, hasImageReadPermission():${context.hasImageReadPermission()}, path:${path} , tipMsg:${tipMsg}")
        ToastUtils.showToastAndTextCenter(context.applicationContext, tipMsg)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
    }

    companion object {
    private const val TAG = "PhotoTransparentActivity"
    /**
     * These keys are read in onCreate and forwarded unchanged on the viewer intent.
     */
    private const val KEY_SHARE_ID = "key_share_id"
    private const val KEY_SHARE_IMAGE_ID = "key_share_image_id"
    }
}
