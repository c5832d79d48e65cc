/*
 * Declares reads, an insert, updates and a delete on sticker records keyed by widget id. The
 * update and delete methods return Int results, while insertIgnore returns a Long.
 */
package app.sticker2

/** Access to st_record (StickerRecordDaoImpl). */
interface StickerDao {
    fun getByWidgetId(widgetId: Int): StickerRecord?

    fun loadByWidgetId(widgetId: Int): StickerRecord?

    fun insertIgnore(stickerRecord: StickerRecord): Long

    fun updateExpression(widgetId: Int, stickerInfo: String?, updateTime: Long): Int

    fun updateTimeDetail(widgetId: Int, stickerInfo: String?, updateTime: Long): Int

    fun updatePermission(widgetId: Int, hasPermission: Boolean, useTime: Long, limitTime: Long)

    fun deleteByWidgetId(widgetId: Int): Int
}
