package app.pedometer.retry

import android.content.Context
import android.os.Bundle

/** A background sync of one widget's share data, run as work and cleared with the widget. */
interface WidgetTask {
    fun reset(context: Context, widgetId: Int)

    suspend fun runTask(context: Context, shareId: String, widgetId: Int, bundle: Bundle?)
}
