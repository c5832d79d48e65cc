/*
 * Completes a worker's result future: isConnected sets it to failure and isNotRoaming sets it to
 * retry.
 */
package constraints

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.Logger

internal val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * Returns the result of set, which is true only if this call completed the future and false if the
 * future was already done.
 */
internal fun isConnected(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return completeWithFailure(future)
}

internal fun isNotRoaming(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return completeWithRetry(future)
}

private fun completeWithFailure(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.failure())
}

private fun completeWithRetry(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.retry())
}
