/*
 * Shows photos full screen in a ViewPager2 and can save the current one to shared storage.
 * onCreate reads the intent extras into fields, then setupPager picks one of three sources in
 * priority order: a shared image path, a single built-in drawable, or the widget's photo list,
 * which is queried and filtered off the main thread. The download button reads photoList at the
 * pager's current index. downloadPhoto copies that image on the IO dispatcher, asks the media
 * scanner to index it, and shows a toast on the main thread.
 */
package com.taltato.hearthstone.photo.ui

import app.photo.ui.PhotoPagerAdapter
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.FileUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.photo.bean.PhotoShowBean
import com.taltato.hearthstone.photo.utils.DisplayUtils
import com.taltato.hearthstone.photo.utils.PhotoEventTracker
import com.taltato.hearthstone.photo.utils.PhotoShowUtils
import com.taltato.hearthstone.photo.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class PhotoShowActivity : AppCompatActivity() {
    private lateinit var imageView: ImageView
    private lateinit var viewPager: ViewPager2
    private lateinit var closeIcon: ImageView
    private lateinit var downloadIcon: ImageView
    /**
     * Only the share and widget branches set this, so in the drawable case it stays null and
     * download does nothing.
     */
    private var photoList: List<PhotoShowBean>? = null
    private var photoShowBean: PhotoShowBean? = null
    private var shareId: String? = null
    private var shareImageId: String? = null

    /**
     * An empty string and -1 mean "not provided"; onCreate fills these before setupPager reads
     * them.
     */
    private var photoPath: String = ""
    private var drawableId = -1
    private var screenWidth = -1
    private var screenHeight = -1
    private var widgetId = -1

    companion object {
        /**
         * This path is relative to the external storage root and is also shown in the success
         * toast.
         */
        private val photoSaveDir = "Pictures${File.separator}Nothing Widgets"
    }

    private fun getPhotoFile(fileName: String): File {
        val dir = android.os.Environment.getExternalStorageDirectory()
        var targetFile = File(dir, photoSaveDir)
        if (!targetFile.exists()) {
            targetFile.mkdirs()
        }
        // outputStream() truncates any existing file of the same name, so saving the same photo
        // twice overwrites it.
        return File("${targetFile.absolutePath}${File.separator}$fileName")
    }

    private fun downloadPhoto(src: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // The name comes from the last path segment, e.g. ".../a/b.webp" gives "b.png",
            // ".../a/123" gives "123.png" and ".../x.jpg" gives "x.jpg.png".
            var fileName = if (src.endsWith(".webp")) {
                src.substringAfterLast("/").replace(".webp", ".png")
            } else {
                src.substringAfterLast("/") + ".png"
            }
            kotlin.runCatching {
                val targetFile = getPhotoFile(fileName)
                // If the resolver returns null, nothing is copied but the block still succeeds, so
                // the scan and the toast still run.
                contentResolver.openInputStream(Uri.parse(src))?.use { input ->
                    targetFile.outputStream().use { output ->
                        FileUtils.copy(input, output)
                    }
                }
                scanFile(targetFile)
            }.onFailure {
                AppLogger.errorTagged("PhotoShowActivity", "Download photo fail: ${it.message}")
            }.onSuccess {
                // The coroutine runs on IO, so the toast is switched to the main thread.
                withContext(Dispatchers.Main) {
                    ToastUtils.showToastAndTextCenter(
                        this@PhotoShowActivity,
                        getString(R.string.share_interaction_download_already_saved, photoSaveDir)
                    )
                }
            }

        }
    }

    /**
     * Returns -1 when no path matches; with duplicate paths the first match wins.
     */
    private fun indexOfPhoto(photoPath: String, photos: List<PhotoShowBean>): Int {
        return photos.indexOfFirst {
            it.path == photoPath
        }
    }

    private fun initViews() {
        imageView = findViewById(R.id.iv)
        viewPager = findViewById(R.id.vp2)
        closeIcon = findViewById(R.id.close)
        closeIcon.setOnClickListener {
            finish()
        }
        downloadIcon = findViewById(R.id.download)
        downloadIcon.setOnClickListener {
            // photoState 3 entries use appPhotoUriPath, all others use path; a null photoList
            // yields a null url and no action.
            var url = photoList?.get(viewPager.currentItem)?.let {
                if (it.photoState == 3) {
                    it.appPhotoUriPath
                } else {
                    it.path
                }
            }
            // Tracking fires only when a non-empty url is actually downloaded.
            url?.takeIf { it.isNotEmpty() }?.let {
                PhotoEventTracker.trackDownloadPhotoClick(widgetId)
                downloadPhoto(it)
            }
        }
    }

    private fun setupPager() = lifecycleScope.launch {
        var index = 0;
        // 分享跳转
        if (shareId != null && shareImageId != null) {
            // The share branch wraps photoPath as a single photoState 2 entry, so download uses
            // its path.
            photoList = listOf(PhotoShowBean(path = photoPath, photoState = 2, drawableId = -1))
            photoList?.let { photos ->
                viewPager.adapter = PhotoPagerAdapter(this@PhotoShowActivity, viewPager, photos)
            }
            downloadIcon.visibility = View.VISIBLE
            // 内置图片资源
        } else if (drawableId != -1) {
            // This list is not stored in photoList, which matches the hidden download button.
            val photos = listOf(PhotoShowBean(path = "", drawableId = drawableId))
            viewPager.adapter = PhotoPagerAdapter(this@PhotoShowActivity, viewPager, photos)
            downloadIcon.visibility = View.GONE
        } else {
            photoList = queryShareablePhotos()
            index = indexOfPhoto(photoPath, photoList!!)
            // A missing photo, including an empty query result, leaves the pager without an
            // adapter.
            if (index < 0) {
                ToastUtils.showToastAndTextCenter(
                    this@PhotoShowActivity,
                    getString(R.string.photo_origin_not_found)
                )
                return@launch
            }
            viewPager.adapter = PhotoPagerAdapter(this@PhotoShowActivity, viewPager, photoList!!)
            // Keeps two pages on each side of the current one loaded.
            viewPager.offscreenPageLimit = 2
            // Jumps straight to the tapped photo without a scroll animation.
            viewPager.setCurrentItem(index, false)
            downloadIcon.visibility = View.VISIBLE
        }

    }

    private fun scanFile(file: File) {
        MediaScannerConnection.scanFile(
            this,
            arrayOf(file.absolutePath),
            null,
            null
        )
    }

    private suspend fun queryShareablePhotos(): MutableList<PhotoShowBean> = withContext(Dispatchers.IO) {
        val photos = PhotoShowUtils.obtainAllActionAndInfo(this@PhotoShowActivity, widgetId)
            ?: return@withContext mutableListOf()
        // Keeps drawable-only entries, non-empty paths with photoState 2, and non-empty
        // appPhotoUriPath with photoState 3.
        val shareablePhotos = photos.filter {
            if (it.path.isEmpty() && it.drawableId != -1) {
                true
            } else if (it.path.isNotEmpty() && it.photoState == 2) {
                true
            } else {
                it.appPhotoUriPath.isNotEmpty() && it.photoState == 3
            }
        }
        shareablePhotos.toMutableList()
    }

    private fun hideStatusBar() {
        // Lets content draw behind the system bars instead of insetting it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    override fun finish() {
        super.finish()
        // Applies alpha_out as the closing animation after finishing.
        this.overridePendingTransition(-1, R.anim.alpha_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        screenWidth = DisplayUtils.getScreenWidth(this)
        screenHeight = DisplayUtils.getScreenHeight(this)

        AppLogger.debugTagged(
            "PhotoShowActivity",
            "onCreate width:$screenWidth, height:${screenHeight}"
        )

        photoShowBean = intent.getParcelableExtra(
            "photoShowBean",
            PhotoShowBean::class.java
        )

        photoPath = photoShowBean?.path ?: ""
        drawableId = photoShowBean?.drawableId ?: -1

        widgetId = intent.getIntExtra("widgetId", -1)
        shareId = this.intent.getStringExtra("key_share_id")
        shareImageId = this.intent.getStringExtra("key_share_image_id")

        AppLogger.debugTagged(
            "PhotoShowActivity",
            "onCreate path:$photoPath, drawableId:$drawableId，" +
                    "widgetId:$widgetId, imageId:$shareImageId, shareId:$shareId "
        )
        // With no drawable, no path and an incomplete share id pair, there is nothing to show;
        // finish() does not return, so the rest of onCreate still runs.
        if (drawableId == -1
            && photoPath.isEmpty()
            && (shareImageId == null || shareId == null)
        ) {
            AppLogger.debugTagged("PhotoShowActivity", "onCreate finish")
            finish()
        }

        hideStatusBar()
        // The layout must be set before initViews calls findViewById.
        setContentView(R.layout.activity_show_photo)
        initViews()
        // 设置Viewpager
        setupPager()

    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app, for example via home, closes the viewer.
        finish()
    }
}
