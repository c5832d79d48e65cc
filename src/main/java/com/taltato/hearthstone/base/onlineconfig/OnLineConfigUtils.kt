/*
 * Keeps one shared widget configuration, chosen by version number from a copy bundled in the app's
 * raw resources and from arrays delivered by the online config bridge for NT_widget_config. init
 * registers an observer for pushed updates, then launches grabConfigs, which loads the bundled
 * copy and pulls the current online array. Every source ends in the same check: a candidate
 * replaces currentConfig only when its version is strictly higher, so arrival order does not
 * matter. Getters read currentConfig without locking and return null or a default until a config
 * is accepted.
 */
package com.taltato.hearthstone.base.onlineconfig

import android.content.Context
import android.content.res.Resources
import app.onlineconfig.bridge.ConfigGrabberWrapper
import app.onlineconfig.bridge.ConfigObserverWrapper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.CardLabLogger
import unnamed.AppDispatchers
import kotlinx.coroutines.launch
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import org.json.JSONArray
import org.json.JSONObject

/**
 * 在线配置工具类
 */
object OnLineConfigUtils {
    private const val MODULE_NAME = "NT_widget_config"
    private const val KEY_CONTENT = "content"
    private const val VERSION_INVALID = -1

    /**
     * Volatile so getters on any thread see the latest accepted config; writes happen only inside
     * synchronized(this) after a version check.
     */
    @Volatile
    private var currentConfig: WidgetConfig? = null

    private const val TAG = "OnLineConfigUtils"

    private var observer: ConfigObserverWrapper? = null

    /**
     * 获取当前apk内置的本地配置
     * onlineconfig SDK返回的jsonArray数组，只会取第一条
     */
    private fun getLocaleConfigs(context: Context): WidgetConfig? {
        val fis: InputStream
        var config: WidgetConfig? = null
        try {
            fis = context.resources.openRawResource(R.raw.widget_online_config)
            val reader = InputStreamReader(fis)
            // The reader is closed by parseConfigFromReader, not here.
            config = parseConfigFromReader(reader)
        } catch (e: Resources.NotFoundException) {
            CardLabLogger.errorTagged(TAG, "getLocaleConfigs -> NotFoundException -> ${e.message}")
        }
        return config
    }

    private fun getVersion(result: WidgetConfig?): Int {
        // A missing config or version counts as -1, so any config with version 0 or above beats an
        // empty slot; e.g. local version 3 against a null current gives 3 > -1 and is accepted.
        return result?.version ?: VERSION_INVALID
    }

    /**
     * 从在线配置服务获取配置信息
     * onlineconfig SDK返回的jsonArray数组，只会取第一条
     * 1. 从内置的本地配置文件获取配置
     * 2. 从配置更新服务获取配置
     * 3. 对比配置 取版本号最高的配置信息
     */
    internal fun grabConfigs(context: Context) {
        // 先从内置的本地配置文件获取配置
        val localConfig = getLocaleConfigs(context)
        synchronized(this) {
            // Strict comparison: an equal version keeps the config already held.
            if (getVersion(localConfig) > getVersion(currentConfig)) {
                currentConfig = localConfig
            }
        }
        // 从配置更新服务获取配置，如果版本号高于本地配置，就覆盖更新

        kotlin.runCatching {
            // Exceptions from creating the grabber or grabbing are logged and leave the local or
            // earlier config in place.
            val grabber = ConfigGrabberWrapper(context, MODULE_NAME)
            val jsonArray = grabber.grabConfig()
            jsonArray?.let { updateConfigs(it) }
        }.onFailure { e ->
            CardLabLogger.error("Init online config fail!\uff0ce: $e")
        }
    }

    /**
     * 从在线配置服务获取的json string 解析成配置对象
     * onlineconfig SDK返回的jsonArray数组，只会取第一条
     */
    private fun parseConfigFromJsonString(jsonString: String): WidgetConfig? {
        return try {
            val configBean = Gson().fromJson(jsonString, WidgetOnlineConfigBean::class.java)
            // Only the first element of content is used; an empty list makes first() throw, which
            // the catch below turns into null.
            configBean?.content?.first()
        } catch (e: Exception) {
            CardLabLogger.errorTagged(TAG, "parseConfigFromJsonString -> Exception -> ${e.message}")
            null
        }
    }

