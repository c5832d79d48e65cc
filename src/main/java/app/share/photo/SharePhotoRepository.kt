/*
 * Wraps the widget-state table behind suspend calls, each of which fetches the database singleton
 * and its widgetStateDao afresh. The predicates turn a widget's numeric status into yes/no answers
 * with overlapping status sets. The update methods write a whole WidgetState, just the status, or
 * a 1/0 flag.
 */
package app.share.photo

import android.content.Context
import app.photo.db.WidgetState
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase

/**
 * Repository layer for the per-widget share state.
 */
object SharePhotoRepository {

    suspend fun isActive(context: Context, widgetId: Int): Boolean {
        val status = SharePhotoDatabase.getInstance(context)
            .widgetStateDao().getStatusByWidgetId(widgetId)
        // Statuses 1, 2 and 4 count as active. Because isFailed checks 4, a failed widget still
        // reads as active.
        return status == 2 || status == 1
                || status == 4
    }

    suspend fun isFailed(context: Context, widgetId: Int): Boolean {
        val status = SharePhotoDatabase.getInstance(context)
            .widgetStateDao().getStatusByWidgetId(widgetId)
        return status == 4
    }

    suspend fun isUploadablePending(context: Context, widgetId: Int): Boolean {
        val status = SharePhotoDatabase.getInstance(context)
            .widgetStateDao().getStatusByWidgetId(widgetId)
        return status == 1
    }

    /**
     * An alias of isUploadablePending, so both check status 1.
     */
    suspend fun isPendingUpload(context: Context, widgetId: Int): Boolean = isUploadablePending(context, widgetId)

    suspend fun isInProgress(context: Context, widgetId: Int): Boolean {
        val status = SharePhotoDatabase.getInstance(context)
            .widgetStateDao().getStatusByWidgetId(widgetId)
        // Same as isActive without 4, so a failed widget is active but not in progress.
        return status == 2 || status == 1
    }

    suspend fun isRecordActive(context: Context, widgetId: Int): Boolean {
        val state = SharePhotoDatabase.getInstance(context)
            .widgetStateDao().getByWidgetId(widgetId)
        // Reads the whole row rather than the status column. It needs widgetAdd 1 and shareState 1
        // or 2, and a missing row gives false.
        return state != null && state.widgetAdd == 1
                && (state.shareState == 2 || state.shareState == 1)
    }

    suspend fun loadAll(context: Context): List<WidgetState> {
        return SharePhotoDatabase.getInstance(context).widgetStateDao().getAll()
    }

    suspend fun updateRecord(context: Context, widgetState: WidgetState) {
        SharePhotoDatabase.getInstance(context).widgetStateDao().updateWidgetState(widgetState)
    }

    suspend fun updateStatus(context: Context, widgetId: Int, status: Int) {
        SharePhotoDatabase.getInstance(context).widgetStateDao().updateStatus(widgetId, status)
    }

    suspend fun updateReportFlag(context: Context, widgetId: Int, reported: Boolean) {
        // The Boolean is stored as 1 for true and 0 for false.
        SharePhotoDatabase.getInstance(context).widgetStateDao()
            .updateFlag(widgetId, if (reported) 1 else 0)
    }

    /**
     * An alias where visible is passed straight through as the reported flag.
     */
    suspend fun updateFlag(context: Context, widgetId: Int, visible: Boolean) = updateReportFlag(context, widgetId, visible)

}
