/*
 * Base bound service for a glyph-matrix toy: binding starts a worker thread, binds the matrix
 * manager and hands back a Messenger whose main-looper handler turns incoming events into onChange
 * or onAod. The inactive flag gates incoming events, frame pushes and timeout changes. It is set
 * to true in the constructor, cleared only when the manager reports onConnected, and set again at
 * unbind. Subclasses implement onStartToy and onDestroyToy, run background work through post, and
 * can load comma-separated integer frames from raw resources.
 */
package app.device

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.common.BaseService
import app.matrix.GlyphConstants
import app.matrix.GlyphMatrixManager

abstract class GlyphToyService : BaseService() {
    /**
     * Null until init runs, so tasks posted earlier are dropped silently.
     */
    var workHandler: Handler? = null
        private set
    private var aodActive = false
    val tag: String = javaClass.simpleName
    /**
     * Lazy, so the HandlerThread named after the concrete class is built on first use in init or
     * onUnbind.
     */
    private val threadLazy = lazy { createThread() }
    private var inactive = false
    private val glyphManagerLazy = lazy { createGlyphManager() }
    private val messenger: Messenger
    private val serviceConnection = object : GlyphMatrixManager.Callback {
        override fun onConnected(componentName: ComponentName) {
            // The target device is set before the subclass starts drawing, and each new connection
            // clears the AOD flag before onStartToy runs.
            glyphManager.setTargetDevice(GlyphConstants.version)
            try {
                inactive = false
                setAodActive(false)
                onStartToy()
                AppLogger.debugTagged(tag, "onStartToy")
            } catch (e: Exception) {
                AppLogger.errorTagged(tag, "onStartToy has exception: ${e.message}")
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) = Unit
    }

    init {
        messenger = Messenger(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Messages that arrive while inactive, before connection or after unbind, are
                // dropped without reaching super.
                if (!inactive) {
                    // Toy events arrive as message 1 carrying an event name under "data".
                    when (msg.what) {
                        1 -> {
                            val event = msg.data.getString("data")
                            if ("change" == event) {
                                onChange()
                            } else if ("aod" == event) {
                                onAod()
                            }
                        }

                        else -> super.handleMessage(msg)
                    }
                }
            }
        })
        // Starts inactive so events and frames are ignored until the manager connects.
        inactive = true
    }

    open fun onChange() = Unit

    private fun createGlyphManager(): GlyphMatrixManager = GlyphMatrixManager.getInstance(this)

    private val glyphManager: GlyphMatrixManager
        get() = glyphManagerLazy.value

    private fun createThread(): HandlerThread = HandlerThread(javaClass.name)

    private val thread: HandlerThread
        get() = threadLazy.value

    fun init() {
        thread.start()
        // The handler needs the looper of a started thread, so start has to come first.
        workHandler = Handler(thread.looper)
        try {
            glyphManager.bind(serviceConnection)
            AppLogger.debugTagged(tag, "init")
        } catch (e: Exception) {
            AppLogger.errorTagged(tag, "GlyphManager.init has exception: ${e.message}")
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        init()
        return messenger.binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        try {
            AppLogger.debugTagged(tag, "onDestroyToy start")
            // Set before teardown so main-looper events and frame calls arriving meanwhile are
            // ignored.
            inactive = true
            onDestroyToy()
            thread.quitSafely()
            glyphManager.renderAsync()
            glyphManager.unbind()
            AppLogger.debugTagged(tag, "onDestroyToy end")
        } catch (e: Exception) {
            AppLogger.errorTagged(tag, "onUnbind has exception: ${e.message}")
        }
        return super.onUnbind(intent)
    }

    fun post(task: Runnable) {
        workHandler?.post(task)
    }

    fun readRawLines(resId: Int): List<IntArray?> {
        return resources.openRawResource(resId).bufferedReader()
            .useLines { line -> line.map { parseIntLine(it) }.toList() }
    }

    fun setMatrixTimeout(needTimeout: Boolean) {
        if (!inactive) {
            AppLogger.debugTagged(tag, "setGlyphMatrixTimeout needTimeout\uff1a${needTimeout}")
            glyphManager.setEnabled(needTimeout)
        }
    }

    /**
     * Returns the wall-clock milliseconds spent in setFrame, or 0 when inactive or when setFrame
     * throws.
     */
    fun setMatrixFrame(data: IntArray): Long {
        var costTime: Long = 0
        if (!inactive) {
            try {
                val startTime = System.currentTimeMillis()
                glyphManager.setFrame(data)
                val endTime = System.currentTimeMillis()
                costTime = endTime - startTime
            } catch (e: Exception) {
                AppLogger.errorTagged("GlyphMatrixClock", "setMatrixFrame error: ${e.message}")
            }
        }
        return costTime
    }

    abstract fun onStartToy()
    fun setAodActive(aodActive: Boolean) {
        this.aodActive = aodActive
    }

    fun isAodActive(): Boolean {
        return aodActive
    }

    open fun onAod() {
        setAodActive(true)
        AppLogger.debugTagged(tag, "onAodCallBack")
    }

    abstract fun onDestroyToy()
    /**
     * Non-numeric tokens are skipped: "1, x ,3" gives [1, 3], and a blank or all-text line gives
     * null.
     */
    private fun parseIntLine(line: String): IntArray? {
        return line.split(",").mapNotNull { it.trim().toIntOrNull() }.ifEmpty { null }?.toIntArray()
    }
}
