package app.community

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * Holds one LockTask per widget ID. The entry exists only while a fetch for that widget is in
 * progress.
 */
object LockTaskRegistry {
    private val lockTasks = ConcurrentHashMap<Int, LockTask>()

    class LockTask(fair: Boolean = false) {
        private val lock: ReentrantLock
        private val condition: Condition
        private val running = AtomicBoolean(false)

        init {
            lock = ReentrantLock(fair)
            condition = lock.newCondition()
        }

        fun isRunning(): Boolean {
            return running.get()
        }

        fun setRunning(value: Boolean) {
            running.set(value)
        }
    }

    /**
     * Retrieves or creates a lock for the given widget ID
     *
     * @param widgetId The unique identifier for the widget
     * @return The lock for this widget
     */
    fun getLockTask(widgetId: Int): LockTask {
        // Returns the stored task if there is one. Otherwise a new task is stored and returned,
        // and its running flag starts false.
        return lockTasks.computeIfAbsent(widgetId) { LockTask() }
    }

    /**
     * Removes the lock task for the given widget ID
     *
     * @param widgetId The unique identifier for the widget
     */
    fun removeLockTask(widgetId: Int) {
        lockTasks.remove(widgetId)
    }
}
