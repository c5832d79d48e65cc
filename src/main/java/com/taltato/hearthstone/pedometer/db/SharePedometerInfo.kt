/*
 * Maps one row of the Share_Widget_Info table: a shared widget's pedometer data plus an optional
 * sticker list, keyed by widget, user, account and share ids. A null id lets Room give the row a
 * new id on insert.
 */
package com.taltato.hearthstone.pedometer.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.DaldaLioStickerInfo
import com.taltato.hearthstone.pedometer.brarefen.interaction.bean.PedometerWidgetInfo

/**
 * The column default of 0 applies to rows inserted through SQL that leave the timestamp column
 * out.
 */
@Entity(tableName = "Share_Widget_Info")
data class SharePedometerInfo(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Int? = null,
    @ColumnInfo(name = "widgetId")
    val widgetId: Int,
    @ColumnInfo(name = "userId")
    val userId: String?,
    @ColumnInfo(name = "accountId")
    val accountId: String?,
    @ColumnInfo(name = "shareId")
    val shareId: String,
    @ColumnInfo(name = "sharedWidgetPedometerInfo")
    var sharedWidgetPedometerInfo: PedometerWidgetInfo,
    @ColumnInfo(name = "sticker_anim_info")
    var stickerInfo: List<DaldaLioStickerInfo>? = null,
    @ColumnInfo(name = "timestamp", defaultValue = "0")
    var timestamp: Long = 0,
) {
    /**
     * Read-only alias that returns the same stored object, so changes made through it change the
     * entity too.
     */
    val widgetInfo: PedometerWidgetInfo get() = sharedWidgetPedometerInfo

    /**
     * Same object as stickerInfo and null when it is, so callers must handle a missing sticker
     * list.
     */
    val stickerList: List<DaldaLioStickerInfo>? get() = stickerInfo
}
