/*
 * Holds one share_file_record row. The @ColumnInfo annotations map properties to the snake_case
 * columns that the DAO queries name, while fileKey, shareId and widgetId carry no annotation.
 */
package app.photo.db

import androidx.room.ColumnInfo

/**
 * Only fileKey and shareId are required. widgetId defaults to -1, and status and
 * needRequestSticker default to 0.
 */
data class SharePhotoRecord(
    var fileKey: String ,
    var shareId: String ,
    var widgetId: Int = -1,
    @ColumnInfo(name = "s3_region") var s3region: String = "",
    @ColumnInfo(name = "local_file_path") var localFilePath: String? = null,
    @ColumnInfo(name = "local_file_url") var localImageUri: String = "",
    @ColumnInfo(name = "sticker_info") var stickerInfo: String? = null,
    @ColumnInfo(name = "image_id") var imageId : String = "",
    @ColumnInfo(name = "data_source") var dataSource: Int = 0,
    @ColumnInfo(name = "status") var status: Int? = 0,
    @ColumnInfo(name = "user_id") var userId: String? = null,
    @ColumnInfo(name = "timestamp") var timestamp: Long = 0L,
    @ColumnInfo(name = "need_request_sticker") var needRequestSticker: Int? = 0,
) {
    companion object
}
