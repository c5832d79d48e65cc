package app.sticker2

/**
 * One row of st_record: a shared screen-time card (keyed by its share id), its stickers of the
 * expression page and of the time-detail page with the times they were set, and the use it shows.
 */
data class StickerRecord(
    val shareId: String,
    val widgetId: Int,
    val expressionStickerInfo: String?,
    val timeDetailStickerInfo: String?,
    val lastUpdateExpressionStickerInfo: Long?,
    val lastUpdateTimeDetailStickerInfo: Long?,
    val useTime: Long,
    val limitTime: Long,
    @get:JvmName("hasPermission") val hasPermission: Boolean,
    val userId: String?,
    val accountId: String?,
    val timeStamp: Long,
    val requestSticker: Int?
) {
    // The names the screen-time card and share code read these columns by.
    val extraInfo: String? get() = expressionStickerInfo
    val extraInfoJson: String? get() = timeDetailStickerInfo
    val firstPageSticker: String? get() = expressionStickerInfo
    val secondPageSticker: String? get() = timeDetailStickerInfo
    val dayTimestamp: Long? get() = lastUpdateExpressionStickerInfo
    val dayTimestampMillis: Long? get() = lastUpdateTimeDetailStickerInfo
    val hasUsagePermission: Boolean get() = hasPermission
    val usageTime: Long get() = useTime
    val createTime: Long get() = timeStamp
}
