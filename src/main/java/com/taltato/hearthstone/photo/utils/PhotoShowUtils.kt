/*
 * Turns a widget's stored photos into PhotoShowBean values that carry a path, an action string and
 * an access state (2 exists, 1 missing, 3 no permission, 0 for a drawable). Stored entries come
 * from MultiRecordStore by widget id, and shared images come from SharePhotoDatabase. Each path is
 * parsed as a Uri and checked by obtainPhotoUriState. Store and database reads run on
 * Dispatchers.IO, but the single-item functions run that state check on the caller's dispatcher.
 */
package com.taltato.hearthstone.photo.utils

import android.content.Context
import android.net.Uri
import app.onlineconfig.api.MultiRecordStore
import app.photo.PhotoPathDataManager
import com.taltato.hearthstone.photo.bean.PhotoShowBean
import com.taltato.hearthstone.photo.brarefen.repository.database.SharePhotoDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

object PhotoShowUtils {

    /**
     * Returns one (path, actionId) pair for each stored slot of the widget, in the order the store
     * gives them.
     */
    private suspend fun obtainOriginPhotoPaths(context: Context, widgetId: Int): List<Pair<String, String>> {
        return MultiRecordStore
            .obtain(context, widgetId)
            .fetchLatest(context, widgetId)
    }

    /**
     * 检测图片 uri 状态：2 表示存在，1 表示不存在，3 表示无访问权限。
     */
    fun obtainPhotoUriState(context: Context, uri: Uri): Int {
        // This runs before the scheme test, so a share file key never reaches the file check or a
        // content query and can never produce state 3.
        if (FileKeyHelp.isShareFile(uri.toString())) { // 共享文件直接视为存在
            return 2
        }
        if (uri.scheme == "file") {
            // 本地文件，判断下文件是否存在
            val filePath = uri.path
            // A file uri with a null path or a missing file falls through to the final return of
            // 1.
            if (filePath != null && File(filePath).exists()) {
                return 2
            }
        } else {
            try {
                // The query uses no projection and only counts rows. A null cursor skips the use
                // block and also ends at 1.
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    return if (it.count > 0) 2 else 1
                }
            } catch (se: SecurityException) {
                // Only SecurityException maps to 3. Any other exception from query propagates to
                // the caller.
                return 3
            }
        }
        return 1
    }

    suspend fun obtainAllActionAndInfo(
        context: Context,
        widgetId: Int
    ): List<PhotoShowBean>? {
        // Null here is distinct from an empty list, which means the widget has no stored entries.
        if (widgetId == -1) {
            // 参数错误，无法获取信息
            return null
        }
        return withContext(Dispatchers.IO) {
            val pairList = obtainOriginPhotoPaths(context, widgetId)

            pairList.map {
                val (path, actionId) = it
                // An empty path still yields a bean with state 1, so the result keeps one entry
                // per stored pair and each action string is preserved.
                if (path.isNotEmpty()) {
                    val uri = Uri.parse(path)
                    PhotoShowBean(
                        path, actionId,
                        obtainPhotoUriState(context, uri), -1
                    )
                } else {
                    PhotoShowBean("", actionId, 1, -1)
                }
            }
        }
    }

    private suspend fun obtainOriginPhotoPath(context: Context, widgetId: Int, position: Int): Pair<String, String> {
        return MultiRecordStore
            .obtain(context, widgetId)
            .fetchConfig(context, widgetId, position)
    }

    suspend fun obtainActionAndInfo(
        context: Context,
        position: Int,
        widgetId: Int,
        drawableId: Int
    ): PhotoShowBean? {
        // A call needs a positive drawableId or a non-negative position. For example, drawableId 0
        // with position -1 returns null, while drawableId 0 with position 0 reads slot 0.
        if (widgetId == -1 || (drawableId <= 0 && position < 0)) {
            // 参数错误，无法获取信息
            return null
        }

        // A positive drawableId wins over the stored photo, and its bean gets uriState 0.
        if (drawableId > 0) {
            return PhotoShowBean(photoState = 0, drawableId = drawableId)
        }

        val (path, actionId) = if (position < 0) {
            // 没有任何可显示的封面问题
            Pair("", "")
        } else {
            withContext(Dispatchers.IO) {
                obtainOriginPhotoPath(context, widgetId, position)
            }
        }

        val uriState = if (path.isNotEmpty()) {
            val uri = Uri.parse(path)
            // 检测是否存在
            obtainPhotoUriState(context, uri)
        } else {
            1
        }
        return PhotoShowBean(path, actionId, uriState, -1)
    }

    /**
     * 获取分享图片的本地路径与跳转链接。
     * 返回 Pair<图片路径, 跳转链接>，没有本地路径时图片路径为空字符串。
     */
    private suspend fun getShareImagePath(context: Context, widgetId: Int, shareId: String, imageId: String): Pair<String, String>  {
        val item = withContext(Dispatchers.IO) {
            val db = SharePhotoDatabase.getDatabase(context)
            db.sharePhotoDao().queryShareImage(shareId, imageId)
        }
        val uri: String? = item?.localImageUri
        val rawPath: String? = item?.localFilePath
        // The stored localImageUri doubles as the action string. It is empty when the row or its
        // uri is missing.
        var actionId = uri?:""
        if (rawPath == null || rawPath.isEmpty()) {
            // 没有本地路径
            return Pair("", actionId)
        } else {
            // 解析本地文件路径
            val uriInfo = Uri.parse(uri ?: "")
            // When localImageUri is null, an empty string is parsed into the Uri handed to
            // resolvePhotoPath.
            val filePath = PhotoPathDataManager.resolvePhotoPath(context, widgetId,rawPath, uriInfo)
            return Pair(filePath, actionId)
        }
    }

    /**
     * 获取分享图片信息。
     * @param context 上下文
     * @param widgetId 小部件 ID
     * @param shareId 分享 ID
     * @param imageId 图片 ID
     * @return PhotoShowBean 图片信息，参数错误时返回 null
     */
    suspend fun obtainShareActionAndInfo(
        context: Context,
        widgetId: Int,
        shareId: String,
        imageId: String
    ): PhotoShowBean? {
        if (widgetId == -1 || shareId.isEmpty() || imageId.isEmpty()) {
            return null
        }
        // The outer withContext also keeps resolvePhotoPath on IO, not just the database query.
        val (path, actionId) = withContext(Dispatchers.IO) {
            getShareImagePath(context, widgetId, shareId, imageId)
        }
        val uriState = if (path.isNotEmpty()) {
            val uri = Uri.parse(path)
            obtainPhotoUriState(context, uri)
        } else {
            1
        }
        // An accessible local file wins and its action is dropped. Otherwise the action uri is
        // checked instead, so a missing file with a readable action uri yields state 2 with the
        // action set.
        return if (uriState == 2) {
            PhotoShowBean(
                path, photoState = uriState, drawableId = -1
            )
        } else {
            val actionState = if (actionId.isNotEmpty()) {
                val uri = Uri.parse(actionId)
                obtainPhotoUriState(context, uri)
            } else {
                1
            }
            PhotoShowBean(
                path, actionId, actionState, -1
            )
        }
    }
}
