/*
 * Copies a sticker but re-serialises its extend JSON without the nested sticker list; null, empty
 * or unparsable extend becomes "".
 */
package com.taltato.hearthstone.screentime.bean

import com.taltato.cardservice.ShareStickerInfo

fun ShareStickerInfo.stripExtendInfo(): ShareStickerInfo {
    return ShareStickerInfo(
        id = id,
        stickName = stickName,
        percentX = percentX,
        percentY = percentY,
        extend = extend?.takeIf { it.isNotEmpty() }?.let {
            ShareStickerExtendInfo.parseWithoutStickers(it)?.getJsonStr()
        } ?: ""
    )
}
