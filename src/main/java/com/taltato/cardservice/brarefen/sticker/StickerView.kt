/*
 * Lays out a single sticker ImageView inside a FrameLayout from percentage coordinates and loads
 * its picture from a resource id or a Uri. The position methods defer their work with post until
 * the container has a size. applyPercentPosition then clamps the percentages and sizes the sticker
 * as a square at 101/335 of the container width. updateStickerLayout turns these into left and top
 * margins that keep clear of the edging border. The edging width is read when a position is
 * applied, so set it first.
 */
package com.taltato.cardservice.brarefen.sticker

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import widget.settings.LayoutDirectionHelper
import widget.settings.NtWidgetLog
import app.sticker3.StickerResourceHelper

class StickerView : FrameLayout {
    /**
     * Background scope for the permission grant in setStickerUri(String); SupervisorJob keeps one
     * failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var context: Context
    private lateinit var stickerIcon: ImageView
    /**
     * Pixel border kept free on every side of the container, truncated to Int when the margins are
     * computed.
     */
    private var viewEdgingWidth: Double = 0.0

    constructor(context: Context) : super(context){
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super (context, attrs) {
        initView(context)
    }

    private fun initView(context: Context) {
        this.context = context
        this.stickerIcon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // START is only the initial gravity; updateStickerLayout replaces it with a
        // direction-dependent value.
        addView(stickerIcon, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.START
        })
    }

    fun setViewEdgingWidth(edgingWidth: Double) {
        this.viewEdgingWidth = edgingWidth
    }

    companion object

    // positions the sticker and, if a uri is given, loads it
    private fun setSticker(stickerUri: Uri?, percentX: Float, percentY: Float) {
        Log.d("Share", "setSticker percentX: $percentX, percentY: $percentY")
        // Posting runs after layout, when width and height are non-zero; run earlier, the sticker
        // would be sized 0 by 0.
        this.post {
            applyPercentPosition(percentX, percentY)
            stickerUri?.let {
                setStickerUri(it)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Re-raised on every layout so the sticker stays drawn above any children added after it.
        bringChildToFront(this.stickerIcon)
    }

    fun setStickerImage(resId: Int) {
        Log.d("CustomStickerView", "setStickerImage resId: $resId")
        this.stickerIcon.setImageResource(resId)
    }

    fun setStickerPosition(percentX: Float, percentY: Float) {
        Log.d("Share", "setStickerPosition percentX: $percentX, percentY: $percentY")
        // Same deferral as setSticker, but only moves the sticker without loading an image.
        this.post {
            applyPercentPosition(percentX, percentY)
        }
    }

    private fun applyPercentPosition(percentX: Float, percentY: Float) {
        // correct percent position
        val realPercentX = percentX.coerceAtLeast(0.0f).coerceAtMost(1.0f)
        val realPercentY = percentY.coerceAtLeast(0.0f).coerceAtMost(1.0f)
        // Sticker side scales with container width, e.g. 670 px wide gives 670 / 335 * 101 = 202
        // px; height is not considered.
        val width = (this.width / 335.0f * 101).roundToInt()
        // use an edge to adjust view
        updateStickerLayout(
            stickerIcon,
            realPercentX,
            realPercentY,
            width,
            width,
            this.width,
            this.height,
            viewEdgingWidth.toInt()
        )
    }

    private fun updateStickerLayout(
        image: ImageView,
        percentX: Float,
        percentY: Float,
        stickerWidth: Int,
        stickerHeight: Int,
        containerWidth: Int,
        containerHeight: Int,
        edgingWidth: Int
    ) {
        val realMargin: Number
        // Clamped into [edging, container − edging − sticker], e.g. 670 wide, 202 sticker, 10
        // edging, percentX 0.5 gives 234, kept as is; percentX 0 gives 0, raised to 10. If the
        // container is too narrow for both edges, the lower bound is checked first and wins.
        val calculateMarginX = (containerWidth - stickerWidth) * percentX
        realMargin = if (calculateMarginX < edgingWidth) {
            edgingWidth
        } else if (calculateMarginX > containerWidth - edgingWidth - stickerWidth) {
            containerWidth - edgingWidth - stickerWidth
        } else {
            calculateMarginX
        }

        // Vertical margin follows the same clamp, using container and sticker heights.
        val calculateMarginY = (containerHeight - stickerHeight) * percentY
        val adjustedMarginY: Number = when {
            calculateMarginY < edgingWidth -> edgingWidth
            calculateMarginY > containerHeight - edgingWidth - stickerHeight -> containerHeight - edgingWidth - stickerHeight
            else -> calculateMarginY
        }

        val layoutParams = (image.layoutParams as LayoutParams).apply {
            this.width = stickerWidth
            this.height = stickerHeight
        }
        NtWidgetLog.instance.info("CustomStickerView", "jd changeMarginByPercentXY, layoutParams:$layoutParams, marginStart:$realMargin, marginEnd:$adjustedMarginY," +
                " percentX:$percentX,percentY:$percentY, stickWidth:$stickerWidth,containerWidth:$containerWidth,borderWidth:$edgingWidth")
        layoutParams.gravity = if (LayoutDirectionHelper.isLtr(context)) {
            Gravity.START
        } else {
            Gravity.END
        }
        // Clamped X goes to the left margin and Y to the top margin; the right and bottom margins
        // are reset to 0.
        layoutParams.setMargins(realMargin.toInt(), adjustedMarginY.toInt(), 0, 0)
        image.layoutParams = layoutParams
    }

    // hands the sticker uri to the resource helper in a coroutine
    fun setStickerUri(uri: String) {
        // The grant runs on the IO dispatcher and is not awaited, so this returns before it
        // finishes.
        scope.launch {
            StickerResourceHelper.grantStickerUriPermission(
                context, uri
            )
        }
    }

    /**
     * A null uri is only logged. Glide with the application context ties the load to the
     * application rather than to an Activity, and decodes at 101 by 101 whatever the laid-out
     * sticker size.
     */
    fun setStickerUri(uri: Uri?) {
        NtWidgetLog.instance.info(
            "CustomStickerView",
            "setStickerUri uri = " + uri + "}"
        )
        uri?.let {
            Glide.with(this.context.applicationContext)
                .load(uri)
                .override(101, 101)
                .into(this.stickerIcon)
        }
    }

    fun setStickerVisible(visible: Boolean) {
        NtWidgetLog.instance.info(
            "CustomStickerView",
            "setStickerVisible visible = $visible"
        )
        // GONE also removes the sticker from layout, unlike INVISIBLE.
        this.stickerIcon.visibility = if (visible) View.VISIBLE else View.GONE
    }

}
