/*
 * Stand-in for the launcher's card host: the façade the start and the tests use. install() puts the
 * host's provider, sticker permission provider and bound service in place; the other methods make the
 * calls a launcher makes into the app's card providers (add a widget, click, page, refresh, broadcast,
 * delete, fetch and fire a pending intent, bind a live view) and wait until the app's pushes arrive.
 */
package host

import android.app.Application
import android.app.IWallpaperManager
import android.app.IWallpaperManagerCallback
import android.app.PendingIntent
import android.app.Service
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import app.cardbind.CardServiceHandler
import app.intent.BroadcastEvent
import com.taltato.cardwidget.IRemoteService
import com.taltato.cardwidget.IRemoteServiceCallback
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers

class CardHost(val context: Application = RuntimeEnvironment.getApplication()) {

    val service = HostService()
    lateinit var provider: HostProvider
        private set


    /** Every live-view callback received, in order: the binding's action and the Bundle sent. */
    val liveEvents = ArrayList<Pair<String, Bundle>>()

    /** Puts the host in place and waits until the app's card service binding is up. */
    fun install(): CardHost {
        // Native graphics look their Java classes (java/nio buffers...) up once, on first use. A first use on a
        // background thread (a picture decoded there) can fail that lookup and abort the JVM (JniConstants:
        // Class not found): the phone's own first drawing happens here, on the main thread.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        provider = Robolectric.setupContentProvider(HostProvider::class.java, HostService.HOST_AUTHORITY)
        provider.service = service
        Robolectric.setupContentProvider(StickerPermissionProvider::class.java, STICKER_AUTHORITY).service = service
        Robolectric.setupContentProvider(WeatherProvider::class.java, WeatherProvider.AUTHORITY)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStoreProvider.AUTHORITY)
        val bindIntent = Intent(HostService.BIND_ACTION).setPackage(HostService.HOST_PACKAGE)
            .addCategory(Intent.CATEGORY_DEFAULT)
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            bindIntent, ComponentName(HostService.HOST_PACKAGE, HostService::class.java.name), service
        )
        ShadowAlarmManager.setAutoSchedule(true)
        bindOwnMediaSessionServices()
        settle()
        // The app's binding is static and outlives a test's Application in one JVM: this host takes it over.
        CardServiceHandler.cardService?.let { if (it.asBinder() !== service) CardServiceHandler.cardService = service }
        // A bind made before the host was up failed; the app retries 5 seconds later.
        if (CardServiceHandler.cardService == null) advanceClock(RETRY_MILLIS)
        return this
    }

    /**
     * The app's media3 controllers bind its own media session services: each is made (built and
     * created, as Android does) on its first bind; the services of an earlier host (an earlier app) end first.
     */
    private fun bindOwnMediaSessionServices() {
        synchronized(ownServices) { ownServices.forEach { runCatching { it.destroy() } }; ownServices.clear() }
        val action = "androidx.media3.session.MediaSessionService"
        for (resolved in context.packageManager.queryIntentServices(Intent(action).setPackage(context.packageName), 0)) {
            val name = ComponentName(context.packageName, resolved.serviceInfo.name)
            val intent = Intent(action).setComponent(name)
            val binder = object : android.os.Binder() {
                val real by lazy { ownService(name.className, intent).get().onBind(intent)!! }
                override fun queryLocalInterface(descriptor: String) = real.queryLocalInterface(descriptor)
            }
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder)
        }
    }

    fun cards(): List<HostProvider.Card> = provider.cards()

    fun lastCard(widgetId: Int): HostProvider.Card? = provider.lastCard(widgetId)

    /**
     * Places a widget of the provider at [authority] as a launcher does: allocates the id, records it,
     * then sends widgetSizeChange (action_add_widget) and updateAppWidget. Returns the widget id.
     */
    fun addWidget(authority: String, spanX: Int = 2, spanY: Int = 2, hostId: Int = 0): Int {
        val info = context.packageManager.resolveContentProvider(authority, 0)
            ?: error("no provider for authority $authority")
        val options = sizeOptions(spanX, spanY)
        val widgetId = service.addWidget(ComponentName(info.packageName, info.name), authority, hostId, options).id
        call(authority, "widgetSizeChange", widgetId, Bundle(options).apply { putBoolean("action_add_widget", true) })
        call(authority, "updateAppWidget", widgetId, Bundle(options))
        return widgetId
    }

    /** Resizes a widget: new options in the host, then widgetSizeChange. */
    fun resize(widgetId: Int, spanX: Int, spanY: Int) {
        val options = sizeOptions(spanX, spanY)
        service.setOptions(widgetId, options)
        call(widgetId, "widgetSizeChange", options)
    }

    /** Width and height in pixels of a span on a 4-column launcher grid of this screen. */
    fun sizeOptions(spanX: Int, spanY: Int): Bundle {
        val cell = context.resources.displayMetrics.widthPixels / GRID_COLUMNS
        return Bundle().apply {
            putInt("width", spanX * cell)
            putInt("height", spanY * cell)
            putInt("span_x", spanX)
            putInt("span_y", spanY)
            putBoolean("theme_bauhaus_enable", service.themeColorMode)
        }
    }

    fun authorityOf(widgetId: Int): String = service.widget(widgetId)?.authority ?: error("no widget $widgetId")

    /** ContentResolver.call(authority, method, widgetId, extras + api_level), then waits for the app. */
    fun call(authority: String, method: String, widgetId: Int, extras: Bundle? = null): Bundle? {
        val bundle = Bundle(extras ?: Bundle()).apply { putInt("api_level", API_LEVEL) }
        // A friend's createBrareFen carries the shared card's data (its provider's getBrareFenConfig), as the share does.
        if (method == "createBrareFen" && !bundle.containsKey("widget_config")) bundle.getString("key_share_id")
            ?.let { service.sharingWidget(it) }?.takeIf { it != widgetId }
            ?.let { context.contentResolver.call(authorityOf(it), "getBrareFenConfig", it.toString(), null)?.getString("widget_config") }
            ?.let { bundle.putString("widget_config", it) }
        // The host keeps which widgets are shared cards: createBrareFen / notifyBrareFenUploadRes share it, state 0 stops it.
        bundle.getString("key_share_id")?.takeIf { method == "createBrareFen" || method == "notifyBrareFenUploadRes" }
            ?.let { service.shareWidget(widgetId, it) }
        val result = context.contentResolver.call(authority, method, widgetId.toString(), bundle)
        settle()
        // The app reads the share (its receiver) while it handles the stop, so the host drops it after.
        if (method == "onBrareFenStateChange" && bundle.getInt("share_state", -1) == 0) service.unshareWidget(widgetId)
        return result
    }

    fun call(widgetId: Int, method: String, extras: Bundle? = null): Bundle? =
        call(authorityOf(widgetId), method, widgetId, extras)

    /** The app's resource id of a view, by its R.id name. */
    fun viewId(name: String): Int = context.resources.getIdentifier(name, "id", context.packageName)
        .also { require(it != 0) { "no R.id.$name" } }

    /** actionClick, with the view's on_click payload of the newest card (if any) as result_info, as a launcher sends it. */
    fun click(widgetId: Int, viewIdName: String) =
        call(widgetId, "actionClick", Bundle().apply {
            putInt("view_id", viewId(viewIdName))
            onClickInfo(widgetId, viewId(viewIdName))?.let { info -> putString("result_info", plain(info).toString()) }
        })

    /** The app reads a payload as a JsonResult, which holds no nested objects: those go as their JSON text. */
    private fun plain(info: JSONObject): JSONObject {
        val plain = JSONObject()
        for (key in info.keys()) info.get(key).let { plain.put(key, if (it is JSONObject || it is JSONArray) it.toString() else it) }
        return plain
    }

    private fun onClickInfo(widgetId: Int, id: Int): JSONObject? =
        cards().asReversed().filter { it.widgetId == widgetId }.firstNotNullOfOrNull { findOnClick(it.tree(), id, false) }

    fun pageSelected(widgetId: Int, viewIdName: String, position: Int) =
        call(widgetId, "actionPageSelected", Bundle().apply {
            putInt("view_id", viewId(viewIdName))
            putInt("position", position)
        })

    /** callbackMethod: onPeriodRefresh, onHostViewResumed or onHostViewStopped. */
    fun refresh(widgetId: Int, callbackMethod: String) =
        call(widgetId, "actionRefresh", Bundle().apply { putString("callback_method", callbackMethod) })

    fun broadcast(widgetId: Int, event: BroadcastEvent) =
        call(widgetId, "configBroadcastReceive", Bundle().apply { putString("broadcast_event", event.event) })

    /** The launcher drops the widget, then tells its provider. */
    fun deleteWidget(widgetId: Int) {
        val authority = authorityOf(widgetId)
        service.removeWidget(widgetId)
        call(authority, "deleteAppWidget", widgetId)
    }

    /**
     * The pending intent description (on_click) of a view in the widget's newest card that has one:
     * from the card's action_info, else from anywhere in the card (pages, the lock-screen copy);
     * or, by its callback_method name, that of a custom_info callback (a custom view's listener).
     */
    fun pendingIntentInfo(widgetId: Int, viewIdName: String): JSONObject? {
        val id = context.resources.getIdentifier(viewIdName, "id", context.packageName)
        for (card in cards().asReversed().filter { it.widgetId == widgetId }) {
            val tree = card.tree()
            if (id != 0) (findOnClick(tree.optJSONArray("action_info"), id) ?: findOnClick(tree, id))?.let { return it }
            val custom = tree.optJSONArray("custom_info") ?: continue
            for (i in 0 until custom.length()) custom.optJSONObject(i)?.takeIf { it.optString("callback_method") == viewIdName }
                ?.let { obj(it.opt("callback")) }?.takeIf { it.has("intent") }?.let { return it }
        }
        return null
    }

    private fun findOnClick(node: Any?, viewId: Int, needIntent: Boolean = true): JSONObject? {
        when (node) {
            is JSONObject -> {
                val onClick = node.opt("on_click")
                if (node.optInt("view_id") == viewId && onClick is JSONObject && (!needIntent || onClick.has("intent"))) return onClick
                for (key in node.keys()) findOnClick(node.get(key), viewId, needIntent)?.let { return it }
            }
            is JSONArray -> for (i in 0 until node.length()) findOnClick(node.get(i), viewId, needIntent)?.let { return it }
        }
        return null
    }

    /**
     * Clicks a view that carries a pending intent: asks the provider for it (getPendingIntent), sends
     * it, reports the click back when the card asks for that, and returns the Intent it started.
     */
    fun firePendingIntent(widgetId: Int, viewIdName: String): Intent? {
        val info = pendingIntentInfo(widgetId, viewIdName) ?: error("no pending intent on $viewIdName of widget $widgetId")
        val pendingIntent = getPendingIntent(widgetId, info) ?: error("provider made no pending intent")
        pendingIntent.send()
        settle()
        // A custom view's listener reports back as a custom callback (actionCustom) with the payload.
        if (info.optBoolean("clickCallback")) if (context.resources.getIdentifier(viewIdName, "id", context.packageName) != 0) click(widgetId, viewIdName)
            else call(widgetId, "actionCustom", Bundle().apply { putString("callback_method", viewIdName); putString("result_info", plain(info).toString()) })
        val started = shadowOf(context)
        return started.nextStartedActivity ?: started.nextStartedService
    }

    /** The provider's PendingIntent for a card's pending intent description. */
    fun getPendingIntent(widgetId: Int, info: JSONObject): PendingIntent? {
        val extras = Bundle().apply {
            putParcelable("intent", intentOf(obj(info.opt("intent")) ?: JSONObject()))
            putInt("intentType", info.optInt("intentType"))
            putInt("requestCode", info.optInt("requestCode", 1))
            putInt("flags", info.optInt("flags", PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            obj(info.opt("bundle"))?.let { putParcelable("bundle", bundleOf(it)) }
        }
        return call(widgetId, "getPendingIntent", extras)?.getParcelable("remotePendingIntent", PendingIntent::class.java)
    }

    /** An Intent from its card JSON (app.player.IntentData). */
    fun intentOf(json: JSONObject): Intent {
        val intent = Intent(json.optString("action").ifEmpty { null })
        val pkg = json.optString("package").ifEmpty { null }
        pkg?.let { intent.setPackage(it) }
        json.optString("uri").ifEmpty { null }?.let { intent.data = Uri.parse(it) }
        json.optString("className").ifEmpty { null }?.let { intent.setClassName(pkg ?: context.packageName, it) }
        if (json.has("flag")) intent.flags = json.getInt("flag")
        json.optJSONArray("category")?.let { for (i in 0 until it.length()) intent.addCategory(it.getString(i)) }
        obj(json.opt("bundle"))?.let { intent.putExtras(bundleOf(it)) }
        return intent
    }

    /** A Bundle from its card JSON (app.player.BundleParams): ints bare, other values as typed params. */
    fun bundleOf(json: JSONObject): Bundle {
        val bundle = Bundle()
        for (key in json.keys()) {
            if (key == "type") continue
            val value = json.get(key)
            val param = obj(value)
            if (param == null) {
                if (value is Int) bundle.putInt(key, value) else bundle.putString(key, value.toString())
                continue
            }
            when (param.optInt("param_type", -1)) {
                0 -> bundle.putBoolean(key, param.getBoolean("param_value"))
                1 -> bundle.putByte(key, param.getInt("param_value").toByte())
                2 -> bundle.putCharSequence(key, param.getString("param_value"))
                3 -> bundle.putDouble(key, param.getDouble("param_value"))
                4 -> bundle.putFloat(key, param.getDouble("param_value").toFloat())
                5 -> bundle.putInt(key, param.getInt("param_value"))
                6 -> bundle.putLong(key, param.getLong("param_value"))
                7 -> bundle.putShort(key, param.getInt("param_value").toShort())
                else -> bundle.putString(key, param.optString("param_value"))
            }
        }
        return bundle
    }

    /** A live view of the host (remote_service_view): the app's service bound with its callback. */
    inner class LiveView(val action: String, val controller: ServiceController<out Service>, val remote: IRemoteService) {
        val callback = object : IRemoteServiceCallback.Stub() {
            override fun onChanged(bundle: Bundle?) {
                val data = bundle ?: Bundle()
                synchronized(liveEvents) { liveEvents.add(action to data) }
                println("live $action ${bundleText(data)}")
            }
        }

        fun call(request: Bundle): Bundle? = remote.callRemoteService(request).also { settle() }

        fun unbind() {
            remote.unregisterCallback(callback)
            controller.unbind().destroy()
            settle()
        }
    }

    /**
     * Binds the app's service for [action] (set_remote_view_service) as the host's live view does and
     * registers its callback; null when the app declares no such service.
     */
    fun bindLiveView(action: String, packageName: String = context.packageName): LiveView? {
        val intent = Intent(action).setPackage(packageName)
        val info = context.packageManager.resolveService(intent, 0)?.serviceInfo ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out Service>
        return bindLiveView(type, intent.setClassName(info.packageName, info.name))
    }

    fun bindLiveView(type: Class<out Service>, intent: Intent): LiveView {
        val controller = Robolectric.buildService(type, intent).create()
        val binder = controller.get().onBind(intent) ?: error("${type.name} gives no binder")
        val live = LiveView(intent.action ?: type.name, controller, IRemoteService.Stub.asInterface(binder))
        live.remote.registerCallback(live.callback)
        settle()
        return live
    }

    /**
     * The wallpaper service now reports [colors] for the home-screen wallpaper (getWallpaperColors)
     * and tells the colour listeners, as after a wallpaper change.
     */
    fun setWallpaperColors(colors: WallpaperColors) {
        context.getSystemService(WallpaperManager::class.java)
        val globals = ReflectionHelpers.getStaticField<Any>(WallpaperManager::class.java, "sGlobals")
        val real = ReflectionHelpers.getField<IWallpaperManager>(globals, "mService")
        val service = Proxy.newProxyInstance(IWallpaperManager::class.java.classLoader, arrayOf(IWallpaperManager::class.java)) { _, method, args ->
            if (method.name == "getWallpaperColors") colors else method.invoke(real, *(args ?: emptyArray()))
        }
        ReflectionHelpers.setField(globals, "mService", service)
        (globals as IWallpaperManagerCallback).onWallpaperColorsChanged(colors, WallpaperManager.FLAG_SYSTEM, context.userId)
        settle()
    }

    /** Draws the widget's last card at its size into a PNG (see CardRenderer for what it draws). */
    fun render(widgetId: Int, file: File) {
        val card = lastCard(widgetId) ?: error("no card for widget $widgetId")
        val options = service.getWidgetBundle(widgetId) ?: error("no widget $widgetId")
        CardRenderer(context).render(card.tree(), options.getInt("width"), options.getInt("height"), file)
    }

    /** Lets time pass on the device: runs what falls due (main looper tasks, alarms), then settles. */
    fun advanceClock(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        settle()
    }

    /**
     * Lets [millis] of real time pass, and the phone's clock with it: the app's own threads run while
     * its main looper keeps turning (and what falls due on it runs), then settles.
     */
    fun passTime(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS))
            Network.deliver(context)
            deliverShareChanges()
            Thread.sleep(STEP_MILLIS)
        }
        settle()
    }

    /** Runs each of the app's services that was started (startService) and has not run yet, then settles. */
    fun runStartedServices() {
        while (true) runService(shadowOf(context).nextStartedService ?: break)
        settle()
    }

    /** Runs a started service's onStartCommand on its running instance (as Android keeps one), else on a new one. */
    fun runService(intent: Intent) {
        val info = context.packageManager.resolveService(intent, 0) ?: return
        ownService(info.serviceInfo.name, intent).withIntent(intent).startCommand(0, 1)
    }

    /** The app's service of that class made earlier (bound or started), else a new one (created). */
    private fun ownService(className: String, intent: Intent): ServiceController<out Service> = synchronized(ownServices) {
        @Suppress("UNCHECKED_CAST")
        ownServices.firstOrNull { it.get().javaClass.name == className }
            ?: Robolectric.buildService(Class.forName(className) as Class<out Service>, intent).create().also { ownServices.add(it) }
    }

    /**
     * Runs the main looper until it is idle and no card has arrived for 300 ms (the app pushes from
     * coroutines on other threads); gives up after [timeoutMillis] of real time.
     */
    fun settle(timeoutMillis: Long = 10_000) {
        var quiet = 0L
        var waited = 0L
        var count = -1
        while (waited < timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idle()
            Network.deliver(context)
            deliverShareChanges()
            val now = if (::provider.isInitialized) provider.cards().size + liveEvents.size else 0
            if (now == count) quiet += STEP_MILLIS else quiet = 0
            count = now
            if (quiet >= QUIET_MILLIS) return
            Thread.sleep(STEP_MILLIS)
            waited += STEP_MILLIS
        }
    }

    /**
     * What the host does when the sharing server reports a change of a share: each of its other
     * users' cards of that share hears of it (onBrareFenDataUpdate with the photos added or removed,
     * addOrUpdateSticker with a sticker posted).
     */
    private fun deliverShareChanges() {
        val server = SharingServer.current ?: return
        while (true) {
            val change = server.changes.poll() ?: return
            for (widgetId in service.otherCardsOfShare(change.shareId, change.userId)) {
                val extras = Bundle().apply {
                    putInt("api_level", API_LEVEL)
                    putString("key_share_id", change.shareId)
                    putString(change.key, change.value)
                }
                val method = if (change.key == SharingServer.STICKER_KEY) "addOrUpdateSticker" else "onBrareFenDataUpdate"
                context.contentResolver.call(authorityOf(widgetId), method, widgetId.toString(), extras)
            }
        }
    }

    companion object {
        const val STICKER_AUTHORITY = "com.taltato.cardservice.brarefen.stickerPermissionProvider"
        /**
         * The card protocol level the host reports in every call's api_level and in its packages' application
         * property: the newest level that the app's code checks for (12: the community card's podcast button).
         */
        const val API_LEVEL = 12
        const val API_LEVEL_PROPERTY = "com.taltato.cardservice.host.api_level"
        /** The card hosts: the launcher and the lock screen. */
        val HOST_PACKAGES = listOf("com.taltato.launcher", "com.android.systemui")
        const val GRID_COLUMNS = 4
        private const val RETRY_MILLIS = 5_000L
        private val ownServices = ArrayList<ServiceController<out Service>>()
        private const val STEP_MILLIS = 50L
        private const val QUIET_MILLIS = 300L

        /** A JSON object the card holds either nested or as its JSON text. */
        fun obj(value: Any?): JSONObject? = when (value) {
            is JSONObject -> value
            is String -> if (value.trimStart().startsWith("{")) runCatching { JSONObject(value) }.getOrNull() else null
            else -> null
        }

        fun bundleText(bundle: Bundle): String =
            bundle.keySet().sorted().joinToString(", ", "{", "}") { "$it=${bundle.get(it)}" }
    }
}
