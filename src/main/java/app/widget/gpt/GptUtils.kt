/*
 * Builds the launch PendingIntent and the choice entry for each card type of the assistant widget.
 * createPendingIntent reads third-party intent settings from online config and picks the package,
 * class and base URI for the card's index, falling back to built-in defaults. When the installed
 * app's version code exceeds the configured minimum, it rebuilds the intent with a URI extended by
 * the configured query pairs. createWidgetChoice pairs each card type with its icon, label and
 * that PendingIntent.
 */
package app.widget.gpt

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import app.player.BundleParams
import app.player.IntentData
import app.player.PendingIntentInfo
import com.taltato.hearthstone.R
import com.taltato.hearthstone.base.onlineconfig.OnLineConfigUtils
import com.taltato.hearthstone.common.CardLabLogger
import taltelin.WidgetChoice
import widget.settings.NtWidgetLog

object GptUtils {
    /**
     * Reads the installed version code of a package, 0 if it can't be read
     */
    private fun Context.getPackageVersionCode(packageName: String): Long {
        // Starting at 0 means a missing package or any thrown error leaves the result at 0.
        var versionCode = 0L
        runCatching {
            val packageInfo =
                packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            versionCode = packageInfo.longVersionCode

        }.onFailure {
            CardLabLogger.error("Init online config fail!\uff0ce: $it")
        }
        return versionCode
    }


    /**
     * index serves both as the position in each config array and as a CardType ordinal, so it must
     * be a valid ordinal; a null array, or an index past its end, falls back to the default value.
     */
    fun createPendingIntent(context: Context, widgetId: Int, index: Int): PendingIntentInfo {
        val remoteConfig = OnLineConfigUtils.getThirdPartyIntentInfo()
        NtWidgetLog.info("GPTUtils", "createPendingIntent getRemoteConfig: $remoteConfig")
        val minVersion = remoteConfig.versionCode
        val packageName =
            remoteConfig.packageNameArray?.getOrNull(index) ?: "com.openai.chatgpt"
        val className =
            remoteConfig.classNameArray?.getOrNull(index) ?: "com.openai.chatgpt.MainActivity"
        var baseUri =
            remoteConfig.baseUriArray?.getOrNull(index) ?: "https://chatgpt.com/conversation?entryPoint="
        val query = remoteConfig.queryArray

        // This default intent is kept whenever no minimum version is configured or the installed
        // version is not above that minimum.
        var intentData =
            IntentData(
                action = Intent.ACTION_MAIN,
                packageName = packageName,
                uri = Uri.parse("https://chatgpt.com/conversation?entryPoint=" + CardType.values()[index].name),
                className = className
            ).apply {
                // NEW_TASK lets the activity start from a non-activity context, and with
                // CLEAR_TASK any existing task of the target is cleared before launch.
                setFlag(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addCategory(Intent.CATEGORY_LAUNCHER)
            }

        if (minVersion != null) {
            val minVersionCode: Int = minVersion // min version
            val appVersion: Long = context.getPackageVersionCode("com.openai.chatgpt")
            // The comparison is strict: with minimum 100, an installed 100 keeps the default
            // intent and an installed 101 rebuilds it.
            if (appVersion > minVersionCode) {
                //replace uri
                query?.forEach { (key, value) ->
                    if (value != null && baseUri.isNotEmpty()) {
                        // Each pair appends its key, its value at index and an ampersand; e.g. key
                        // "a=" and value "x" add "a=x&". Pairs with a null value are skipped, and
                        // an empty base URI gets nothing appended.
                        baseUri += key + value[index] + "&"
                    }
                }

                intentData =
                    IntentData(
                        action = Intent.ACTION_MAIN,
                        packageName = packageName,
                        uri = if (baseUri.isNotEmpty()) Uri.parse(baseUri) else null,
                        className = className
                    ).apply {
                        setFlag(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        addCategory(Intent.CATEGORY_LAUNCHER)
                    }
            }
            NtWidgetLog.info(
                "GPTUtils",
                "createPendingIntent appVersion: $appVersion; minVersion: $minVersionCode; baseUri: $baseUri"
            )
        }
        val extras = BundleParams()
        // The card index and widget id travel with the click as extras.
        extras.putInt("extra_type", index)
        extras.putInt("extra_widget_id", widgetId)


        // Voice mode opens without the transition; every other card shows it.
        return PendingIntentInfo.factory.createActivityInfo(
            widgetId,
            intentData, PendingIntent.FLAG_IMMUTABLE,
            extras,
            showTransition = index != CardType.voice_mode.ordinal
        ).apply { setClickCallback(true) }
    }

    /**
     * Adding 0.5 makes a later integer truncation round to nearest; e.g. 10 dp at density 2.75
     * gives 28.0, which truncates to 28. The result is still a Float.
     */
    fun dpToPx(context: Context, dp: Float) = dp * context.resources.displayMetrics.density + 0.5f

    fun createWidgetChoice(receiver: Context, context: Context, type: CardType, widgetId: Int): WidgetChoice {
        // The when has no else branch, so it compiles only while CardType has exactly these three
        // values; adding a new value requires a branch here.
        return when (type) {
            CardType.text -> {
                WidgetChoice(
                    type.ordinal,
                    R.drawable.ic_chatgpt_text,
                    R.string.chatgpt_choice_text,
                    createPendingIntent(context, widgetId, type.ordinal)
                )
            }


            CardType.voice_mode -> {
                WidgetChoice(
                    type.ordinal,
                    R.drawable.ic_chatgpt_voice,
                    R.string.chatgpt_choice_voice,
                    createPendingIntent(context, widgetId, type.ordinal)
                )
            }


            CardType.camera -> {
                WidgetChoice(
                    type.ordinal,
                    R.drawable.ic_chatgpt_image,
                    R.string.chatgpt_choice_image,
                    createPendingIntent(context, widgetId, type.ordinal)
                )
            }
        }
    }
}
