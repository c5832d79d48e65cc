/*
 * The start's command reader, part of the stand-in for the launcher's card host: each command line
 * makes one call of the card host (CardHost) into the app, or acts on an Activity of the app as a
 * user would. Type `help` for the list.
 */
package host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.backup.BackupAgent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.provider.CalendarContract
import android.provider.ContactsContract
import app.intent.BroadcastEvent
import java.io.File
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

class Session(private val host: CardHost) {

    /** An open screen, and the intent that the screen below it started it with for a result, if it did. */
    private class Screen(val controller: ActivityController<out Activity>, val forResult: Intent?)

    /** The app's open screens, the one on top last (the open Activity). */
    private val screens = ArrayList<Screen>()
    private val activity: Activity? get() = screens.lastOrNull()?.controller?.get()

    /** The permission request of the open screen that `grant`/`deny` last answered. */
    private var answered: ShadowActivity.PermissionsRequest? = null

    init {
        // The phone's calendar and contacts, empty until `event`, `holiday` or `birthday` fills them.
        EventsProvider.install()
    }
    private val liveViews = HashMap<String, CardHost.LiveView>()
    private var glyph: GlyphMatrixDevice? = null
    private var toy: GlyphMatrixDevice.Toy? = null
    private var news: NewsServer? = null
    /** The app's notifications printed so far. */
    private val notifications = HashSet<Notification>()

