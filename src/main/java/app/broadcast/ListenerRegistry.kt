package app.broadcast

import android.util.SparseArray
import compass.widget.KeyValueListener

/**
 * 全局监听器注册表。
 *
 * flags:     SparseArray<Boolean> — key id -> 是否处于标记状态
 * counts:    SparseArray<Int>     — key id -> 计数
 * listeners: 通知回调列表
 */
object ListenerRegistry {

    val instance: ListenerRegistry get() = this

    /** id -> true/false */
    val flags: SparseArray<Boolean> = SparseArray()

    /** id -> 计数 */
    val counts: SparseArray<Int> = SparseArray()

    /** 已注册的通知回调 */
    private val listeners = ArrayList<KeyValueListener>()

    /**
     * 遍历 flag 为 true 的 key，以最后一个为准：其计数存在且为 0 时返回 true。
     * 没有 flag 为 true 的 key 时返回 true。
     */
    fun allClear(): Boolean {
        var clear = true
        val size = flags.size()
        for (i in 0 until size) {
            // SparseArray iterates keys in ascending order, so the flagged key with the largest id
            // decides the result.
            val key = flags.keyAt(i)
            if (flags.valueAt(i)) {
                val count = counts.get(key)
                clear = count != null && count == 0
            }
        }
        return clear
    }

    /** 发送通知：回调所有已注册的 listener */
    fun dispatch(key: String, value: Any) {
        // Listeners are called in registration order, on the caller's thread.
        listeners.forEach { it.onKeyValue(key, value) }
    }

    /** 注册通知回调 */
    fun addListener(listener: KeyValueListener) {
        // Duplicates are kept, so a listener added twice is called twice and needs two removals.
        listeners.add(listener)
    }

    /** 移除通知回调 */
    fun removeListener(listener: KeyValueListener) {
        listeners.remove(listener)
    }

}
