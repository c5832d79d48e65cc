package constraints

import androidx.work.c_2
import androidx.work.impl.utils.futures.SettableFuture
import l1.j_2

internal val TAG: String = j_2.i("ConstraintTrkngWrkr")

/**
 * Completes the future rather than testing anything; returns false if it was already completed.
 */
internal fun isConnected(future: SettableFuture<c_2.a_2>): Boolean {
    return hasConnectedConstraint(future)
}

internal fun isNotRoaming(future: SettableFuture<c_2.a_2>): Boolean {
    return hasNotRoamingConstraint(future)
}

private fun hasConnectedConstraint(future: SettableFuture<c_2.a_2>): Boolean {
    // set succeeds only once, so a second completion returns false.
    return future.set(c_2.a_2.a())
}

private fun hasNotRoamingConstraint(future: SettableFuture<c_2.a_2>): Boolean {
    return future.set(c_2.a_2.b())
}
