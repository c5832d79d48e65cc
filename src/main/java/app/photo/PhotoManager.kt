package app.photo

import android.content.Context

/**
 * A photo data source that serves the widget chosen last with selectId.
 */
interface PhotoManager : PhotoDataSource, ConfigCallbacks {
    fun selectId(context: Context, id: Int)
}