    /** Runs one command line; false after `quit`. Errors are printed and the session goes on. */
    fun run(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty() || words[0].startsWith("#")) return true
        println("> ${line.trim()}")
        try {
            return execute(words[0], words.drop(1)).also { follow() }
        } catch (e: Throwable) {
            println("error: $e")
            e.stackTrace.take(3).forEach { println("    at $it") }
        }
        return true
    }

    private fun execute(command: String, args: List<String>): Boolean {
        fun id(i: Int) = args[i].toInt()
        when (command) {
            "help" -> println(USAGE)
            "add" -> {
                val spanX = args.getOrNull(1)?.toInt() ?: 2
                val spanY = args.getOrNull(2)?.toInt() ?: 2
                println("widget ${host.addWidget(args[0], spanX, spanY)} added: ${args[0]} ${spanX}x$spanY")
            }
            // As the host's own calls do, a call carries the widget's options (the typed extras over them).
            "call" -> host.call(id(0), args[1], Bundle(host.service.getWidgetBundle(id(0)) ?: Bundle()).apply { putAll(extrasOf(args.drop(2))) })
                ?.let { println("result ${CardHost.bundleText(it)}") }
            "click" -> host.click(id(0), args[1])
            "page" -> host.pageSelected(id(0), args[1], args[2].toInt())
            "refresh" -> host.refresh(id(0), args[1])
            "broadcast" -> host.broadcast(id(0), BroadcastEvent.entries.firstOrNull { it.name == args[1] || it.event == args[1] }
                ?: error("no broadcast event ${args[1]}: one of ${BroadcastEvent.entries.joinToString(" ")}"))
            "delete" -> host.deleteWidget(id(0))
            "pending" -> {
                val started = host.firePendingIntent(id(0), args[1])
                println("started ${started?.let { intentText(it) } ?: "nothing"}")
                if (started != null && host.context.packageManager.resolveActivity(started, 0) != null) {
                    open(started)
                } else if (started != null) host.runService(started).also { host.settle() }
            }
            "bind" -> {
                val live = host.bindLiveView(args[0], args.getOrNull(1) ?: host.context.packageName)
                println(if (live != null) "bound ${live.controller.get().javaClass.name}" else "no service for ${args[0]}")
                live?.let { liveViews[args[0]] = it }
            }
            "toy" -> {
                val device = glyph ?: GlyphMatrixDevice(host.context).install().also { glyph = it }
                toy?.unbind()
                val name = if (args[0].startsWith(".")) host.context.packageName + args[0] else args[0]
                @Suppress("UNCHECKED_CAST")
                toy = device.bindToy(Class.forName(name) as Class<out android.app.Service>)
                println("toy $name bound (device ${device.device}); frames ${device.frames().size}")
            }
            "glyph", "aod" -> {
                val current = toy ?: error("no toy bound (toy <serviceClass>)")
                if (command == "glyph") current.press() else current.aod()
                println("frames ${glyph!!.frames().size}")
            }
            "matrix" -> println(glyph?.lastFrame()?.let { GlyphMatrixDevice.text(it) } ?: "no frame")
            "battery" -> {
                Devices.phoneBattery(host.context, args[0].toInt(), args.getOrNull(1) == "plugged")
                glyph?.settle() ?: host.settle()
            }
            "live" -> {
                val live = liveViews[args[0]] ?: error("no live view bound for ${args[0]} (bind it first)")
                println("result ${live.call(extrasOf(args.drop(1)))?.let { CardHost.bundleText(it) }}")
            }
            "livetap" -> {
                // A tap on the live view: fires the PendingIntent it last received under <key> (what it starts opens after).
                val intent = synchronized(host.liveEvents) { host.liveEvents.lastOrNull { it.first == args[0] && it.second.containsKey(args[1]) } }
                    ?.second?.getParcelable(args[1], android.app.PendingIntent::class.java) ?: error("no ${args[1]} from ${args[0]}")
                intent.send()
                host.settle()
            }
            "sensor" -> {
                // The device's sensor of that type (added if missing); with values, an event sent to its listeners.
                val sensors = host.context.getSystemService(SensorManager::class.java)
                // Unlike Android, which calls onAccuracyChanged only when a sensor's accuracy
                // actually changes, every `sensor` command with values first tells each of that
                // sensor's listeners that accuracy is high. It does this before every event, so a
                // listener hears it again each time.
                val sensor = sensors.getDefaultSensor(id(0)) ?: ShadowSensor.newInstance(id(0)).also { shadowOf(sensors).addSensor(it) }
                // As Android does when a listener's sensor reports its accuracy (from unknown to high).
                if (args.size > 1) shadowOf(sensors).listeners.filter { shadowOf(sensors).hasListener(it, sensor) }
                    .forEach { it.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH) }
                if (args.size > 1) shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(args.drop(1).map { it.toFloat() }.toFloatArray()).build())
                host.settle()
            }
            "location" -> {
                val location = Location(args[0]).apply {
                    latitude = args[1].toDouble()
                    longitude = args[2].toDouble()
                    args.getOrNull(3)?.let { altitude = it.toDouble() }
                    time = System.currentTimeMillis()
                }
                val locations = shadowOf(host.context.getSystemService(LocationManager::class.java))
                locations.setProviderEnabled(args[0], true)
                locations.simulateLocation(location)
                host.settle()
            }
            "bt" -> Devices.command(host.context, command, args).also { host.settle() }
            "vendor" -> VendorServices.install(host.context)
            "signin" -> {
                val name = args.getOrElse(1) { args[0] }
                host.service.account = com.taltato.cardservice.bean.AccountInfo(args[0], true, null, name, null, "IN", "token-${args[0]}")
                host.service.userNames[args[0]] = name
            }
            "react" -> {
                // A user of another phone puts a sticker on a share's photo: the sharing server holds it and reports it.
                val server = SharingServer.current ?: error("no sharing server (sharing)")
                host.service.userNames[args[1]] = args.getOrElse(4) { args[1] }.replace('_', ' ')
                val info = com.taltato.cardservice.ShareStickerInfo(args[2], args[3], 0.5f, 0.5f)
                val post = server.postSticker(args[0], args[1], args[2], args[3], info.jsonStr)
                host.settle()
                println("reaction ${post.id} ${args[3]} from ${args[1]} on ${args[2]}")
            }
            "sticker" -> {
                // The host offers a sticker (its sticker list; the permission provider grants its URI): <code>_<n>.png, n its place.
                val uri = android.net.Uri.parse(args.getOrNull(1)
                    ?: "content://${HostService.HOST_AUTHORITY}/sticker/${args[0]}_${host.service.getWidgetList().size + 1}.png")
                host.service.addSticker(args[0], uri)
                println("sticker ${args[0]} $uri")
            }
            "sharing" -> SharingServer.current ?: SharingServer().also { it.log = { line -> println("sharing server: $line") } }.start().install().also { Network.setOnline(host.context, true); println("sharing server at ${it.baseUrl}") }
            "network" -> Network.setOnline(host.context, args[0] == "on").also { host.settle() }
            "news" -> (news ?: NewsServer().start().install().also { news = it; println("news server at ${it.baseUrl}") })
                .takeIf { args.size > 2 }?.let { it.episodes += NewsServer.Episode(id(0).toLong(), args.drop(2).joinToString(" ").replace('_', ' '), id(1)) }
            "watch" -> VendorServices.watchApp.setLevel(args[0], args[1].toInt()).also { host.settle() }
            "usage" -> Usage.command(host.context, args)
            "media" -> {
                val states = mapOf("playing" to 3, "paused" to 2, "stopped" to 1, "buffering" to 6)
                MediaPlayers.play(host.context, args[0], args[2].replace('_', ' '), args.getOrElse(3) { "" }.replace('_', ' '),
                    states[args[1]] ?: error("state: one of ${states.keys}"))
                host.settle()
            }
            "notification" -> MediaPlayers.access(host.context, args[0] == "allow").also { host.settle() }
            "timezone" -> {
                // As on the phone, the Java and the ICU default zones change together.
                TimeZone.setDefault(TimeZone.getTimeZone(args[0]))
                android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone(args[0]))
                host.context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", args[0]))
                host.settle()
                println("time zone ${TimeZone.getDefault().id}, today ${java.time.LocalDate.now()}")
            }
            "event", "holiday" -> {
                EventsProvider.calendar += EventsProvider.event(id(0).toLong(), args.drop(1).joinToString(" ").replace('_', ' '),
                    if (command == "holiday") HOLIDAYS else "me@example.com")
                host.context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
                host.settle()
            }
            "birthday" -> {
                EventsProvider.contacts += EventsProvider.birthday(id(0).toLong(), args.drop(1).joinToString(" ").replace('_', ' '))
                host.context.contentResolver.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null)
                host.settle()
            }
            "grant", "deny" -> {
                if (command == "grant") shadowOf(host.context).grantPermissions(*args.toTypedArray())
                else shadowOf(host.context).denyPermissions(*args.toTypedArray())
                answerPermissionRequest(args)
            }
            "setting" -> {
                // A system setting changes (as the phone's settings app writes it); observers of its URI hear of it.
                val uri = when (args[0]) {
                    "system" -> Settings.System.putString(host.context.contentResolver, args[1], args[2]).let { Settings.System.getUriFor(args[1]) }
                    "secure" -> Settings.Secure.putString(host.context.contentResolver, args[1], args[2]).let { Settings.Secure.getUriFor(args[1]) }
                    else -> Settings.Global.putString(host.context.contentResolver, args[1], args[2]).let { Settings.Global.getUriFor(args[1]) }
                }
                host.context.contentResolver.notifyChange(uri, null)
                host.settle()
                println("setting ${args[0]} ${args[1]}=${args[2]}")
            }
            "install" -> {
                // Another app is installed (with a launcher screen), at that version code.
                val pm = shadowOf(host.context.packageManager)
                val version = args.getOrNull(1)?.toLong() ?: 1L
                pm.installPackage(PackageInfo().apply { packageName = args[0]; versionName = "$version"; longVersionCode = version })
                val main = ComponentName(args[0], "${args[0]}.MainActivity")
                pm.addActivityIfNotPresent(main)
                pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                // Android's ACTION_PACKAGE_ADDED also carries the new package's uid in
                // Intent.EXTRA_UID. This broadcast has only the package: data URI, so a receiver
                // reading EXTRA_UID gets nothing.
                host.context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:${args[0]}")))
                host.settle()
                println("installed ${args[0]} version $version")
            }
            "wallpaper" -> host.setWallpaperColors(android.app.WallpaperColors(android.graphics.Color.valueOf(if (args[0] == "light") -1 else -16777216), null, null, if (args[0] == "light") android.app.WallpaperColors.HINT_SUPPORTS_DARK_TEXT else 0))
            "weather" -> WeatherProvider.weather = WeatherProvider.Weather(args.dropLast(2).joinToString(" "), args[args.size - 2].toInt(), args.last().toInt())
            "sleep" -> host.passTime((args[0].toDouble() * 1000).toLong())
            "clock" -> {
                host.advanceClock((args[0].toDouble() * 60_000).toLong())
                println("clock ${java.util.Date(System.currentTimeMillis())}")
            }
            "open" -> {
                val name = if (args[0].startsWith(".")) host.context.packageName + args[0] else args[0]
                // An action the app's activities answer (e.g. com.taltato.action.SHORTCUT_CAMERA) opens that activity.
                val byAction = Intent(args[0]).setPackage(host.context.packageName)
                val intent = if (host.context.packageManager.resolveActivity(byAction, 0) != null) byAction else Intent().setClassName(host.context, name)
                open(intent.putExtras(extrasOf(args.drop(1))))
            }
            "send" -> host.context.sendBroadcast(Intent(args[0]).putExtras(extrasOf(args.drop(1)))).also { host.settle() }
            "services" -> host.runStartedServices()
            "close" -> {
                // The user leaves the open Activity: it ends, and the screen below it (if any) is the open one again.
                (activity ?: error("no open activity")).finish()
                host.settle()
            }
            "tap", "longtap" -> {
                press(view(args.joinToString(" ")), command == "longtap")
                host.settle()
            }
            "drag" -> drag(view(args[0]), view(args[1]))
            "type" -> {
                val target = view(args[0])
                val field = target as? EditText ?: descendants(target).filterIsInstance<EditText>().firstOrNull() ?: target as TextView
                // Unlike typing on the phone, the field's whole text is replaced in one setText
                // call. There are no key events and no input-method session, and a TextWatcher
                // sees one change rather than one per character.
                field.setText(args.drop(1).joinToString(" "))
                host.settle()
            }
            "image" -> {
                val face = if (args.size >= 6) Triple(args[3].toInt(), args[4].toInt(), args[5].toInt()) else null
                val uri = MediaStoreProvider.insertImage(host.context, args[0], args[1].toInt(), args[2].toInt(), face)
                println("image ${android.content.ContentUris.parseId(uri)} $uri")
            }
            "pick" -> {
                MediaStoreProvider.answerPicker(activity ?: error("no open activity"), args.map { it.toLong() })
                host.runStartedServices()
                println("picked ${args.size}")
            }
            "shot" -> shot(File(args[0]))
            "render" -> {
                host.render(id(0), File(args[1]))
                println("rendered widget ${args[0]} to ${args[1]}")
            }
            "restore" -> restore(args[0], File(args[1]))
            "cards" -> host.service.widgets().forEach { println(host.lastCard(it.id) ?: "card ${it.id} ${it.authority} none") }
            "quit" -> return false
            else -> println("unknown command $command (try help)")
        }
        return true
    }

    /**
     * Opens an Activity of the app: from outside (the user or the host) it replaces the open screens;
     * [onTop] it goes over the open one, which stops (and, when [forResult], gets its result back).
     */
    private fun open(intent: Intent, onTop: Boolean = false, forResult: Intent? = null) {
        if (!onTop) while (screens.isNotEmpty()) close(screens.size - 1)
        val below = screens.lastOrNull()
        below?.controller?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component?.className
            ?: host.context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name) as Class<out Activity>
        val controller = Robolectric.buildActivity(type, intent)
        if (forResult != null) shadowOf(controller.get()).setCallingActivity(below!!.controller.get().componentName)
        screens += Screen(controller.setup().visible(), forResult)
        host.settle()
        println("opened ${type.name}")
    }

    /** Ends the screen at [index]; its result goes to the screen below when that one started it for a result. */
    private fun close(index: Int) {
        val screen = screens.removeAt(index)
        val ended = screen.controller.get()
        val wasOpen = index == screens.size
        runCatching { if (wasOpen) screen.controller.pause().stop().destroy() else screen.controller.destroy() }
        println("closed ${ended.javaClass.name}")
        val below = screens.getOrNull(index - 1) ?: return
        if (wasOpen) below.controller.restart()
        if (screen.forResult != null) {
            val code = shadowOf(ended).resultCode
            shadowOf(below.controller.get()).receiveResult(screen.forResult, code, shadowOf(ended).resultIntent)
            println("result ${if (code == Activity.RESULT_OK) "OK" else code} to ${below.controller.get().javaClass.name}")
        }
        if (wasOpen) below.controller.resume().visible()
        host.settle()
    }

    /**
     * After each command, what the app did on its own: an Activity of the app that was started opens
     * on top of the open one (an Activity of another app is only printed), and the screens that
     * finished close, handing their results back.
     */
    private fun follow() {
        // What the app posted to the notification shade since, as the shade shows it.
        for (posted in shadowOf(host.context.getSystemService(NotificationManager::class.java)).allNotifications - notifications) {
            notifications += posted
            println("notification ${posted.channelId} ${posted.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${posted.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        repeat(20) {
            val started = shadowOf(host.context).nextStartedActivity
            if (started != null) {
                val info = host.context.packageManager.resolveActivity(started, 0)?.activityInfo
                if (info?.packageName != host.context.packageName) println("it started ${intentText(started)}")
                else {
                    val top = activity
                    val request = top?.let { shadowOf(it).peekNextStartedActivityForResult() }?.takeIf { it.intent.filterEquals(started) }
                    request?.let { shadowOf(top).nextStartedActivityForResult }
                    // The intent's launch flags and the activity's launch mode are not read here.
                    // On Android they can reuse or clear screens (for example
                    // FLAG_ACTIVITY_CLEAR_TOP or singleTop). Here an activity the app starts
                    // always opens as a new screen on top.
                    open(started, onTop = top != null, forResult = request?.intent)
                }
            }
            val ended = screens.indexOfLast { it.controller.get().isFinishing }
            if (ended >= 0) close(ended)
            if (started == null && ended < 0) return
        }
    }

    /** What Android's backup manager does in a full restore of one file: hands [source] to the app's agent for [path] in its data. */
    private fun restore(path: String, source: File) {
        val info = host.context.applicationInfo
        @Suppress("UNCHECKED_CAST")
        val agent = Robolectric.buildBackupAgent(Class.forName(info.backupAgentName) as Class<out BackupAgent>).create().get()
        val destination = File(info.dataDir, path)
        ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use {
            agent.onRestoreFile(it, source.length(), destination, BackupAgent.TYPE_FILE, -1, source.lastModified())
        }
        agent.onRestoreFinished()
        val kind = if (java.nio.file.Files.isSymbolicLink(destination.toPath())) "a link" else "a file"
        println("restored $destination: $kind of ${destination.length()} bytes")
    }

    /** An intent as printed, with its whole data URI and its extras (Intent.toString shortens the one and hides the other). */
    private fun intentText(intent: Intent): String =
        "$intent" + (intent.dataString?.let { " data=$it" } ?: "") + (intent.extras?.takeUnless { it.isEmpty }?.let { " extras=${CardHost.bundleText(it)}" } ?: "")

    /** Answers the open screen's pending permission request that asks for one of [permissions], with what is now granted. */
    private fun answerPermissionRequest(permissions: List<String>) {
        val top = activity ?: return
        val request = shadowOf(top).lastRequestedPermission?.takeIf { it !== answered } ?: return
        if (request.requestedPermissions.none { it in permissions }) return
        answered = request
        val results = request.requestedPermissions.map { top.checkSelfPermission(it) }.toIntArray()
        // On Android the user answers the permission dialog. Here only a `grant` or `deny` naming
        // one of the requested permissions answers it. The result for every requested permission
        // is whatever checkSelfPermission now gives, so a permission the command does not name
        // keeps its earlier state in the answer.
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        host.settle()
        println("answered the permission request: ${request.requestedPermissions.zip(results.toList()).joinToString { (p, r) -> "$p=${if (r == 0) "granted" else "denied"}" }}")
    }

    /** The app's windows on the screen, the top one first: the open Activity's, then its dialogs and sheets over it. */
    private fun windows(): List<View> {
        val top = activity ?: error("no open activity")
        @Suppress("UNCHECKED_CAST")
        val roots = ReflectionHelpers.getField<ArrayList<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()
        return roots.filter { it.isShown && activityOf(it.context).let { owner -> owner == null || owner === top } }.asReversed()
    }

    private fun activityOf(context: android.content.Context?): Activity? = when (context) {
        is Activity -> context
        is android.content.ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }

    private fun descendants(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(descendants(view.getChildAt(i)))
    }

    /**
     * A view on the screen, top window first: by its R.id name, its tag, the text it shows or its
     * content description ('_' for spaces); `name#2` is the second such view.
     */
    private fun view(target: String): View {
        val name = target.substringBeforeLast('#').takeIf { '#' in target && target.substringAfterLast('#').toIntOrNull() != null } ?: target
        val nth = if (name != target) target.substringAfterLast('#').toInt() else 1
        val id = host.context.resources.getIdentifier(name, "id", host.context.packageName)
            .takeIf { it != 0 } ?: host.context.resources.getIdentifier(name, "id", "android")
        val text = name.replace('_', ' ')
        fun matches(v: View) = (id != 0 && v.id == id) || v.tag == name ||
            (v is TextView && v.text?.toString()?.trim().equals(text, true)) || v.contentDescription?.toString().equals(text, true)
        val found = windows().flatMap { descendants(it).filter { v -> v.isShown && matches(v) } }
        // What is in sight comes first: views scrolled or paged out of it (a pager's neighbouring pages) after.
        val inSight = found.filter { it.getGlobalVisibleRect(android.graphics.Rect()) }
        return (inSight + (found - inSight.toSet())).drop(nth - 1).firstOrNull()
            ?: error("no view $target on ${activity!!.javaClass.simpleName}")
    }

    /**
     * Presses a view as a finger does: the view, or the nearest one around it that takes the press
     * (a list's row through its list); a long press with [long].
     */
    private fun press(view: View, long: Boolean) {
        var child: View = view
        var parent = view.parent as? View
        var target: View? = view
        while (target != null) {
            val list = parent as? AdapterView<*>
            if (list != null && list !is android.widget.Spinner) {
                val position = list.getPositionForView(child)
                // The listener's return value is not used. An AbsListView that gets false from
                // onItemLongClick goes on to show a context menu for the row, and in
                // multiple-modal choice mode starts an action mode instead. Neither happens here.
                if (long) list.onItemLongClickListener?.onItemLongClick(list, child, position, list.getItemIdAtPosition(position))
                else list.performItemClick(child, position, list.getItemIdAtPosition(position))
                return
            }
            if (if (long) target.isLongClickable else target.isClickable) {
                if (!target.isEnabled) return println("${target.javaClass.simpleName} is disabled")
                // performClick and performLongClick call the view's listeners directly. Unlike a
                // finger on the phone, no touch events are dispatched, so parents'
                // onInterceptTouchEvent, OnTouchListeners and the view's pressed state never take
                // part.
                if (long) target.performLongClick() else target.performClick()
                return
            }
            child = target
            target = parent
            parent = parent?.parent as? View
        }
        error("nothing takes a ${if (long) "long " else ""}press there")
    }

    /** A finger holds [from] (a long press), moves it over [to] and lets go. */
    private fun drag(from: View, to: View) {
        val root = from.rootView
        fun centre(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { floatArrayOf(it[0] + v.width / 2f, it[1] + v.height / 2f) }
        val (x0, y0) = centre(from).toList()
        // The finger lets go inside the other view, past its middle in the way it moved (a list swaps
        // the held row with another only once the row is pushed past that one's far edge, not on it).
        val (x1, y1) = centre(to).let { (x, y) ->
            listOf(x + Math.signum(x - x0) * to.width / 4f, y + Math.signum(y - y0) * to.height / 4f)
        }
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) =
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { root.dispatchTouchEvent(it); it.recycle() }
        // While the finger is down the phone draws a frame per frame time of its clock. Robolectric's
        // default draws a requested frame at once (moving the clock on), so a list's auto-scroll, which
        // asks for the next frame while the held row is past the list's edge, never let the looper idle.
        ShadowChoreographer.setPaused(true)
        send(MotionEvent.ACTION_DOWN, x0, y0)
        host.advanceClock(ViewConfiguration.getLongPressTimeout() + 100L)
        for (step in 1..STEPS) {
            send(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / STEPS, y0 + (y1 - y0) * step / STEPS)
            host.advanceClock(FRAME_MILLIS)
        }
        send(MotionEvent.ACTION_UP, x1, y1)
        ShadowChoreographer.setPaused(false)
        host.advanceClock(1_000)
    }

    /** Draws the open activity's window, and its dialogs and sheets over it (placed by their gravity, dimming behind), into a PNG. */
    private fun shot(file: File) {
        val metrics = host.context.resources.displayMetrics
        val (width, height) = metrics.widthPixels to metrics.heightPixels
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Only the app's own windows are drawn, bottom first. Unlike a phone screenshot, the
        // picture has no status bar or navigation bar, and a window with no size yet is measured
        // and laid out against the full display.
        for (window in windows().asReversed()) {
            val params = window.layoutParams as? WindowManager.LayoutParams ?: WindowManager.LayoutParams()
            fun spec(size: Int, full: Int) = when (size) {
                ViewGroup.LayoutParams.MATCH_PARENT -> View.MeasureSpec.makeMeasureSpec(full, View.MeasureSpec.EXACTLY)
                ViewGroup.LayoutParams.WRAP_CONTENT -> View.MeasureSpec.makeMeasureSpec(full, View.MeasureSpec.AT_MOST)
                else -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
            }
            if (window.width == 0 || window.height == 0) {
                window.measure(spec(params.width, width), spec(params.height, height))
                window.layout(0, 0, window.measuredWidth, window.measuredHeight)
            }
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(android.graphics.Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            val gravity = params.gravity.takeIf { it != 0 } ?: android.view.Gravity.CENTER
            val x = when (gravity and android.view.Gravity.HORIZONTAL_GRAVITY_MASK) {
                android.view.Gravity.LEFT -> 0; android.view.Gravity.RIGHT -> width - window.width; else -> (width - window.width) / 2
            } + params.x
            val y = when (gravity and android.view.Gravity.VERTICAL_GRAVITY_MASK) {
                android.view.Gravity.TOP -> 0; android.view.Gravity.BOTTOM -> height - window.height; else -> (height - window.height) / 2
            } + params.y
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot ${file.path} ${bitmap.width}x${bitmap.height}")
    }

    companion object {
        private const val HOLIDAYS = "en.usa#holiday@group.v.calendar.google.com"
        private const val STEPS = 20
        private const val FRAME_MILLIS = 16L
        val USAGE = """
            commands (one a line; widget ids are those `add` prints):
              add <authority> [spanX spanY]          place a widget of that card provider (default 2 2)
              call <widgetId> <method> [key=value ...]  any host call with the widget's options; values typed: 12, true, text
              click <widgetId> <viewIdName>          actionClick on R.id.<viewIdName>
              page <widgetId> <viewIdName> <position>  actionPageSelected
              refresh <widgetId> <onPeriodRefresh|onHostViewResumed|onHostViewStopped>
              broadcast <widgetId> <EVENT>           configBroadcastReceive, EVENT as app.intent.BroadcastEvent
              delete <widgetId>                      remove the widget (deleteAppWidget)
              pending <widgetId> <viewIdName>        fetch (getPendingIntent) and fire that view's pending intent
                                                     (or a custom view's, by its callback_method, e.g. dateClickListener)
              bind <action> [package]                bind the app's live-view service, print its callbacks
              live <action> [key=value ...]          call the bound live-view service (callRemoteService) as the host's view does
              livetap <action> <key>                 tap the live view: fire the PendingIntent it last received under <key>
              toy <serviceClass>                     the toy host binds that glyph toy (".x.Y" = app package + .x.Y) to the back matrix
              glyph | aod                            press the glyph button | turn on the always-on display (to the bound toy)
              matrix                                 the back matrix's last frame ('#' bright, '+' dim, '.' off)
              battery <level> [plugged]              the battery's level (0..100) changes, charging when plugged
              sensor <type> [value ...]              add the device's sensor of that type; with values, send an event
              location <provider> <lat> <lon> [alt]  the device gets a location fix from that provider
              grant|deny <permission ...>            grant or deny the app runtime permissions (answers the open screen's request)
              setting <system|secure|global> <name> <value>  write a setting (e.g. setting system nt_log_capture 1)
              install <package> [versionCode]        install another app (with a launcher screen) at that version
              media <package> <playing|paused|stopped|buffering> <title> [artist]  that app's player plays it (its media
                                                     session and notification; '_' for spaces); players print the commands they get
              notification <allow|deny>              give or take away the app's notification access (its listener connects)
              timezone <zoneId>                      the phone's time zone changes (e.g. Pacific/Kiritimati: the date moves on)
              event|holiday <id> <title>             a calendar event today (holiday: in the holiday calendar)
              birthday <rawContactId> <name>         a contact whose birthday is today
              usage access <allow|deny>              grant or take away the app's usage access (app op)
              usage <package> <minutes> [endAgo]     that app was on screen for <minutes>, ending now or <endAgo> minutes ago
              bt connect <address> <name> <headset|a2dp|le_audio|hearing_aid|hid_host|hid_device> <class> [level]
              bt disconnect <address> <profile>      a Bluetooth device disconnects
              bt level <address> <level>             a device reports a new battery level
              bt meta <address> <key> <value>        a device reports Fast Pair metadata (10/11/12 left/right/case level)
              vendor                                 install the vendor's watch app, companion app and XService (stand-ins)
              signin <accountId> [name]              sign the card host in (the account shares are made under)
              react <shareId> <userId> <imageId> <stickerCode> [name]  a user of another phone puts a sticker on a share's photo
              sticker <code> [uri]                   the host offers a sticker (default uri content://com.taltato.cardservice/sticker/<code>_<n>.png)
              sharing                                start the card-sharing server and S3 stand-in and point the app at it
              network <on|off>                       the phone's network comes back or goes down (network callbacks, servers)
              news [id categoryId title]             start the news server and point the app at it; with an episode, it holds it too
                                                     (categoryId 0: intro/outro, sent with every answer; '_' for spaces)
              watch <address> <level>                the watch app reports the watch's battery level
              weather <text> <temp> <iconCode>       the weather the weather app holds (its provider answers with it)
              wallpaper <light|dark>                 the wallpaper changes to a light one (dark text) or a dark one
              clock <minutes>                        move the main looper's and WorkManager's clocks (looper tasks, alarms, work that falls due);
                                                     fractions too (0.01); the wall clock (System.currentTimeMillis) stays real time
              sleep <seconds>                        let real time pass, and the phone's clock with it (the app's threads run meanwhile)
              open <activityClass|action> [key=value ...]  start an Activity (".x.Y" = app package + .x.Y) with extras
              close                                  leave the open Activity (it ends; the one below it is open again)
              send <action> [key=value ...]          send a broadcast with those extras (e.g. test.command.TestNewsReporter state=4)
              services                               run the app's services started since (onStartCommand), e.g. downloads
              tap <view>                             press a view of the open Activity or of its dialog or sheet, as a finger does;
                                                     <view>: its R.id name, tag, shown text or description ('_' for spaces),
                                                     name#2 for the second such view (those in sight first)
              longtap <view>                         a long press on that view
              drag <view> <overView>                 hold a view (long press), move it over another and let go
              type <view> <text>                     set the text of that field (or of the field inside that view)
              image <name> <w> <h> [x y r]           insert a PNG into the media store (with a face at x,y radius r); prints its id
              pick [imageId ...]                     answer the open Activity's photo picker (or camera) with those images (none: cancel)
              shot <file.png>                        save the open Activity's screen, with its dialog or sheet over it
              render <widgetId> <file.png>           draw the widget's last card (plain view ops only)
              restore <path> <file>                  restore a file of a full backup into the app's data (<path> under it) through its agent
              cards                                  the last full card of each widget
              help, quit
            printed as they arrive: card <widgetId> <authority> <json> (part ... for partUpdateWidget), notification <channel> <title>: <text>,
            live <action> {bundle} for live-view callbacks; an Activity of the app that the app starts opens over
            the open one, and one that finishes closes, handing its result back
        """.trimIndent()

        /** key=value words as a Bundle: ints, longs and booleans typed, the rest strings. */
        fun extrasOf(words: List<String>): Bundle = Bundle().apply {
            for (word in words) {
                val key = word.substringBefore("=")
                val value = word.substringAfter("=", "")
                when {
                    value == "true" || value == "false" -> putBoolean(key, value.toBoolean())
                    value.toIntOrNull() != null -> putInt(key, value.toInt())
                    value.toLongOrNull() != null -> putLong(key, value.toLong())
                    else -> putString(key, value)
                }
            }
        }
    }
}
