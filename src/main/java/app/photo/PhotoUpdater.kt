/*
 * Records a widget's status in its MultiRecordStore. When the photo config asks for refreshed
 * data, it also removes that widget's stored config.
 */
package app.photo

import android.content.Context
import photoconfig.PhotoConfigBean
import app.onlineconfig.api.MultiRecordStore

abstract class PhotoUpdater {
    companion object {
        fun refreshPhotos(
            context: Context,
            widgetId: Int,
            photoConfig: PhotoConfigBean,
            status: Int
        ) {
            MultiRecordStore.obtain(context, widgetId).setStatus(widgetId, status)
            if (photoConfig.refreshData) {
                MultiRecordStore.obtain(context, widgetId).removeConfig(widgetId)
            }
        }
    }

}
