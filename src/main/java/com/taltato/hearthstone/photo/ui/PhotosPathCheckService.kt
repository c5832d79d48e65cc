/*
 * Re-checks and saves the stored original-image path mappings each time the service is started,
 * then stops once every requested check is done. Each start raises a counter and launches a
 * coroutine that switches onto a single-thread dispatcher, so repeated starts run their checks one
 * after another. Each finished check lowers the counter, and stopIfIdle stops the service only
 * when it reaches zero.
 */
package com.taltato.hearthstone.photo.ui

import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import android.content.Intent
import android.os.IBinder
import com.taltato.hearthstone.common.BaseService
import com.taltato.hearthstone.common.CardLabLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.photo.PhotoPathDataManager
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** 该 Service 用于对之前存储的图片路径重新校验并存储*/
class PhotosPathCheckService : BaseService() {
    private val scope: CoroutineScope by lazy { createScope() }
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    private val activeTasks = AtomicInteger(0)

    private fun launchPathCheck() {
        // The count is raised before the launch, so a check that finishes meanwhile cannot see
        // zero while this one is still pending. For example, two starts give 2, the first finish
        // leaves 1, and the second leaves 0 and stops the service.
        activeTasks.incrementAndGet()
        scope.launch {
            withContext(dispatcher) {
                PhotoPathDataManager.checkAndSaveOriginImageMapping(baseContext)
            }
            activeTasks.decrementAndGet()
            stopIfIdle()
        }
    }

    private fun stopIfIdle() {
        if (activeTasks.get() == 0) {
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        // The coroutines are cancelled first, and then the dispatcher is closed, which shuts down
        // its executor thread.
        scope.cancel()
        dispatcher.close()
        super.onDestroy()
        CardLabLogger.debugTagged(TAG, "onDestroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        launchPathCheck()
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        private fun createScope(): CoroutineScope {
            return CoroutineScope(Dispatchers.IO + SupervisorJob())
        }
        private const val TAG = "PhotosPathCheckService"
    }
}
