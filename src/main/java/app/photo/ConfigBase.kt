package app.photo

import android.content.Context

interface ConfigBase {
    /**
     * Makes sure state is kept for this widget id.
     */
    fun open(context: Context, appWidgetId: Int)
}
