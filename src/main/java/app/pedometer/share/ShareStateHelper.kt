/*
 * Reads and writes per-widget BrareFenState rows through the DAO, fetching the database on every
 * call. The query helpers load one row and test its shareState code and widgetVisible flag, and a
 * missing row makes each of them return false. isWidgetEnabled, isShareEnabled and clearState only
 * forward to other methods here.
 */
package app.pedometer.share

import android.content.Context
import app.pedometer.data.BrareFenState
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.pedometer.db.PedometerDatabase

object ShareStateHelper {
    private val TAG = "ShareStateHelper"

    fun getWidgetStates(context: Context): List<BrareFenState> {
        return PedometerDatabase.getDatabase(context).brareFenStateDao().findSharing()
    }

    fun getWidgetState(context: Context, widgetId: Int): BrareFenState? {
        return PedometerDatabase.getDatabase(context).brareFenStateDao().findByWidgetId(widgetId)
    }

    /**
     * True for shareState 1, 2 or 4; isShareRunning accepts only 1 and 2, and isShareCompleted
     * only 2.
     */
    fun isSharingActive(context: Context, widgetId: Int): Boolean {
        val state = getWidgetState(context, widgetId)
        return state != null && (state.shareState == 2 ||
                state.shareState == 1 ||
                state.shareState == 4)
    }

    fun isShareInProgress(context: Context, widgetId: Int): Boolean {
        val state = getWidgetState(context, widgetId)
        // Unlike isShareRunning, this also needs widgetVisible set to 1, the value that
        // updateShareFlag(true) writes.
        return state != null && state.widgetVisible == 1 &&
                (state.shareState == 2 || state.shareState == 1)
    }

    fun isShareCompleted(context: Context, widgetId: Int): Boolean {
        val state = getWidgetState(context, widgetId)
        return state != null && state.shareState == 2
    }

    fun isShareRunning(context: Context, widgetId: Int): Boolean {
        val state = getWidgetState(context, widgetId)
        // With no row, state?.shareState is null and both comparisons fail, so the result is
        // false.
        return state?.shareState == 2 ||
                state?.shareState == 1
    }

    fun isWidgetEnabled(context: Context, widgetId: Int): Boolean = isSharingActive(context, widgetId)

    fun isShareEnabled(context: Context, widgetId: Int): Boolean = isShareRunning(context, widgetId)

    fun clearState(context: Context, widgetId: Int) = deleteWidgetState(context, widgetId)

    fun deleteWidgetState(context: Context, widgetId: Int) {
        PedometerDatabase.getDatabase(context).brareFenStateDao().deleteByWidgetId(widgetId)
    }

    fun saveWidgetState(context: Context, widgetState: BrareFenState) {
        AppLogger.debugTagged(TAG, "saveWidgetState $widgetState")
        // Passes the whole object to the DAO insert; how a row that already exists for the same
        // widget id is handled depends on that DAO.
        PedometerDatabase.getDatabase(context).brareFenStateDao().insert(widgetState)
    }

    fun updateShareState(context: Context, widgetId: Int, shareState: Int) {
        val dao = PedometerDatabase.getDatabase(context).brareFenStateDao()
        AppLogger.debugTagged(TAG, "updateShareState widgetId $widgetId, shareState $shareState")
        dao.updateShareState(widgetId, shareState)
    }

    fun updateShareFlag(context: Context, widgetId: Int, flag: Boolean) {
        // Stores the Boolean as 1 or 0 in widgetVisible.
        PedometerDatabase.getDatabase(context).brareFenStateDao()
            .updateWidgetVisible(widgetId, if (flag) 1 else 0)
    }
}