    /**
     * 从内置的本地配置文件解析成配置对象
     * onlineconfig SDK返回的jsonArray数组，只会取第一条
     */
    private fun parseConfigFromReader(reader: Reader): WidgetConfig? {
        var config: WidgetConfig? = null
        try {
            // Only JsonParseException is caught; the finally block closes the reader on every
            // path.
            val configBean = Gson().fromJson(reader, WidgetOnlineConfigBean::class.java)
            config = configBean?.content?.first()
        } catch (e: JsonParseException) {
            CardLabLogger.errorTagged(TAG, "parseConfigFromReader -> JsonParseException -> ${e.message}")
        } finally {
            try {
                reader.close()
            } catch (e: IOException) {
                CardLabLogger.errorTagged(TAG, "parseConfigFromReader -> IOException -> ${e.message}")
            }
        }
        return config
    }

    /**
     * 使用JsonArray 反序列化时，这里只取数组0号位
     */
    internal fun updateConfigs(jsonArray: JSONArray) {
        // Wraps the array as {"content": [...]} so it matches the shape WidgetOnlineConfigBean
        // expects, the same shape the bundled file is parsed into.
        val contentObject = JSONObject().apply {
            put(KEY_CONTENT, jsonArray)
        }
        val newConfig = parseConfigFromJsonString(contentObject.toString())
        CardLabLogger.infoTagged(
            TAG,
            "updateConfigs -> newConfig version is ${getVersion(newConfig)}, " +
                    "currentConfig version is ${getVersion(currentConfig)}"
        )

        // 比对 并且更新currentConfig对象
        synchronized(this) {
            // Check and assignment share one lock so two concurrent updates cannot interleave and
            // leave a lower version in place.
            if (getVersion(newConfig) > getVersion(currentConfig)) {
                currentConfig = newConfig
            }
        }
    }

    /**
     * 获取当前配置中，日历事件白名单
     */
    fun getDateWhiteEventListInCalendar(): List<String>? {
        return currentConfig?.dateConfig?.calendarEventList
    }

    /**
     * 获取当前配置中 媒体卡片黑名单配置列表
     */
    fun getMediaPlayerBlackListPkg(): List<String>? {
        return currentConfig?.mediaConfig?.appBlackList
    }

    /**
     * 获取当前配置中 屏幕使用时长卡片过滤应用列表
     */
    fun getScreenTimeAppFilterList(): List<String>? {
        return currentConfig?.screenTimeConfig?.appFilterList
    }

    fun isNeedToFetchNewsSkipDialogConfig(): Boolean {
        // Defaults to true when no config or news section has been accepted.
        return currentConfig?.newsConfig?.fetchDialogConfig ?: true
    }

    /**
     * Copies each field of the third-party section into a new ThirdPartyIntentConfig; with no
     * config every field is null, but an object is still returned.
     */
    fun getThirdPartyIntentInfo(): ThirdPartyIntentConfig {
        val config = currentConfig?.thirdPartyIntentConfig
        val packageName = config?.packageName
        val className = config?.className
        val baseUri = config?.baseUri
        val packageNameArray = config?.packageNameArray
        val classNameArray = config?.classNameArray
        val baseUriArray = config?.baseUriArray
        val queryArray = config?.queryArray
        val versionCode = config?.versionCode
        return ThirdPartyIntentConfig(
            packageName,
            className,
            baseUri,
            packageNameArray,
            classNameArray,
            baseUriArray,
            queryArray,
            versionCode
        )
    }

    fun init(context: Context) {
        // 注册在线配置监听，收到新配置时更新
        observer = kotlin.runCatching {
            // If constructing the observer throws, the error is logged, observer stays null and
            // registration is skipped.
            ConfigObserverWrapper(
                context,
                null,
                { jsonArray ->
                    jsonArray?.run {
                        // The callback only launches the update on the app scope and returns; a
                        // null array is ignored.
                        AppDispatchers.appScope().launch {
                            updateConfigs(this@run)
                        }
                    }
                },
                MODULE_NAME
            )
        }.onFailure { e ->
            CardLabLogger.error("Init online config fail!\uff0ce: $e")
        }.getOrNull()
        observer?.register()

        // 获取云端配置
        AppDispatchers.appScope().launch {
            // The observer is registered before this grab starts, so an update pushed meanwhile
            // still passes through the same version check.
            OnLineConfigUtils.grabConfigs(context)
        }
    }
}
