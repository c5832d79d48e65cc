/*
 * A board that holds a sticker image and a user avatar, both taken from an inflated binding.
 * Attributes read at construction fix the sticker and avatar sizes in dp, whether the sticker may
 * be dragged, and the corner radius. onSizeChanged then gives the sticker view its padded bounds
 * and passes the avatar's rectangle to setObstacleRect. setStickContainerInfo and setStickCode
 * load a sticker by name and place it at fractional x and y positions, and getStickLocation reads
 * the position back as the same fractions. visibilityCallback reports true after a sticker is
 * positioned and false when setStickContainerInfo removes it.
 */
package com.taltato.hearthstone.base.brarefen.interaction.view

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
import androidx.core.view.isInvisible
import com.bumptech.glide.Glide
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickContainerInfo
import com.taltato.hearthstone.base.brarefen.interaction.bean.StickInfoBean
import com.taltato.hearthstone.common.AppLogger
import app.share.binding.StickLayoutBinding
import telveria.loadStickerInto
import app.util.DisplayHelpers

internal class StickContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val tag = StickContainer::class.java.simpleName

    private lateinit var binding: StickLayoutBinding //容器binding
    /**
     * An empty name means no sticker is set. getStickLocation then returns the center position.
     */
    private var stickName: String = ""
    //container属性
    private var corner = -1f //圆角
    private var visibilityCallback: ((Boolean) -> Unit) = {} // 背板view的显示隐藏通知回调

    //帖子控件
    private var stickerWidth = 64f
    private var stickerHeight = 64f
    //头像
    private var avatarWidth = 53f
    private var avatarHeight = 53f
    private var avatarMarginEnd = 20f //头像右边距
    private var avatarMarginBottom = 20f //头像底边距

    //是否显示头像
    private var showUserAvatar = true
    //默认xml时，可以拖动
    private var canDrag = true

    //帖子相关信息
    private var stickInfo: StickInfoBean?= null

    init{
        val array = context.obtainStyledAttributes(attrs, R.styleable.StickContainer, defStyleAttr, defStyleRes)
        canDrag = array.getBoolean(R.styleable.StickContainer_canDrag, true)//默认可拖动
        corner = array.getFloat(R.styleable.StickContainer_corner, -1f)
        stickerWidth = array.getFloat(R.styleable.StickContainer_stickerWidth, 64f)
        stickerHeight = array.getFloat(R.styleable.StickContainer_stickerHeight, 64f)
        avatarWidth = array.getFloat(R.styleable.StickContainer_userAvatarWidth, 53f)
        avatarHeight = array.getFloat(R.styleable.StickContainer_userAvatarHeight, 53f)
        avatarMarginEnd = array.getFloat(R.styleable.StickContainer_userAvatarMarginEnd, 20f)
        avatarMarginBottom = array.getFloat(R.styleable.StickContainer_userAvatarMarginBottom, 20f)
        showUserAvatar = array.getBoolean(R.styleable.StickContainer_showUserAvatar, true)
        array.recycle()
        initViews()
    }

    private fun dpToPx(dp: Float): Float {
        return DisplayHelpers.dpToPx(context, dp.toInt()).toFloat()
    }

    private fun initViews() {
        val inflater = LayoutInflater.from(context)
        binding = StickLayoutBinding.inflate(inflater, this, false)
        // The binding is inflated with attachToRoot false and added explicitly, so binding.root
        // becomes a direct child of this FrameLayout.
        addView(binding.root)
        //设置帖子能否拖动
        binding.ivStick.setDragState(canDrag)
        //帖子控件
        binding.ivStick.layoutParams = binding.ivStick.layoutParams.apply {
            width = dpToPx(stickerWidth).toInt()
            height = dpToPx(stickerHeight).toInt()
        }
        //用户头像
        binding.userContainer.layoutParams = binding.userContainer.layoutParams.apply {
            width = dpToPx(avatarWidth).toInt()
            height = dpToPx(avatarHeight).toInt()
            (this as LayoutParams).setMargins(
                0,
                0,
                dpToPx(avatarMarginEnd).toInt(),
                dpToPx(avatarMarginBottom).toInt()
            )
        }
        // Uses INVISIBLE rather than GONE, so a hidden avatar still takes its space and its bounds
        // still feed the obstacle rectangle.
        binding.userContainer.isInvisible = showUserAvatar.not()
    }

    /*
   * 获取StickContainer中Stick相对于底部背板的位置
   * */
    fun getStickLocation(): StickInfoBean {
        val ivStick = binding.ivStick
        if (stickName.isEmpty()) {
            return StickInfoBean().apply {
                this.stickName = this@StickContainer.stickName
                this.percentX = 0.5f
                this.percentY = 0.5f
            }
        }
        // The fraction is of the travel range, not the full width. In a 300 px container, a 100 px
        // sticker with left 50 gives 50 / 200 = 0.25, and left 200 gives 1.
        val percentX = (ivStick.left * 1.0f) / (this.width - ivStick.width).toFloat()
        val percentY = (ivStick.top * 1.0f) / (this.height - ivStick.height).toFloat()
        Log.d(
            tag,
            "dev obtainStickImageLocation, left:${this.left}, top:${this.top}, ivStick.visiable:${ivStick.visibility}, percentX:$percentX, percentY:$percentY"
        )
        return StickInfoBean().apply {
            this.stickName = this@StickContainer.stickName
            this.percentX = percentX
            this.percentY = percentY
        }
    }

    /*帖子相关*/

    fun setStickPosition(percentX: Float, percentY: Float) {
        // Posted so the container's width and height are read when the queued action runs, not at
        // call time. The callback reports true only after setLocation has run.
        binding.root.post {
            binding.ivStick.setLocation(percentX, percentY, width, height)
            visibilityCallback.invoke(true)
        }
    }

    fun showHint() {
        binding.bubbleLayout.visibility = View.VISIBLE
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Any touch that reaches this container hides the hint bubble. The event still goes
        // through normal FrameLayout interception.
        if (binding.bubbleLayout.visibility == View.VISIBLE) binding.bubbleLayout.visibility =
            View.GONE
        return super.onInterceptTouchEvent(ev)
    }


    // 按圆角裁剪容器
    private class StickContainerOutlineProvider(
        private val container: StickContainer,
    ) :
        ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            outline?.apply {
                setRoundRect(
                    0,
                    0,
                    container.width,
                    container.height,
                    container.dpToPx(container.corner)
                )
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Movement bounds are in this container's own coordinates, inset by its padding.
        binding.ivStick.setParentRect(
            Rect(
                this@StickContainer.paddingStart, this@StickContainer.paddingTop,
                this@StickContainer.width - this@StickContainer.paddingEnd,
                this@StickContainer.height - this@StickContainer.paddingBottom
            )
        )
        // Posted so the avatar's left, top and size are read when the queued action runs, not
        // inside this size-change call.
        binding.userContainer.post {
            Log.d(
                tag,
                "onSizeChanged, it:${binding.userContainer}, left:${binding.userContainer.left}, top:${binding.userContainer.top}"
            )
            binding.ivStick.setObstacleRect(
                Rect(
                    (binding.userContainer.left),
                    (binding.userContainer.top),
                    (binding.userContainer.left + binding.userContainer.width),
                    (binding.userContainer.top + binding.userContainer.height)
                )
            )
        }

        binding.root.post {
            // Installs the rounded clip once the size is known. With corner at the -1 default, the
            // view keeps its normal outline.
            if (corner > 0) {
                outlineProvider = StickContainerOutlineProvider(this@StickContainer)
                clipToOutline = true
            }

        }
    }


    fun setVisibilityCallback(callBack: (Boolean) -> Unit) {
        this.visibilityCallback = callBack
    }

    /**
     * INVISIBLE counts as not shown, so this returns false while setStickCode is loading and
     * placing the image.
     */
    fun isStickShown(): Boolean {
        return binding.ivStick.visibility == View.VISIBLE
    }

    fun setStickContainerInfo(bean: StickContainerInfo) {
        AppLogger.debugTagged(tag, "dev, setStickContainerInfo bean:$bean")
        //1.设置用户头像
        val userAvatar = bean.userAvatar
        if (userAvatar != null) {
            val uri = userAvatar.uri
            if (uri == null) {
                //默认头像
                binding.userImage.setImageResource(userAvatar.defaultAvatar)
            } else {
                //非默认本地资源，使用Glide
                Glide.with(this).load(uri).circleCrop().into(binding.userImage)
            }
        }

        //2.设置stick，已有帖子，更新帖子
        if (bean.stickInfo == null || bean.stickInfo?.stickName.isNullOrEmpty()==true) {
            //删除
            stickName = ""
            binding.ivStick.visibility = View.GONE
            visibilityCallback.invoke(false)
            this@StickContainer.stickInfo = null
        } else {
            bean.stickInfo?.let {
                stickName = it.stickName
                if (stickName.isEmpty()) {
                    binding.ivStick.visibility = View.GONE
                    visibilityCallback.invoke(false)
                    this@StickContainer.stickInfo = null
                } else {
                    //需要更新帖子
                    if (it.jsonStr != stickInfo?.jsonStr) {
                        setStickCode(it)
                    }
                    // Stored after the comparison, so the next call compares against this bean.
                    this@StickContainer.stickInfo = it
                }
            }
        }
    }

    fun setStickMoveCallBack(callBack: () -> Unit) {
        binding.ivStick.setStickMoveCallBack(callBack)
    }
    /*
    * 设置是否显示帖子
    * @param isShow true: 显示，false: 不显示
    * */
    fun setStickShow(isShow :Boolean){
        // Only toggles visibility; visibilityCallback is not called here.
        binding.ivStick.visibility=  if (isShow) View.VISIBLE else View.GONE
    }
    /*
    * 设置是否显示用户头像
    * @param isShow true: 显示，false: 不显示
    * */
    fun setUserAvatarShow(isShow :Boolean){
        binding.userContainer.visibility =   if (isShow) View.VISIBLE else View.INVISIBLE
    }

    /*
    * 设置帖子
    *
    * @param bean:包括
    *   stickName : 帖子codeString
    *   percentX : x轴占比 0.5f,
    *   percentY : y轴占比 0.5f,
    *   jsonStr : 帖子json格式串
    * */
    fun setStickCode(bean: StickInfoBean) {
        Log.d(
            tag,
            "dev setStickCode:${this} , percentX:${bean.percentX}, percentY:${bean.percentY},"
        )
        stickName= bean.stickName
        // Hidden but still laid out while the image loads and setStickPosition places it.
        binding.ivStick.visibility = View.INVISIBLE
        val percentX = bean.percentX
        val percentY = bean.percentY
        context.loadStickerInto(
            bean.stickName,
            binding.ivStick,
        )
        setStickPosition(percentX, percentY)
    }

    //设置stickCode时，默认选用上一次的数据
    fun setStickCode(stickCode: String) {
        // The same code returns at once, so selecting the current sticker again keeps its
        // position.
        if (stickName == stickCode) return
        // The new sticker takes the old one's fractions. With no sticker yet, getStickLocation
        // returns 0.5 and 0.5, so the new sticker starts centered.
        val preStickCode = getStickLocation()
        Log.d(
            tag,
            "dev setStickCode, stickCode:$stickCode, preStickCode:${preStickCode.stickName}, percentX:${preStickCode.percentX}, percentY:${preStickCode.percentY}"
        )
        StickInfoBean().apply {
            this.stickName = stickCode
            this.percentX = preStickCode.percentX
            this.percentY = preStickCode.percentY
        }.let {
            setStickCode(it)
        }
    }
}
