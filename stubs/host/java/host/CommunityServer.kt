/*
 * Stand-in for the community server (forum topics for the community card). A small HTTP server on this
 * machine (the JDK's com.sun.net.httpserver) holding topics: POST community-widget/topic/v1/getTopics
 * answers the topics it holds with their image and podcast addresses on this server, after checking the
 * request's auth (md5 of the API key and the timestamp header) and the device time against its own clock
 * (a request more than 10 minutes off gets an empty answer); GET images/<id>.png draws the topic's image
 * and GET audio/<id>.wav gives the topic's podcast audio (a tone of a few seconds).
 * Run alone: host.CommunityServer <port> <topics.json> [apiKey]; the file holds
 * {"version":1,"topics":[{"id":1,"title":"..","author":"..","linkUrl":"https://..","podcast":true}]}.
 * The app finds it through the securityJni stand-in: securityJni.key2 = its address, securityJni.key1 = the key.
 */
package host

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class CommunityServer(val apiKey: String = "community-key", port: Int = 0) {
    data class Topic(val id: Int, val title: String, val author: String?, val linkUrl: String, val podcast: Boolean)

    @Volatile var version = 1
    /** How far this server's clock is from the machine's (to play a device whose time is wrong). */
    @Volatile var clockOffsetMillis = 0L
    @Volatile var topics: List<Topic> = emptyList()
    /** Requests served, by path, in order. */
    val requests = java.util.Collections.synchronizedList(ArrayList<String>())
    var log: ((String) -> Unit)? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): CommunityServer = apply { server.start() }
    fun stop() = server.stop(0)

    /** Sets the topics it serves under a new data version. */
    fun publish(version: Int, topics: List<Topic>) {
        this.topics = topics
        this.version = version
    }

    /** Points the app at this server (the securityJni stand-in's settings). */
    fun install(): CommunityServer = apply {
        System.setProperty(ShadowSecurityConfig.property("", 2), baseUrl)
        System.setProperty(ShadowSecurityConfig.property("", 1), apiKey)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        requests.add(path)
        log?.invoke("${exchange.requestMethod} /$path")
        when {
            exchange.requestMethod == "POST" && path == "community-widget/topic/v1/getTopics" -> topics(exchange)
            path.startsWith("images/") -> topic(path)?.let { send(exchange, 200, "image/png", image(it)) } ?: send(exchange, 404)
            path.startsWith("audio/") -> topic(path)?.takeIf { it.podcast }?.let { send(exchange, 200, "audio/wav", audio(it)) } ?: send(exchange, 404)
            else -> send(exchange, 404)
        }
    }

    private fun topic(path: String): Topic? =
        path.substringAfter('/').substringBefore('.').toIntOrNull()?.let { id -> topics.firstOrNull { it.id == id } }

    private fun topics(exchange: HttpExchange) {
        val timestamp = exchange.requestHeaders.getFirst("timestamp")?.toLongOrNull()
        if (timestamp == null || exchange.requestHeaders.getFirst("auth") != md5(apiKey + timestamp)) return send(exchange, 401)
        // A device clock far from the server's: answered with no body.
        if (abs(System.currentTimeMillis() + clockOffsetMillis - timestamp) > MAX_SKEW_MILLIS) return send(exchange, 200, "application/json", ByteArray(0))
        val list = topics.map {
            mapOf(
                "id" to it.id, "title" to it.title, "author" to it.author, "linkUrl" to it.linkUrl,
                "imageUrl" to "${baseUrl}images/${it.id}.png",
                "podcastUrl" to if (it.podcast) "${baseUrl}audio/${it.id}.wav" else null,
                "createTime" to "2026-12-01 08:00:00",
            )
        }
        val body = gson.toJson(mapOf("code" to "200", "msg" to "ok", "data" to mapOf("version" to version, "topics" to list)))
        send(exchange, 200, "application/json", body.toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, type: String? = null, body: ByteArray? = null) {
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.takeIf { it.isNotEmpty() }?.let { exchange.responseBody.write(it) }
    }

    companion object {
        const val MAX_SKEW_MILLIS = 10 * 60_000L
        private val gson = Gson()

        fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** A square of the topic's own colour, with a lighter band. */
        fun image(topic: Topic): ByteArray {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            val colour = Color.getHSBColor((topic.id * 0.17f) % 1f, 0.6f, 0.8f)
            for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, (if (y in 24..39) colour.brighter() else colour).rgb)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /** Mono 16-bit PCM WAV: a tone of 2 + id % 3 seconds, pitch by id. */
        fun audio(topic: Topic, rate: Int = 8000): ByteArray {
            val samples = rate * (2 + topic.id % 3)
            val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            val pitch = 220.0 + 40 * topic.id
            for (i in 0 until samples) buffer.putShort((sin(2 * PI * pitch * i / rate) * 8000).toInt().toShort())
            return buffer.array()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = CommunityServer(args.getOrElse(2) { "community-key" }, args.getOrElse(0) { "8091" }.toInt())
            val json = gson.fromJson(File(args[1]).readText(), JsonObject::class.java)
            server.publish(json.get("version")?.asInt ?: 1, json.getAsJsonArray("topics").map {
                val t = it.asJsonObject
                Topic(t.get("id").asInt, t.get("title").asString, t.get("author")?.asString, t.get("linkUrl").asString,
                    t.get("podcast")?.asBoolean ?: false)
            })
            server.log = { println(it) }
            server.start()
            println("community server at ${server.baseUrl} (key ${server.apiKey}): ${server.topics.size} topics, version ${server.version}")
        }
    }
}
