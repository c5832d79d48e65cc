/*
 * Declares the Room queries that insert, update, look up and delete rows of share_file_record.
 * Each row tracks one shared file for one widget: its local path and URI, image id, sticker JSON,
 * status and whether a sticker must still be requested. Most lookups that can match several rows
 * order by version descending and take the first, so the newest version wins. The two default
 * methods chain calls. saveLocalPhoto writes the path, then resolves and stores its URI.
 * saveLocalPhotoUri sets the image id, reads the path back, then stores its URI.
 */
package app.photo.db

import android.content.Context
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.taltato.hearthstone.photo.utils.PhotoUriHelper

@Dao
interface SharePhotoDao {

    /**
     * 插入记录
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertRecord(record: SharePhotoRecord): Long

    /**
     * 根据shareId更新imageId
     */
    @Query("UPDATE share_file_record SET image_id = :imageId WHERE file_key = :fileKey AND widget_id = :widgetId AND share_id = :shareId")
    fun updateImageId(fileKey: String, shareId: String, imageId: String, widgetId: Int)

    /**
     * 根据shareId更新s3Region
     */
    @Query("UPDATE share_file_record SET s3_region = :s3Region WHERE share_id = :shareId")
    fun updateS3Region(shareId: String, s3Region: String): Int

    /**
     * 根据widgetId查询records
     */
    @Query("SELECT * FROM share_file_record WHERE widget_id = :widgetId ORDER BY timestamp DESC")
    fun queryRecordsByWidgetId(widgetId: Int): List<SharePhotoRecord>

    /**
     * 根据shareId查询records
     */
    @Query("SELECT * FROM share_file_record WHERE share_id = :shareId ")
    fun queryRecordsByShareId(shareId: String): List<SharePhotoRecord>

    /**
     * 根据widgetId查询数量
     */
    @Query("SELECT COUNT(*) FROM share_file_record WHERE widget_id = :widgetId")
    fun countRecordsByWidgetId(widgetId: Int): Int


    /**
     * 删除
     */
    @Query("DELETE FROM share_file_record WHERE share_id = :shareId AND widget_id = :widgetId")
    fun deleteByShareId(shareId: String, widgetId: Int): Int

    /**
     * 根据shareId查询fileKey
     */
    @Query("SELECT file_key FROM share_file_record WHERE widget_id = :widgetId AND share_id = :shareId")
    fun getFileKeyByWidgetId(widgetId: Int, shareId: String): String

    /**
     * With no ORDER BY, when several rows share this file key, SQLite picks which one LIMIT 1
     * returns.
     */
    @Query("SELECT * FROM share_file_record WHERE file_key = :fileKey LIMIT 1")
    fun findRecordByFileKey(fileKey: String): SharePhotoRecord?

    /**
     * 根据imageId查询本地图片的记录
     */
    @Query("SELECT * FROM share_file_record WHERE image_id = :imageId AND need_request_sticker = 0  ORDER BY version DESC LIMIT 1")
    fun findRecordByImageId(imageId: String): SharePhotoRecord?

    /**
     * 获取文件的本地文件路径
     */
    @Query("SELECT local_file_path FROM share_file_record WHERE file_key = :fileKey AND widget_id = :widgetId ORDER BY version DESC LIMIT 1")
    fun getLocalFilePath(fileKey: String, widgetId: Int): String?

    @Query("SELECT local_file_path FROM share_file_record WHERE share_id = :shareId AND file_key = :fileKey ORDER BY version DESC LIMIT 1")
    fun getFilePathByShareId(shareId: String, fileKey: String): String?

    /**
     * 获取上传状态
     * （1）status='4'和need_request_sticker='0'为本地保存成功
     * （2）status='1'时为上传中
     * （3）status='0'和need_request_sticker='1'为上传成功
     */
    @Query("""
    SELECT 
        CASE 
            WHEN status = '4' AND need_request_sticker = '0' THEN '0'  -- 本地保存成功
            WHEN status = '1' THEN '1'                                    -- 上传中
            WHEN status = '0' AND need_request_sticker = '1' THEN '2'      -- 上传成功
            else status
        END AS upload_status_code
    FROM share_file_record 
    WHERE file_key = :fileKey AND share_id = :shareId AND widget_id = :widgetId 
    ORDER BY version DESC"""
    )
    /**
     * Maps status pairs to codes: status 4 with need_request_sticker 0 gives 0, status 1 gives 1,
     * and status 0 with need_request_sticker 1 gives 2. Any other row returns its raw status.
     * There is no LIMIT, so Room reads only the first row, which is the newest version.
     */
    fun getUploadStatus(shareId: String, fileKey: String, widgetId: Int): Int

