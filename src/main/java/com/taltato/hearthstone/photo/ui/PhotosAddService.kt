/*
 * Stores a list of photo URIs for one widget through PhotoManagerImpl, then stops itself. The
 * store call runs directly inside onStartCommand, so the task counter around it is back at zero by
 * the time stopIfIdle checks it. As a result, each start ends with a stop request.
 */
package com.taltato.hearthstone.photo.ui

import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import android.content.Intent
import android.os.IBinder
import com.taltato.hearthstone.common.BaseService
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import app.photo.PhotoManagerImpl
import java.util.concurrent.atomic.AtomicInteger

/** 该 Service 专门用于对新增的照片路径进行存储 */
class PhotosAddService : BaseService() {
    private val scope: CoroutineScope by lazy { createScope() }
    private val activeTasks = AtomicInteger(0)

    /**
     * Stops the service only while the counter shows no work in progress.
     */
    private fun stopIfIdle() {
        if (activeTasks.get() == 0) {
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val urls = intent?.getStringArrayListExtra("uris")
        val widgetId = intent?.getIntExtra("widgetId", -1) ?: -1
        // Only a non-negative widget id with a non-empty uris list is stored. Otherwise nothing is
        // written, but the service still stops below.
        if (widgetId > -1 && urls != null && urls.size > 0) {
            activeTasks.incrementAndGet()
            PhotoManagerImpl.getInstance(this,widgetId).setPhotoPaths(urls)
            activeTasks.decrementAndGet()
        }
        stopIfIdle()
        return super.onStartCommand(intent, flags, startId)
    }
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        CardLabLogger.debugTagged(TAG, "onDestroy")
    }

    companion object {
        private fun createScope(): CoroutineScope {
            return CoroutineScope(Dispatchers.IO + SupervisorJob())
        }
        private const val TAG = "PhotosAddService"
    }
}
