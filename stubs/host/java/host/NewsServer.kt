/*
 * Stand-in for the News Reporter server (AI news podcasts for the news card). A small HTTP server on this
 * machine (the JDK's com.sun.net.httpserver) holding podcasts by category: POST NewsReporter/api/v1/getNews
 * checks the request's auth (md5 of the API key and the timestamp header) and answers the podcasts of the
 * categories in the body's categoryIdList (the intro and outro episodes always), each with its audio
 * address on this server; GET audio/<id>.wav gives an episode's audio and GET skip/<name>.wav a short
 * "skip" clip (tones of a few seconds). Episodes are dated today; while the phone is offline (Network) no
 * request reaches it.
 * The app finds it through the securityJni stand-in: securityJni.news_service.key2 = its address,
 * securityJni.news_service.key1 = the key (install()).
 */
package host

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class NewsServer(val apiKey: String = "news-key", port: Int = 0) {
    /** categoryId 0: the intro and outro, sent with every answer. */
    data class Episode(val id: Long, val title: String, val categoryId: Int)

    @Volatile var episodes: List<Episode> = emptyList()
    val requests = java.util.Collections.synchronizedList(ArrayList<String>())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): NewsServer = apply { server.start() }
    fun stop() = server.stop(0)

    fun install(): NewsServer = apply {
        System.setProperty(ShadowSecurityConfig.property("news_service", 2), baseUrl)
        System.setProperty(ShadowSecurityConfig.property("news_service", 1), apiKey)
    }

    private fun handle(exchange: HttpExchange) {
        // The phone is offline (Network): nothing reaches this server.
        if (!Network.online) return exchange.close()
        val path = exchange.requestURI.path.trimStart('/')
        requests.add(path)
        val id = path.substringAfter('/').substringBefore('.')
        when {
            exchange.requestMethod == "POST" && path == "NewsReporter/api/v1/getNews" -> news(exchange)
            path.startsWith("audio/") && episodes.any { it.id.toString() == id } ->
                send(exchange, 200, "audio/wav", CommunityServer.audio(CommunityServer.Topic(id.toInt(), "", null, "", true)))
            path.startsWith("skip/") && id.isNotEmpty() ->
                send(exchange, 200, "audio/wav", CommunityServer.audio(CommunityServer.Topic(id.length, "", null, "", true)))
            else -> send(exchange, 404)
        }
    }

    private fun news(exchange: HttpExchange) {
        val timestamp = exchange.requestHeaders.getFirst("timestamp")
        if (timestamp == null || exchange.requestHeaders.getFirst("auth") != CommunityServer.md5(apiKey + timestamp)) return send(exchange, 401)
        val body = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        val wanted = body?.getAsJsonArray("categoryIdList")?.map { it.asInt }.orEmpty().toSet()
        val news = episodes.filter { it.categoryId == 0 || it.categoryId in wanted }.map {
            mapOf("id" to it.id, "title" to it.title, "link" to "${baseUrl}audio/${it.id}.wav",
                "categoryId" to it.categoryId.toString(), "createTime" to "${java.time.LocalDate.now()} 05:00:00")
        }
        send(exchange, 200, "application/json",
            gson.toJson(mapOf("code" to "200", "msg" to "ok", "data" to mapOf("version" to 1, "news" to news))).toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, type: String? = null, body: ByteArray? = null) {
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        exchange.sendResponseHeaders(code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.takeIf { it.isNotEmpty() }?.let { exchange.responseBody.write(it) }
    }

    companion object {
        private val gson = Gson()
    }
}