    /**
     * 根据查询本地图片是否需要请求sticker
     * （1）need_request_sticker=='1' 需要请求
     * （2）need_request_sticker == '0' 不需要请求
     */
    @Query("SELECT need_request_sticker FROM share_file_record WHERE file_key = :fileKey AND widget_id = :widgetId AND share_id = :shareId ORDER BY version DESC LIMIT 1")
    fun getWidgetStatus(shareId: String, fileKey: String, widgetId: Int): Int

    /**
     * 根据文件key和分享id查询记录
     */
    @Query("SELECT * FROM share_file_record WHERE share_id = :shareId AND file_key = :fileKey ORDER BY version DESC LIMIT 1")
    fun getRecordByShareAndFileKey(shareId: String, fileKey: String): SharePhotoRecord?

    /**
     * 更新本地图片的uri
     */
    @Query("UPDATE share_file_record SET local_file_url = :fileUri WHERE share_id = :shareId AND local_file_path = :filePath")
    fun updateFileUri(shareId: String, filePath: String, fileUri: String): Int

    /**
     * The annotation wraps this single UPDATE in a transaction.
     */
    @androidx.room.Transaction
    @Query(
        "UPDATE share_file_record SET local_file_path = :filePath WHERE share_id = :shareId AND file_key = :fileKey AND widget_id = :widgetId"
    )
    /**
     * filePath is nullable, so passing null clears local_file_path on every row matching the
     * share, file and widget.
     */
    fun updateFilePath(shareId: String, fileKey: String, filePath: String?, widgetId: Int)

    /**
     * Deletes the records of this file in the share and returns how many were removed.
     */
    @Query("DELETE FROM share_file_record WHERE share_id = :shareId AND file_key = :fileKey")
    fun getDataSourceByShareAndKey(shareId: String, fileKey: String): Int

    /**
     * Sets need_request_sticker on the records of this file.
     */
    @Query("UPDATE share_file_record SET need_request_sticker = :requestSticker WHERE file_key = :fileKey")
    fun getStatusForWidget(fileKey: String, requestSticker: Int): Int

    /**
     * Stores the sticker JSON of an image and sets need_request_sticker.
     */
    @Query("UPDATE share_file_record SET sticker_info = :stickerInfo, need_request_sticker = :requestSticker WHERE image_id = :imageId")
    fun updateStickerInfo(imageId: String, stickerInfo: String?, requestSticker: Int): Int

    /**
     * Delegates unchanged to updateStickerInfo. Both update every row with this image id, across
     * all shares and widgets, and return the affected row count.
     */
    fun updateStickerUrl(imageId: String, stickerInfo: String?, requestSticker: Int): Int =
        updateStickerInfo(imageId, stickerInfo, requestSticker)

    /**
     * 根据imageId查询本地图片的uri
     */
    @Query("SELECT local_file_url FROM share_file_record WHERE image_id = :imageId AND widget_id = :widgetId LIMIT 1")
    fun getPhotoUri(imageId: String, widgetId: Int): String?

    /**
     * 根据本地图片uri查询imageId
     */
    @Query("SELECT image_id FROM share_file_record WHERE widget_id = :widgetId AND local_file_url = :imageUri LIMIT 1")
    fun getImageIdByUri(widgetId: Int, imageUri: String): String?

    /**
     * 根据shareId和imageId查询记录
     */
    @Query("SELECT * FROM share_file_record WHERE share_id = :shareId AND image_id = :imageId LIMIT 1")
    fun queryShareImage(shareId: String, imageId: String): SharePhotoRecord?

    // 替换已有记录
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun replaceRecord(record: SharePhotoRecord): Long

    /**
     * 处理分享逻辑
     */
    fun saveLocalPhoto(
        context: Context,
        shareId: String,
        fileKey: String,
        filePath: String,
        widgetId: Int
    ) {
        // The path must be written first, because updateFileUri finds its rows by local_file_path.
        // Without this step the URI update would match no rows for a new path.
        updateFilePath(shareId, fileKey, filePath, widgetId)
        // When the helper returns null, only the path is stored and local_file_url keeps its
        // earlier value.
        val fileUri = PhotoUriHelper.getPhotoUri(context, filePath)
        if (fileUri != null){
            // This matches on share id and path only, so rows of other widgets in this share with
            // the same path also receive the URI.
            updateFileUri(shareId, filePath, fileUri.toString())
        }
    }

    /**
     * Used once the server has assigned an image id; the URI is derived from the path already
     * stored for the file.
     */
    fun saveLocalPhotoUri(context: Context, fileKey: String, shareId: String, imageId: String ,widgetId: Int) {
        updateImageId(fileKey, shareId, imageId, widgetId)
        // Reads the newest-version path for this share and file key, whichever widget that row
        // belongs to.
        val filePath = getFilePathByShareId(shareId, fileKey)
        // If no path is stored yet, the image id is still saved but no URI is written.
        if (filePath != null) {
            val uri =  PhotoUriHelper.getPhotoUri(context, filePath)
            if (uri != null) {
                updateFileUri(shareId, filePath, uri.toString())
            }
        }

    }

}
