/*
 * A FrameLayout that stacks a draggable sticker over a background image and a user avatar, with
 * sizes and margins read from XML attributes in dp. Callers pass an InteractionPreviewBean to
 * setStickContainerInfo, which loads the avatar and background through Glide and, only when type
 * is 2, resolves a StickInfo and places the sticker by percentage. obtainStickLocation reads the
 * sticker position back as percentages. Positioning, outline and avatar bounds are posted so they
 * run after layout gives the views real sizes, and callBack reports whether a sticker was placed
 * or cleared.
 */
package com.taltato.hearthstone.photo.brarefen.interaction.ui

import android.content.Context
import android.graphics.Outline
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.AppLogger
import com.taltato.hearthstone.photo.brarefen.interaction.bean.InteractionPreviewBean
import com.taltato.hearthstone.photo.utils.DisplayUtils
import databinding.StickContainerBinding
import model.StickInfo
import loader.StickImageLoader

class StickContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    private val TAG: String = "StickContainer"

    private var _binding: StickContainerBinding? = null
    /**
     * Throws if read before initViews; the constructor sets _binding and nothing here clears it.
     */
    private val binding: StickContainerBinding
        get() = _binding!!
    /**
     * Remembers the last placed sticker so a repeated bean with the same id keeps the current drag
     * position instead of resetting it.
     */
    private var lastStickInfo: StickInfo? = null
    /**
     * An empty code means no sticker; obtainStickLocation then reports the centre, 0.5 by 0.5.
     */
    private var stickCode: String = ""
    private var shareImageId: String = ""
    /**
     * Radius in dp; the default of -1 leaves the container unclipped because applyOutline acts
     * only on positive values.
     */
    private var corner: Float = -1f
    /**
     * Called with true after each placement and with false when the sticker is cleared.
     */
    private var callBack: (Boolean) -> Unit = {}

    // 默认尺寸配置（单位dp）
    private var stickerWidth: Float = 64f
    private var stickerHeight: Float = 64f
    private var userAvatarWidth: Float = 53f
    private var userAvatarHeight: Float = 53f
    private var userAvatarMarginEnd: Float = 20f
    private var userAvatarMarginBottom: Float = 20f

    private var showUserAvatar = true
    private var canDrag = true
    /**
     * Previous bean, compared against so an unchanged background URL is not loaded again.
     */
    private var lastBean: InteractionPreviewBean? = null


    init {
        // Defaults repeat the field initializers, and recycle must run once the values are copied
        // out.
        context.obtainStyledAttributes(attrs, R.styleable.StickContainer, defStyleAttr, defStyleRes).apply {
            // 读取所有属性
            canDrag = getBoolean(R.styleable.StickContainer_canDrag, true)
            corner = getFloat(R.styleable.StickContainer_corner, -1f)
            stickerWidth = getFloat(R.styleable.StickContainer_stickerWidth, 64f)
            stickerHeight = getFloat(R.styleable.StickContainer_stickerHeight, 64f)
            userAvatarWidth = getFloat(R.styleable.StickContainer_userAvatarWidth, 53f)
            userAvatarHeight = getFloat(R.styleable.StickContainer_userAvatarHeight, 53f)
            userAvatarMarginEnd = getFloat(R.styleable.StickContainer_userAvatarMarginEnd, 20f)
            userAvatarMarginBottom = getFloat(R.styleable.StickContainer_userAvatarMarginBottom, 20f)
            showUserAvatar = getBoolean(R.styleable.StickContainer_showUserAvatar, true)
            recycle()
        }

        // 初始化视图
        initViews()
    }

    /**
     * The sticker is made INVISIBLE rather than GONE, so it stays in layout while its image loads
     * and its position is applied on a later frame.
     */
    fun setStickCode(bean: StickInfo) {
        val percentX = bean.percentX
        val percentY = bean.percentY
        Log.d(
            TAG,
            "dev setStickCode:$this , percentX:$percentX, percentY:$percentY,"
        )
        stickCode = bean.code
        binding.ivStick.visibility = View.INVISIBLE

        StickImageLoader.loadStick(context, bean.code, binding.ivStick)
        postStickPosition(bean.percentX, bean.percentY)
    }

    /**
     * Swaps only the image and keeps the current percent position: a sticker at 0.3 by 0.7 with
     * code A stays at 0.3 by 0.7 with code B. With no sticker yet, it lands at the centre.
     */
    fun setStickCode(stickCode: String) {
        if (this.stickCode == stickCode) return
        val preInfo = obtainStickLocation()
        Log.d(
            TAG,
            "dev setStickCode, stickCode:$stickCode, preStickCode:${preInfo.code}, percentX:${preInfo.percentX}, percentY:${preInfo.percentY}"
        )
        setStickCode(
            StickInfo(
                shareImageId, stickCode, preInfo.percentX, preInfo.percentY
            )
        )
    }

    // 将dp转换为像素值
    private fun dpToPx(dp: Float): Float {
        // The dp value is truncated to an Int first, so 53.9 dp is treated as 53 dp.
        return DisplayUtils.dp2px(context, dp.toInt()).toFloat()
    }


    private fun initViews() {
        // 初始化ViewBinding
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching, then added explicitly as the only direct child.
        _binding = StickContainerBinding.inflate(inflater, this, false)
        addView(binding.root)


        binding.ivStick.setDragState(canDrag)

        // 应用sticker尺寸
        val stickLayoutParams = binding.ivStick.layoutParams.apply {
            width = dpToPx(stickerWidth).toInt()
            height = dpToPx(stickerHeight).toInt()
        }
        binding.ivStick.layoutParams = stickLayoutParams

        // 应用用户头像尺寸和边距
        val avatarLayoutParams = binding.userAvatarLayout.layoutParams.apply {
            width = dpToPx(userAvatarWidth).toInt()
            height = dpToPx(userAvatarHeight).toInt()
            (this as FrameLayout.LayoutParams).setMargins(
                0, 0, dpToPx(userAvatarMarginEnd).toInt(), dpToPx(userAvatarMarginBottom).toInt()
            )
        }
        binding.userAvatarLayout.layoutParams = avatarLayoutParams

        // 设置头像可见性
        binding.userAvatarLayout.visibility =
            if (showUserAvatar) View.VISIBLE else View.INVISIBLE
    }

    fun obtainStickLocation(): StickInfo {
        val stickView = binding.ivStick
        if (stickCode.isEmpty()) {
            return StickInfo(shareImageId, stickCode, 0.5f, 0.5f)
        }

        // The position is divided by the free space, not the full size: in a 400 px container with
        // a 100 px sticker at left 150, percentX is 150 / 300 = 0.5. A sticker as large as the
        // container gives NaN or Infinity.
        val percentX = stickView.left * 1.0f / (width - stickView.width)
        val percentY = stickView.top * 1.0f / (height - stickView.height)
        Log.d(
            TAG,
            "dev obtainStickImageLocation, left:$left, top:$top, ivStick.visiable:${stickView.visibility}, percentX:$percentX, percentY:$percentY"
        )
        return StickInfo(shareImageId, stickCode, percentX, percentY)
    }

    fun postStickPosition(percentX: Float, percentY: Float) {
        // Posted so width and height are measured before the percentages are turned into pixels.
        binding.root.post {
            applyPercentPosition(percentX, percentY)
        }
    }

    fun showHint() {
        binding.siStateHint.visibility = View.VISIBLE
    }

    fun setStickStateCallBack(callBack: (Boolean) -> Unit) {
        this.callBack = callBack
    }

    fun isStickVisible(): Boolean {
        return binding.ivStick.visibility == View.VISIBLE
    }

    /**
     * Any touch reaching the container hides the hint first; the event is still dispatched
     * normally, not consumed.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (binding.siStateHint.visibility == View.VISIBLE) {
            binding.siStateHint.visibility = View.GONE
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The sticker's bounds are the container minus its padding, in the container's own
        // coordinates.
        binding.ivStick.setParentRect(
            Rect(
                paddingStart,
                paddingTop,
                width - paddingEnd,
                height - paddingBottom
            )
        )

        // 更新障碍物矩形
        binding.userAvatarLayout.post {
            updateObstacleRect()
        }
        binding.root.post {
            applyOutline()
        }
    }

    private fun updateObstacleRect() {
        binding.userAvatarLayout.apply {
            Log.d(TAG, "onSizeChanged, it:$this, left:$left, top:$top")
            // 设置障碍物矩形（相对于StickContainer）
            binding.ivStick.setObstacleRect(
                Rect(
                    left,
                    top,
                    left + width,
                    top + height
                )
            )
        }
    }

    private fun applyOutline() {
        // The radius is converted from dp each time the outline is queried, and clipping is only
        // turned on here.
        if (corner > 0) {
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    outline?.setRoundRect(
                        0, 0, width, height, dpToPx(corner)
                    )
                }
            }
            clipToOutline = true
        }
    }

    private fun applyPercentPosition(percentX: Float, percentY: Float) {
        // callBack(true) fires even when setLocation is reached through a plain postStickPosition
        // call.
        binding.ivStick.setLocation(percentX, percentY, width, height)
        callBack(true)
    }


    fun setShareImageId(shareImageId: String) {
        this.shareImageId = shareImageId
    }

    fun setStickBackground(drawableId: Int) {
        binding.ivStickBackground.setImageResource(drawableId)
    }

    fun setStickContainerInfo(bean: InteractionPreviewBean) {
        AppLogger.log(TAG, "dev, setStickContainerInfo bean:$bean")
        // The background source is chosen in priority order: localImageUri, then
        // replaceSticker.shareImageUrl, then replaceImage.imageUrl. When all are empty nothing is
        // loaded and the old background stays.
        shareImageId = bean.shareImageId

        if (bean.avatarUri == null) {
            binding.ivUserAvatar.setImageResource(bean.defaultAvatar)
        } else {
            Glide.with(this)
                .load(bean.avatarUri)
                .d()
                .into(binding.ivUserAvatar)
        }
        val localImageUri = bean.localImageUri
        if (localImageUri.isNullOrEmpty()) {
            val shareImageUrl = bean.replaceSticker?.shareImageUrl
            if (!shareImageUrl.isNullOrEmpty()) {
                bean.replaceSticker?.shareImageUrl?.let {
                    if (it != lastBean?.replaceSticker?.shareImageUrl) {
                        Glide.with(context).load(it).into(binding.ivStickBackground)
                    }
                }
            } else {
                val imageUrl = bean.replaceImage?.imageUrl
                if (!imageUrl.isNullOrEmpty()) {
                    bean.replaceImage?.imageUrl?.let {
                        if (it != lastBean?.replaceImage?.imageUrl) {
                            Glide.with(context).load(it).into(binding.ivStickBackground)
                        }
                    }
                }
            }
        } else {
            // With no previous bean this compares against the string "null", so the first local
            // URI always loads. Exceptions thrown while starting the load are only logged.
            if (localImageUri != lastBean?.localImageUri.toString()) {
                try {
                    AppLogger.log(TAG, "dev, setStickContainerInfo localImageUri:${bean.localImageUri}")
                    Glide.with(context).load(localImageUri).into(binding.ivStickBackground)
                } catch (e: Throwable) {
                    AppLogger.log(TAG, "dev, setStickContainerInfo error:$e")
                }
            }
        }


        // Only type 2 carries a sticker. JSON in replaceSticker.extraInfo takes precedence over
        // stickerInfo, and any parse error becomes null through runCatching, which is handled as
        // no sticker.
        if (bean.type == 2) {
            val stickInfo = runCatching {
                if (bean.replaceSticker != null) {
                    val replaceExtra: String? = bean.replaceSticker?.extraInfo
                    if (replaceExtra != null) {
                        Gson().fromJson(
                            replaceExtra,
                            StickInfo::class.java
                        )
                    } else {
                        null
                    }
                } else {
                    bean.stickerInfo?.let { stickInfo ->
                        StickInfo(
                            id = stickInfo.id,
                            code = stickInfo.stickName,
                            percentX = stickInfo.percentX,
                            percentY = stickInfo.percentY
                        )
                    }
                }
            }.getOrNull()
            stickCode = stickInfo?.code ?: ""
            if (stickCode.isEmpty()) {
                binding.ivStick.visibility = View.GONE
                callBack(false)
                lastStickInfo = null
            } else {
                // A sticker whose id matches the last one is not re-placed, so the user's drag
                // survives, although stickCode has already been updated.
                stickInfo?.takeIf {
                    it.id != lastStickInfo?.id
                }?.let {
                    setStickCode(it)
                }
                lastStickInfo = stickInfo
            }
        } else {
            stickCode = ""
            binding.ivStick.visibility = View.GONE
            callBack(false)
            lastStickInfo = null
        }
        // Stored after all comparisons so the next call diffs against this bean.
        lastBean = bean

    }

    fun setStickMoveCallBack(callBack: () -> Unit) {
        binding.ivStick.setStickMoveCallBack(callBack)
    }

    fun setStickShow(isShow: Boolean) {
        // isVisible switches between VISIBLE and GONE, unlike the avatar toggle below, which uses
        // INVISIBLE.
        binding.ivStick.isVisible = isShow
    }

    fun setUserAvatarShow(isShow: Boolean) {
        binding.userAvatarLayout.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
    }

    companion object

}
