/*
 * Stand-in for the card-sharing server and for S3 (shared photo, pedometer and screen-time cards).
 * A small HTTP server on this machine (the JDK's com.sun.net.httpserver) that keeps, per share id, what is
 * posted and lists it back page by page (newest first, pageNo from 0, the first page's request time fixes
 * the list for the later pages):
 *   post/v1/postImage, post/v1/deleteImage, post/v1/postSticker, post/v1/getPostsByPage/pageNo/N/pageSize/M
 *   (postType 0 all, 1 photos, 2 stickers), post/v1/getPostStickerByImageId/pageNo/N/pageSize/M,
 *   onewayPost/v1/postSticker, onewayPost/v1/updateWidgetInfo, onewayPost/v1/getOnewayPostsByPage/..,
 *   shareInfo/v1/getByShareId (creator = the first user who posted to the share, or the host's createShareUri).
 * Every request is checked (auth header = md5 of the API key and the timestamp header); answers carry code "0".
 * A share's photos added or deleted and its stickers posted are reported as a [Change] (share id, who posted, what),
 * which the card host passes on to its cards of that share (CardHost: onBrareFenDataUpdate, addOrUpdateSticker), as
 * the real server pushes them.
 * S3: the objects the app uploads (bucket/key -> bytes) are kept in [objects]; ShadowAmazonS3Client hands the
 * app's putObject/getObject to them. [online] false plays the network being down (requests and transfers fail).
 * The app finds it through the securityJni stand-in: securityJni.CardHttpLib.key2 = its address, .key1 = the key.
 */
