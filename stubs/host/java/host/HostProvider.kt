/*
 * Stand-in for the launcher's card host: its provider at authority com.taltato.cardservice, to which
 * the app's card providers push their cards (updateAppWidget, partUpdateWidget) and which ends shares
 * (stopShare). Each card received is kept per widget and printed as one line. The stickers the host
 * offers are served from here as placeholder pictures.
 */
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

class HostProvider : ContentProvider() {

    /** One card push: a full card (updateAppWidget) or a partial update (partUpdateWidget). */
    class Card(val widgetId: Int, val authority: String, val partial: Boolean, val onlyUpdateDb: Boolean, val json: String) {
        /** The card as one JSON tree: the app nests its objects as JSON texts, parsed here in place. */
        fun tree(): JSONObject = expand(JSONObject(json)) as JSONObject
        override fun toString() = "${if (partial) "part" else "card"} $widgetId $authority ${tree()}"
    }

    lateinit var service: HostService

    private val received = ArrayList<Card>()

    @Synchronized
    fun cards(): List<Card> = received.toList()

    /** The last full card of a widget. */
    @Synchronized
    fun lastCard(widgetId: Int): Card? = received.lastOrNull { it.widgetId == widgetId && !it.partial }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        when (method) {
            "updateAppWidget", "partUpdateWidget" -> {
                val widgetId = arg?.toIntOrNull() ?: return null
                val json = extras?.getString("card_info") ?: return null
                val partial = method == "partUpdateWidget"
                val authority = runCatching { JSONObject(json).optJSONObject("config_info")?.optString("authority") }
                    .getOrNull()?.takeIf { it.isNotEmpty() }
                    ?: service.widget(widgetId)?.authority ?: extras.getString("package_name") ?: "?"
                val card = Card(widgetId, authority, partial, extras.getBoolean("only_update_db"), json)
                synchronized(this) { received.add(card) }
                if (!partial) service.setViewJson(widgetId, json)
                println(card)
                return null
            }
            "stopShare" -> return Bundle().apply { putBoolean("result", arg != null && service.stopShare(arg)) }
        }
        println("host: unknown call $method $arg")
        return null
    }

    override fun onCreate() = true

    /** A sticker the host offers (HostService.addSticker), as a picture: a disc with the code's first letter. */
    override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor {
        if (!service.isStickerUri(uri.toString())) return super.openFile(uri, mode)
        val file = java.io.File(context!!.cacheDir, "host-stickers/${uri.lastPathSegment}")
        if (!file.isFile) {
            file.parentFile?.mkdirs()
            val bitmap = android.graphics.Bitmap.createBitmap(160, 160, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bitmap)
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
            paint.color = android.graphics.Color.HSVToColor(floatArrayOf((uri.toString().hashCode() and 0xffff) % 360f, 0.7f, 0.95f))
            canvas.drawCircle(80f, 80f, 76f, paint)
            paint.color = android.graphics.Color.WHITE
            paint.textSize = 96f
            paint.textAlign = android.graphics.Paint.Align.CENTER
            canvas.drawText((uri.lastPathSegment ?: "?").take(1).uppercase(), 80f, 114f, paint)
            file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        fun expand(value: Any?): Any? = when (value) {
            is JSONObject -> JSONObject().also { out -> value.keys().forEach { out.put(it, expand(value.get(it))) } }
            is JSONArray -> JSONArray().also { out -> for (i in 0 until value.length()) out.put(expand(value.get(i))) }
            is String -> if (value.startsWith("{") || value.startsWith("[")) {
                runCatching { expand(if (value.startsWith("{")) JSONObject(value) else JSONArray(value)) }.getOrDefault(value)
            } else value
            else -> value
        }
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
