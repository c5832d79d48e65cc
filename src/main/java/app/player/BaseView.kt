/*
 * Builds a JSON description of an Android View that can be sent elsewhere and replayed as calls.
 * The constructor writes the name, label and view_type keys. Each setter then writes one key on
 * the shared JSON object, so a second call to the same setter replaces the earlier value. Only
 * runMethod appends instead: it adds MethodInvokeInfo entries to an invoke array, which exists
 * only after the first runMethod call. Subclasses add setters for their own widget types on the
 * same object.
 */
package app.player

import android.view.ViewGroup
import app.intent.BundleTypeCodes
import app.intent.EventCodes
import org.json.JSONArray
import variants.ViewKeys

/**
 * 对应 Android 原生类 [android.view.View]
 */
open class BaseView(
    id: Int,
    viewType: String = "view"
) : JsonObjectBase() {
    // 首次使用时创建，并放入 "invoke" 字段
    private val lazyArray by lazy { initArray() }

    /**
     * Runs before any subclass setter, so every descriptor carries these three keys even if no
     * setter is ever called.
     */
    init {
        with(getJson()) {
            put(ViewKeys.name, EventCodes.viewCode)
            put(ViewKeys.label, id)
            put("view_type", viewType)
        }
    }

    /**
     * Called once by the lazy delegate, so the array is attached under invoke exactly once and
     * later runMethod calls append to that same instance.
     */
    private fun initArray(): JSONArray {
        return JSONArray().also {
            getJson().put("invoke", it)
        }
    }

    /**
     * Each call adds one entry, so calling the same method twice records two invocations in order;
     * params reach addParams in the order given.
     */
    fun runMethod(method: String, vararg params: Pair<Class<*>, Any?>) {
        val invokeMethodInfo = MethodInvokeInfo()
        invokeMethodInfo.setInvokeMethod(method)
        invokeMethodInfo.addParams(*params)
        lazyArray.put(invokeMethodInfo)
    }

    fun setAnimationDrawable(animDrawableInfo: AnimDrawableInfo) {
        getJson().put("setAnimationDrawable", animDrawableInfo)
    }

    fun setBackgroundResource(resId: Int) {
        getJson().put("setBackgroundResource", resId)
    }

    fun setBackgroundTintList(colorList: Int) {
        getJson().put("setBackgroundTintList", colorList)
    }

    fun setContentDescription(contentDescription: String) {
        getJson().put("setContentDescription", ParamInfo(BundleTypeCodes.getStringCode(), contentDescription))
    }

    fun setHeight(height: Int) {
        // Maps the two layout constants to their XML names and any other value to its decimal
        // text. For example, MATCH_PARENT (-1) gives match_parent and 48 gives "48".
        val heightStr = when (height) {
            ViewGroup.LayoutParams.WRAP_CONTENT -> "wrap_content"
            ViewGroup.LayoutParams.MATCH_PARENT -> "match_parent"
            else -> "$height"
        }
        setLayoutHeight(heightStr)
    }

    fun setLayoutHeight(layoutHeight: String) {
        getJson().put("layout_height", layoutHeight)
    }

    fun setWidth(width: Int) {
        val widthStr = when (width) {
            ViewGroup.LayoutParams.WRAP_CONTENT -> "wrap_content"
            ViewGroup.LayoutParams.MATCH_PARENT -> "match_parent"
            else -> "$width"
        }
        setLayoutWidth(widthStr)
    }

    fun setLayoutWidth(layoutWidth: String) {
        getJson().put("layout_width", layoutWidth)
    }

    fun setMarginBottom(marginBottom: Int) {
        getJson().put("layout_marginBottom", marginBottom)
    }

    fun setMarginEnd(marginEnd: Int) {
        getJson().put("layout_marginEnd", marginEnd)
    }

    fun setMarginRight(marginRight: Int) {
        getJson().put("layout_marginRight", marginRight)
    }

    fun setMarginStart(marginStart: Int) {
        getJson().put("layout_marginStart", marginStart)
    }

    fun setMarginTop(marginTop: Int) {
        getJson().put("layout_marginTop", marginTop)
    }

    fun setPaddingBottom(paddingBottom: Int) {
        getJson().put("paddingBottom", paddingBottom)
    }

    fun setPaddingLeft(paddingLeft: Int) {
        getJson().put("paddingLeft", paddingLeft)
    }

    fun setPaddingRight(paddingRight: Int) {
        getJson().put("paddingRight", paddingRight)
    }

    fun setPaddingTop(paddingTop: Int) {
        getJson().put("paddingTop", paddingTop)
    }

    fun setUpdateTimeStamp(timeStamp: Long) {
        getJson().put("setUpdateTimeStamp", ParamInfo(BundleTypeCodes.getLongCode(), timeStamp))
    }

    fun setVisibility(visibility: Int) {
        getJson().put("setVisibility", visibility)
    }
}
