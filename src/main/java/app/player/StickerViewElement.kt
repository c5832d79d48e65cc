/*
 * Adds sticker content and sticker visibility keys to the base view descriptor.
 */
package app.player

import com.taltato.cardservice.ShareStickerInfo

class StickerViewElement(
    id: Int,
    viewType: String = "sticker_view"
) : BaseView(id, viewType) {

    fun setSticker(stickerInfo: ShareStickerInfo) {
        // Only the sticker's jsonStr string is stored, not the object itself.
        getJson().put("set_sticker", stickerInfo.jsonStr)
    }

    fun setStickerVisible(isVisible: Boolean) {
        getJson().put("setStickerVisible", isVisible)
    }
}
