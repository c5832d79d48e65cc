/*
 * Circle-shaped variant of the DalnoMex photo widget provider, supplying the base provider with
 * circle layouts, a placeholder drawable, a tag, a mode, sticker ids and a corner size. Layout
 * choice depends on whether the widget is the smaller size and on the config's frameOpen flag,
 * where 1 selects padded layouts. Widget ids come from CardWidgetManager for the circle provider
 * component, and the instance override simply delegates to the companion.
 */
package com.taltato.hearthstone.photo.provider

import android.content.Context
import app.cardbind.CardWidgetManager
import com.taltato.hearthstone.R
import com.taltato.hearthstone.photo.utils.DisplayUtils
import photoconfig.PhotoConfigBean
import dalnomex.ProviderComponents

class DalnoMexCircleProvider : DalnoMexBaseProvider() {
    companion object {
        fun getWidgetIds(context: Context): IntArray {
            return CardWidgetManager.obtain(context)
                .getWidgetIds(ProviderComponents.getCircleProvider())
        }
    }

    override fun getPlaceholderLayoutId(is2x2Size: Boolean): Int {
        return if (is2x2Size) {
            R.layout.card_photo_circle_item_1x1
        } else {
            R.layout.card_photo_circle_item_2x1
        }
    }

    override fun getWidgetIds(context: Context): IntArray {
        return Companion.getWidgetIds(context)
    }

    override fun getShareLayoutId(configBean: PhotoConfigBean): Int {
        // Only the value 1 selects the padded layout, and any other frameOpen value falls through
        // to the plain one.
        if (configBean.frameOpen == 1) {
            return R.layout.card_photo_aod_circle_padding_1x1
        }
        return R.layout.card_photo_aod_circle_1x1
    }

    override fun getLayoutId(is2x2Size: Boolean, configBean: PhotoConfigBean): Int {
        if (configBean.frameOpen == 1) {
            return if (is2x2Size) R.layout.card_photo_circle_padding_1x1 else R.layout.card_photo_circle_padding_2x1
        } else {
            return if (is2x2Size) R.layout.card_photo_circle_1x1 else R.layout.card_photo_circle_2x1
        }
    }

    /**
     * The same drawable is returned for both sizes.
     */
    override fun getPlaceholderImageRes(isSpan2x2Size: Boolean): Int {
        return R.drawable.photo_default_image
    }

    override fun getWidgetTag(): String {
        return "com.taltato.hearthstone.authority.PHOTO.circle"
    }

    override fun getWidgetMode(): Int {
        return 1
    }

    /**
     * Yields 1 to 4, where mono adds 1 and the larger size adds 2, e.g. mono on the larger size
     * gives 4.
     */
    override fun getStickerLayoutId(isMonoOpen: Boolean, isSpan2x2Size: Boolean): Int {
        return if (isMonoOpen) {
            if (isSpan2x2Size) 2 else 4
        } else {
            if (isSpan2x2Size) 1 else 3
        }
    }

    override fun calculateCornerSize(
        context: Context,
        spanX: Int,
        spanY: Int,
        height: Int,
        isAod: Boolean,
        isFrameOpen: Int
    ): Float {
        // Both branches compute the same value, 110dp scaled by height over 172dp, so a height
        // equal to 172dp in pixels gives 110dp in pixels; spanX, isAod and isFrameOpen do not
        // change the result.
        return if (spanX == 4 || spanX == 5) {
            DisplayUtils.dp2px(context, 110) * height * 1.0f / DisplayUtils.dp2px(context, 172)
        } else {
            DisplayUtils.dp2px(context, 110) * height * 1.0f / DisplayUtils.dp2px(context, 172)
        }
    }
}