package host

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class SharingServer(val apiKey: String = "share-key", port: Int = 0) {
    data class Post(val id: String, val shareId: String, val userId: String, val postType: Int, val created: Long,
                    val postImage: Map<String, String?>? = null, val postSticker: Map<String, String?>? = null,
                    val widgetInfo: String? = null)
    class Share(val id: String, var creator: String?, var widgetInfo: String? = null, val created: Long = System.currentTimeMillis())
    /**
     * What [userId] changed in a share: extras key and value, photos added or deleted (add_photo_uri, remove_photo_uri:
     * the photos' JSON) or a sticker posted ([STICKER_KEY]: its sticker info JSON).
     */
    data class Change(val shareId: String, val userId: String, val key: String, val value: String)

    val shares = ConcurrentHashMap<String, Share>()
    val posts: MutableList<Post> = Collections.synchronizedList(ArrayList())
    /** S3 objects by "bucket/key". */
    val objects = ConcurrentHashMap<String, ByteArray>()
    /** Requests served, by path, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** Changes not yet passed on to the card host. */
    val changes = java.util.concurrent.ConcurrentLinkedQueue<Change>()
    @Volatile var online = true
    var log: ((String) -> Unit)? = null
    private val ids = AtomicInteger()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): SharingServer = apply { server.start(); current = this }
    fun stop() { server.stop(0); if (current === this) current = null }

    /** Points the app at this server (the securityJni stand-in's settings for the CardHttpLib store). */
    fun install(): SharingServer = apply {
        System.setProperty(ShadowSecurityConfig.property(DIR, 2), baseUrl)
        System.setProperty(ShadowSecurityConfig.property(DIR, 1), apiKey)
        System.setProperty(ShadowSecurityConfig.property(DIR, 3), "local-identity-pool")
    }

    /** Forgets everything held (the app keeps its first base URL for the process, so one server serves a JVM). */
    fun reset() {
        shares.clear(); posts.clear(); objects.clear(); requests.clear(); online = true
    }

    fun share(shareId: String, creator: String?): Share = shares.getOrPut(shareId) { Share(shareId, creator) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        requests.add(path)
        log?.invoke("${exchange.requestMethod} /$path")
        if (!online) return send(exchange, 503, null)
        val timestamp = exchange.requestHeaders.getFirst("timestamp")
        if (timestamp == null || exchange.requestHeaders.getFirst("auth") != md5(apiKey + timestamp)) return send(exchange, 401, null)
        val text = exchange.requestBody.reader().readText()
        log?.invoke("  $text")
        val body = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: JsonObject()
        val shareId = body.str("shareId") ?: return send(exchange, 400, null)
        val userId = body.str("userId") ?: ""
        val share = share(shareId, userId.takeIf { it.isNotEmpty() })
        val parts = path.split('/')
        val data: Any? = when {
            path == "post/v1/postImage" -> body.getAsJsonArray("imageS3KeyList").map { key ->
                add(shareId, userId, 1, postImage = mapOf("s3Region" to body.str("s3Region"), "s3Key" to key.asString,
                    "imageUrl" to "${baseUrl}s3/${key.asString}"))
            }.also { changed(shareId, userId, "add_photo_uri", it) }.map { mapOf("imageId" to it.id, "imageS3Key" to it.postImage!!["s3Key"]) }
            path == "post/v1/deleteImage" -> {
                val gone = body.getAsJsonArray("imageInfoList").map { it.asJsonObject.str("imageId") }.toSet()
                val removed = synchronized(posts) { posts.filter { it.shareId == shareId && it.postType == 1 && it.id in gone } }
                posts.removeAll(removed.toSet())
                changed(shareId, userId, "remove_photo_uri", removed)
                null
            }
            path == "post/v1/postSticker" -> postSticker(shareId, userId, body.str("shareImageId"), body.str("stickerCode"),
                body.str("extraInfo"), body.str("imageS3Key"), body.str("shareImageUserId")).id
            path == "onewayPost/v1/postSticker" -> add(shareId, userId, 2, widgetInfo = body.str("widgetInfo"), postSticker = mapOf(
                "stickerCode" to body.str("stickerCode"), "extraInfo" to body.str("extraInfo")))
                .also { post -> post.postSticker!!["extraInfo"]?.let { changes += Change(shareId, userId, STICKER_KEY, it) } }.id
            path == "onewayPost/v1/updateWidgetInfo" -> { share.widgetInfo = body.str("widgetInfo"); null }
            path == "shareInfo/v1/getByShareId" -> mapOf("id" to shareId, "userId" to share.creator, "userName" to share.creator,
                "accepted" to true, "userAvatar" to "", "shareType" to 0, "thumbnailUrl" to "", "widgetName" to "",
                "widgetInfo" to share.widgetInfo, "createTime" to time(share.created), "updateTime" to time(System.currentTimeMillis()))
            parts.size == 7 && parts[2] in PAGED -> {
                val imageId = body.str("shareImageId")
                val postType = if (imageId != null) 2 else body.get("postType")?.asInt ?: 0
                page(shareId, postType, imageId, parts[4].toInt(), parts[6].toInt(), body.str("firstPageRequestTime"))
            }
            else -> return send(exchange, 404, null)
        }
        send(exchange, 200, mapOf("code" to "0", "msg" to "ok", "data" to data))
    }

    fun add(shareId: String, userId: String, type: Int, postImage: Map<String, String?>? = null,
                    postSticker: Map<String, String?>? = null, widgetInfo: String? = null): Post =
        Post("p${ids.incrementAndGet()}", shareId, userId, type, System.currentTimeMillis(), postImage, postSticker, widgetInfo).also { posts.add(it) }

    /** A sticker [userId] put on the share's photo [imageId]; its sticker info ([extraInfo]) is reported as a change. */
    fun postSticker(shareId: String, userId: String, imageId: String?, code: String?, extraInfo: String?,
                    imageS3Key: String? = null, imageUserId: String? = null): Post =
        add(shareId, userId, 2, postSticker = mapOf("shareImageId" to imageId, "stickerCode" to code, "extraInfo" to extraInfo,
            "shareImageUrl" to imageS3Key, "shareImageUserId" to imageUserId))
            .also { if (extraInfo != null) changes += Change(shareId, userId, STICKER_KEY, extraInfo) }

    private fun changed(shareId: String, userId: String, key: String, photos: List<Post>) {
        if (photos.isEmpty()) return
        changes += Change(shareId, userId, key, gson.toJson(photos.map {
            mapOf("imageId" to it.id, "fileKey" to it.postImage!!["s3Key"], "s3Region" to it.postImage["s3Region"])
        }))
    }

    private fun page(shareId: String, postType: Int, imageId: String?, pageNo: Int, pageSize: Int, firstTime: String?): Map<String, Any?> {
        val until = firstTime?.let { parse(it) } ?: System.currentTimeMillis()
        val all = synchronized(posts) { posts.toList() }
            .filter { it.shareId == shareId && (postType == 0 || it.postType == postType) && parse(time(it.created)) <= until }
            .filter { imageId == null || it.postSticker?.get("shareImageId") == imageId }
            .sortedByDescending { it.created }
        val items = all.drop(pageNo * pageSize).take(pageSize).map {
            mapOf("id" to it.id, "shareId" to it.shareId, "userId" to it.userId, "userLocation" to "", "location" to "",
                "postType" to it.postType, "postImage" to it.postImage, "postSticker" to it.postSticker,
                "widgetInfo" to it.widgetInfo, "createTime" to time(it.created), "localImageUri" to "")
        }
        return mapOf("firstPageRequestTime" to time(until), "pageNo" to pageNo, "pageSize" to pageSize,
            "totalSize" to all.size, "pageData" to items)
    }

    private fun send(exchange: HttpExchange, code: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    companion object {
        const val DIR = "CardHttpLib"
        const val STICKER_KEY = "sticker_info"
        private val PAGED = setOf("getPostsByPage", "getPostStickerByImageId", "getOnewayPostsByPage")
        private val gson = Gson()
        /** The running server, which the S3 shadow stores into. */
        @Volatile var current: SharingServer? = null

        fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun time(millis: Long): String = format().format(Date(millis))
        fun parse(text: String): Long = runCatching { format().parse(text)!!.time }.getOrDefault(Long.MAX_VALUE)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = SharingServer(args.getOrElse(1) { "share-key" }, args.getOrElse(0) { "8092" }.toInt())
            server.log = { println(it) }
            server.start()
            println("sharing server at ${server.baseUrl} (key ${server.apiKey})")
        }
    }
}
