package app.player

import app.intent.EventCodes
import variants.PendingIntentKeys

/**
 * 待定意图信息基类。
 * 封装了创建待定意图（PendingIntent）所需的抽象属性，子类可根据组件类型分为 Activity 和 Service。
 */
sealed class PendingIntentInfo : JsonObjectBase() {

    /**
     * 设置点击事件后是否需要触发回调。
     */
    fun setClickCallback(callback: Boolean) {
        // Written only when called. Otherwise the key is absent.
        this.json.put("clickCallback", callback)
    }

    @set:JvmName("updateClickCallback")
    var isClickCallback: Boolean
        get() = json.optBoolean("clickCallback")
        set(value) = setClickCallback(value)

    /**
     * 启动 Activity 类型的待定意图配置类。
     *
     * @param code 请求码。
     * @param intentInfo 意图配置信息。
     * @param flag 待定意图启动标志。
     * @param bundleInfo 附加的参数包，可为空。
     * @param useLocalTransition 写入 callRemote 字段的值。
     * @param showTransition 是否显示启动动画。
     */
    class ActivityIntentInfo(
        code: Int,
        intentInfo: IntentData,
        flag: Int,
        bundleInfo: BundleParams?,
        useLocalTransition: Boolean,
        showTransition: Boolean
    ) : PendingIntentInfo() {
        init {
            this.json.put(PendingIntentKeys.key(), EventCodes.pendingIntent)
            // intentType 0 marks the Activity variant, and ServiceIntentInfo uses 1.
            this.json.put("intentType", 0)
            this.json.put("requestCode", code)
            // The IntentData is stored as the object itself, so extras added to it after this
            // point still appear.
            this.json.put("intent", intentInfo)
            this.json.put("flags", flag)
            // callRemote receives useLocalTransition exactly as passed, with no inversion.
            this.json.put("callRemote", useLocalTransition)
            this.json.put("launchAnimation", showTransition)
            // The bundle key is omitted when no bundle is given.
            bundleInfo?.let { this.json.put("bundle", bundleInfo) }
        }
    }

    /**
     * 待定意图构建工厂。
     * 用于生产构建 Activity 与 Service 类型 PendingIntent 的配置对象实例。
     */
    companion object PendingIntentFactory {
        val factory: PendingIntentFactory get() = this

        fun create(requestCode: Int, intentInfo: IntentData, mutability: Int, isActivity: Boolean = true): PendingIntentInfo =
            if (isActivity) createActivityInfo(requestCode, intentInfo, mutability) else createServiceInfo(requestCode, intentInfo, mutability, false)

        // The host protocol has no broadcast type (0 activity, 1 service); the one caller's intent opens an activity.
        fun createBroadcastInfo(code: Int, intentInfo: IntentData, flag: Int) = createActivityInfo(code, intentInfo, flag)

        /**
         * 创建 Activity 待定意图配置信息。
         *
         * @param code 请求码。
         * @param intentInfo 意图配置信息。
         * @param flag 启动标志。
         * @param bundleInfo 附加 Bundle。
         * @param useLocalTransition 写入 callRemote 字段的值。
         * @param showTransition 是否显示启动动画。
         * @return ActivityIntentInfo 实例。
         */
        fun createActivityInfo(
            code: Int,
            intentInfo: IntentData,
            flag: Int,
            bundleInfo: BundleParams? = null,
            useLocalTransition: Boolean = false,
            showTransition: Boolean = true
        ): PendingIntentInfo.ActivityIntentInfo {
            // By default there is no extra bundle, callRemote is false and the launch animation is
            // shown.
            return PendingIntentInfo.ActivityIntentInfo(
                code,
                intentInfo,
                flag,
                bundleInfo,
                useLocalTransition,
                showTransition
            )
        }

        /**
         * 创建 Service 待定意图配置信息。
         *
         * @param code 请求码。
         * @param intentInfo 意图配置信息。
         * @param flag 启动标志。
         * @param useLocalTransition 写入 callRemote 字段的值。
         * @return ServiceIntentInfo 实例。
         */
        fun createServiceInfo(
            code: Int,
            intentInfo: IntentData,
            flag: Int,
            useLocalTransition: Boolean
        ): PendingIntentInfo.ServiceIntentInfo {
            // The Service variant takes no bundle and writes no launchAnimation field.
            return PendingIntentInfo.ServiceIntentInfo(code, intentInfo, flag, useLocalTransition)
        }
    }

    /**
     * 启动 Service 类型的待定意图配置类。
     *
     * @param code 请求码。
     * @param intentInfo 意图配置信息。
     * @param flag 待定意图启动标志。
     * @param useLocalTransition 写入 callRemote 字段的值。
     */
    class ServiceIntentInfo(
        code: Int,
        intentInfo: IntentData,
        flag: Int,
        useLocalTransition: Boolean
    ) : PendingIntentInfo() {
        init {
            this.json.put(PendingIntentKeys.key(), EventCodes.pendingIntent)
            this.json.put("intentType", 1)
            this.json.put("requestCode", code)
            this.json.put("intent", intentInfo)
            this.json.put("flags", flag)
            this.json.put("callRemote", useLocalTransition)
        }
    }
}
