/*
 * Keeps one TaskLock per integer key: a lock, a running flag and a condition that waiters block on
 * until signalAllCondition clears the flag and wakes them.
 */
package com.taltato.news_service.network

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

object NewsTaskManager {
    private val lockMap = ConcurrentHashMap<Int, TaskLock>()

    fun findLockTask(key: Int): TaskLock {
        // Calls with the same key share one TaskLock until removeLockTask drops it; a later call
        // then creates a fresh one.
        return lockMap.getOrPut(key) { TaskLock() }
    }

    fun removeLockTask(widgetId: Int) {
        lockMap.remove(widgetId)
    }

    class TaskLock(isFair: Boolean = false) {
        private val lock = ReentrantLock(isFair)
        private val condition = lock.newCondition()
        private val runStatus = AtomicBoolean(false)

        @Throws(InterruptedException::class)
        fun waitCondition() {
            // Returns with the lock still held, so the caller must call unlock afterwards.
            lock.lock()
            condition.await()
        }

        fun markTaskStatus(isRun: Boolean) {
            runStatus.set(isRun)
        }

        fun isTaskRunning(): Boolean {
            return runStatus.get()
        }

        fun signalAllCondition() {
            markTaskStatus(false)
            lock.lock()
            condition.signalAll()
            lock.unlock()
        }

        fun lock() {
            return lock.lock()
        }

        fun unlock() {
            return lock.unlock()
        }
    }

}
