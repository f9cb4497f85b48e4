package space.dhome.messenger.data

import android.content.Context

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.webrtc.PeerConnection

import space.dhome.messenger.clientplane.WebRtcClient

/**
 * HTTP + realtime client for the server's /api/v1 API.
 */
class ApiClient(
    private val session: Session,
    context: Context,
) {
    private val appContext = context.applicationContext

    private val http: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(PersistentCookieJar(appContext))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Invoked when the session is dead (refresh rejected). */
    var onUnauthorized: () -> Unit = {}

    /** Thrown when the session expired and could not be refreshed. */
    class NeedsReauthException : Exception("session expired")

    class ApiException(val code: Int, message: String) : Exception(message)

    suspend fun login(server: String, login: String, password: String): String =
        withContext(Dispatchers.IO) {
            val base = Session.normalizeServer(server)
            val body = json.encodeToString(
                LoginRequest.serializer(), LoginRequest(login, password),
            ).toRequestBody(JSON_MEDIA)
            val request = Request.Builder()
                .url("$base/api/v1/auth/login")
                .post(body)
                .header("Accept", "application/json")
                .build()
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiException(response.code, extractError(raw) ?: "HTTP ${response.code}")
                }
                val payload = json.decodeFromString(LoginResponse.serializer(), raw)
                if (payload.accessToken.isBlank()) throw ApiException(0, "Сервер не вернул токен")

                session.server = base
                session.login = login
                session.token = payload.accessToken
                session.sessionId = payload.session.id
                // The refresh cookie comes in Set-Cookie and is sent back by hand
                // on /api/v1/auth/refresh.
                extractRefreshCookie(response.headers("Set-Cookie"))?.let { session.refreshCookie = it }

                session.nodeId = ""
                resolveNodeId()
                payload.accessToken
            }
        }

    fun logout() {
        session.clear()
        session.token = ""
        session.sessionId = ""
        session.nodeId = ""
        session.refreshCookie = ""
    }

    /** Trades the refresh cookie + session id for a new access token. */
    private fun refreshAccessToken(): Boolean {
        if (session.refreshCookie.isBlank()) return false
        val body = json.encodeToString(
            RefreshRequest.serializer(), RefreshRequest(session.sessionId),
        ).toRequestBody(JSON_MEDIA)
        val request = Request.Builder()
            .url("${session.server}/api/v1/auth/refresh")
            .post(body)
            .header("Accept", "application/json")
            .header("Cookie", session.refreshCookie)
            .build()
        return try {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val payload = json.decodeFromString(
                    LoginResponse.serializer(), resp.body?.string().orEmpty(),
                )
                if (payload.accessToken.isBlank()) return false
                session.token = payload.accessToken
                if (payload.session.id.isNotBlank()) session.sessionId = payload.session.id
                extractRefreshCookie(resp.headers("Set-Cookie"))?.let { session.refreshCookie = it }
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Joins the non-empty refresh-token cookies ("name=value") from Set-Cookie headers, or null if none. */
    private fun extractRefreshCookie(setCookies: List<String>): String? {
        val parts = mutableListOf<String>()
        for (header in setCookies) {
            val first = header.substringBefore(';').trim()
            if (first.startsWith("digithome_refresh_token")) {
                val value = first.substringAfter('=', "")
                if (value.isNotBlank()) parts.add(first)
            }
        }
        return if (parts.isNotEmpty()) parts.joinToString("; ") else null
    }

    /** GET /api/v1/node/channel, cached on the session. */
    private fun resolveNodeId(): String {
        if (session.nodeId.isNotBlank()) return session.nodeId
        val payload = json.decodeFromString(
            ChannelResponse.serializer(), authorizedGet("/api/v1/node/channel"),
        )
        if (payload.nodeId.isBlank()) throw ApiException(0, "Мессенджер недоступен на сервере")
        session.nodeId = payload.nodeId
        return payload.nodeId
    }

    suspend fun chats(): List<ChatSummary> = withContext(Dispatchers.IO) {
        val nid = resolveNodeId()
        json.decodeFromString(
            ChatsResponse.serializer(),
            authorizedGet("/api/v1/messenger/nodes/$nid/chats"),
        ).chats
    }

    suspend fun messages(chatId: String): List<MessageDTO> = withContext(Dispatchers.IO) {
        val nid = resolveNodeId()
        json.decodeFromString(
            MessagesResponse.serializer(),
            authorizedGet("/api/v1/messenger/nodes/$nid/messages?chat_id=${enc(chatId)}"),
        ).messages
    }

    suspend fun sendMessage(chatId: String, text: String) = withContext(Dispatchers.IO) {
        val nid = resolveNodeId()
        postMessage(nid, SendMessageRequest(clientMessageId = UUID.randomUUID().toString(), chatId = chatId, text = text))
    }

    suspend fun sendToAddress(address: String, text: String) = withContext(Dispatchers.IO) {
        val nid = resolveNodeId()
        postMessage(
            nid,
            SendMessageRequest(
                clientMessageId = UUID.randomUUID().toString(),
                text = text,
                target = MessageTarget(kind = "user", address = address),
            ),
        )
    }

    private fun postMessage(nid: String, req: SendMessageRequest) {
        authorizedPost(
            "${session.server}/api/v1/messenger/nodes/$nid/messages",
            json.encodeToString(SendMessageRequest.serializer(), req).toRequestBody(JSON_MEDIA),
        )
    }

    /** Read-pointer advance; non-positive seqs are skipped, failures ignored. */
    suspend fun markRead(chatId: String, upToSeq: Long): Unit = withContext(Dispatchers.IO) {
        if (upToSeq <= 0) return@withContext
        val nid = resolveNodeId()
        val body = json.encodeToString(
            ReadRequest.serializer(), ReadRequest(chatId, upToSeq),
        ).toRequestBody(JSON_MEDIA)
        runCatching { authorizedPost("${session.server}/api/v1/messenger/nodes/$nid/reads", body) }
    }

    suspend fun search(query: String): SearchResponse = withContext(Dispatchers.IO) {
        val nid = resolveNodeId()
        json.decodeFromString(
            SearchResponse.serializer(),
            authorizedGet("/api/v1/messenger/nodes/$nid/search?q=${enc(query)}"),
        )
    }

    /** The news feed. */
    suspend fun news(): List<Post> = withContext(Dispatchers.IO) {
        json.decodeFromString(NewsResponse.serializer(), authorizedGet("/api/v1/news")).posts
    }

    /** Likes a post; the raw response body on success. */
    suspend fun likePost(id: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            authorizedPost("${session.server}/api/v1/news/${enc(id)}/like", "".toRequestBody(JSON_MEDIA))
        }
    }

    /** The shop catalog. */
    suspend fun shopProducts(): List<ShopProduct> = withContext(Dispatchers.IO) {
        json.decodeFromString(
            ShopProductsResponse.serializer(),
            authorizedGet("/api/v1/shop/products"),
        ).products
    }

    /** Lists one level of the file cloud at [path]. */
    suspend fun cloudList(path: String): CloudListing = withContext(Dispatchers.IO) {
        json.decodeFromString(
            CloudListing.serializer(),
            authorizedGet("/api/v1/cloud/list?path=${enc(path)}"),
        )
    }

    /**
     * Fetches one product's detail from the node at `base` (the home server if
     * blank), without authorization. Null on any failure.
     */
    suspend fun productDetail(base: String, id: String): ProductDetail? = withContext(Dispatchers.IO) {
        val nodeBase = (base.ifBlank { session.server }).trimEnd('/')
        try {
            val req = Request.Builder()
                .url("$nodeBase/api/v1/shop/products/${enc(id)}")
                .get()
                .header("Accept", "application/json")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val raw = resp.body?.string().orEmpty()
                json.decodeFromString(ProductDetailResponse.serializer(), raw).product
            }
        } catch (_: Exception) {
            null
        }
    }

    /** The "scheme://host" root of [url], or the home server if it has none. */
    fun nodeBaseOf(url: String): String {
        if (url.isBlank()) return session.server
        val scheme = url.indexOf("://")
        if (scheme < 0) return session.server
        val rest = url.substring(scheme + 3)
        val slash = rest.indexOf('/')
        val host = if (slash < 0) rest else rest.substring(0, slash)
        return url.substring(0, scheme) + "://" + host
    }

    /** Resolve a media/thumb reference (absolute http(s) URL or relative to [base]) to a full URL. */
    fun mediaUrl(base: String, pathOrUrl: String): String? {
        if (pathOrUrl.isBlank()) return null
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) return pathOrUrl
        val root = base.ifBlank { session.server }.trimEnd('/')
        val path = if (pathOrUrl.startsWith("/")) pathOrUrl else "/$pathOrUrl"
        return root + path
    }

    /** Returns an xray client link for this user, or null. Reuses an existing
        client from the xray state; only issues a new one if none has a link. */
    suspend fun xrayLink(): String? = withContext(Dispatchers.IO) {
        // 1) Reuse this user's existing entry — no duplicate account.
        try {
            val st = json.decodeFromString(
                XrayStateResponse.serializer(),
                authorizedGet("/api/v1/node/apps/xray/xray/state"),
            )
            st.clients.firstOrNull { it.anyLink().isNotBlank() }?.anyLink()?.let { return@withContext it }
        } catch (_: Exception) { return@withContext null } // an unread state may hold an entry: none is issued
        // 2) None provisioned yet — issue a fresh account server-side.
        try {
            val body = json.encodeToString(
                XrayIssueRequest.serializer(), XrayIssueRequest(label = "android"),
            ).toRequestBody(JSON_MEDIA)
            val raw = authorizedPost("${session.server}/api/v1/node/apps/xray/xray/clients", body)
            val c = json.decodeFromString(XrayClient.serializer(), raw)
            if (c.anyLink().isNotBlank()) c.anyLink() else null
        } catch (_: Exception) { null }
    }

    /** Avatar URL for a login, or null while logged out / no login. */
    fun avatarUrl(login: String): String? {
        if (login.isBlank() || session.server.isBlank()) return null
        return "${session.server}/api/v1/avatar/${enc(login)}"
    }

    /** Resolve a server media/thumb reference to a full URL (absolute, or node-relative). */
    fun absoluteUrl(pathOrUrl: String): String? {
        if (pathOrUrl.isBlank()) return null
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) return pathOrUrl
        val base = session.server
        val path = if (pathOrUrl.startsWith("/")) pathOrUrl else "/$pathOrUrl"
        return base + path
    }

    /** A post's cover image: the first image media, resolved to a full URL. */
    fun postCoverUrl(post: Post): String? =
        post.media.firstOrNull { it.kind == "image" && it.url.isNotBlank() }?.let { absoluteUrl(it.url) }

    /** Opens the realtime socket; invokes [onMessengerUpdate] on messenger.updated. */
    fun connectRealtime(onMessengerUpdate: () -> Unit): WebSocket {
        val wsBase = session.server
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val request = Request.Builder()
            .url("$wsBase/api/v1/client/ws?token=${enc(session.token)}")
            .build()
        return http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val type = try {
                    json.decodeFromString(WsEnvelope.serializer(), text).type
                } catch (_: Exception) {
                    ""
                }
                if (type == "messenger.updated") onMessengerUpdate()
            }
        })
    }

    private fun authorizedGet(path: String): String = authed { token ->
        Request.Builder()
            .url("${session.server}$path")
            .get()
            .header("Accept", "application/json")
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .build()
    }

    private fun authorizedPost(url: String, body: RequestBody): String = authed { token ->
        Request.Builder()
            .url(url)
            .post(body)
            .header("Accept", "application/json")
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .build()
    }

    // ---- Client plane: the same API routed through a local SOCKS5 proxy over
    // a WebRTC DataChannel to the home node. Everything still runs through
    // authed(); only its HTTP stack swaps. Bearer auth is sent explicitly.

    @Volatile private var cpHttp: OkHttpClient? = null
    @Volatile private var webrtc: WebRtcClient? = null

    private fun nodeHost(): String = session.server.toHttpUrlOrNull()?.host ?: ""

    fun clientPlaneActive(): Boolean = cpHttp != null

    /**
     * The local SOCKS5 port of the client plane, or 0 if it isn't available.
     * Enables the client plane first if it isn't up yet.
     */
    suspend fun clientPlaneSocksPort(): Int {
        if (cpHttp == null) runCatching { enableClientPlane() }
        return webrtc?.socksPort ?: 0
    }

    /** Enables the client plane if it isn't up yet; failures are ignored. */
    suspend fun tryClientPlane() {
        if (cpHttp != null) return
        runCatching { enableClientPlane() }
    }

    /** Negotiates the DataChannel and brings up the routed HTTP client. */
    suspend fun enableClientPlane(): Boolean = withContext(Dispatchers.IO) {
        if (cpHttp != null) return@withContext true
        val node = session.nodeId
        if (node.isBlank()) return@withContext false
        val iceBody = buildJsonObject { put("node", node) }.toString().toRequestBody(JSON_MEDIA)
        val ice = json.parseToJsonElement(
            authorizedPost("${session.server}/api/v1/client/ice", iceBody),
        ).jsonObject["ice_servers"]?.jsonArray
        val iceServers = parseIceServers(ice)
        if (iceServers.isEmpty()) return@withContext false

        val wc = WebRtcClient(appContext)
        try {
            wc.connect(iceServers) { offerSdp ->
                // Sends the SDP offer to the node and returns its answer.
                val body = buildJsonObject {
                    put("node", node)
                    putJsonObject("offer") { put("type", "offer"); put("sdp", offerSdp) }
                }.toString().toRequestBody(JSON_MEDIA)
                json.parseToJsonElement(
                    authorizedPost("${session.server}/api/v1/client/connect", body),
                ).jsonObject["answer"]?.jsonObject?.get("sdp")?.jsonPrimitive?.contentOrNull
                    ?: throw IOException("no answer from node")
            }
        } catch (_: Exception) {
            wc.close()
            return@withContext false
        }

        val cp = http.newBuilder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", wc.socksPort)))
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
        // Probe the home node through the tunnel with a short-timeout HEAD,
        // bypassing authed(); the client plane is only engaged if it answers.
        val healthy = try {
            cp.newCall(Request.Builder().url("${session.server}/").head().build())
                .execute().use { true }
        } catch (_: Exception) { false }
        if (!healthy) { wc.close(); return@withContext false }

        wc.onDown = { disableClientPlane() }
        webrtc = wc
        cpHttp = cp
        true
    }

    fun disableClientPlane() {
        cpHttp = null
        webrtc?.close()
        webrtc = null
    }

    /** Parses ICE servers shaped {"urls":[...],"username","credential"} ("password" as fallback). */
    private fun parseIceServers(arr: JsonArray?): List<PeerConnection.IceServer> {
        val out = mutableListOf<PeerConnection.IceServer>()
        arr?.forEach { el ->
            val o = el as? JsonObject ?: return@forEach
            val urls = o["urls"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: return@forEach
            if (urls.isEmpty()) return@forEach
            val b = PeerConnection.IceServer.builder(urls)
            o["username"]?.jsonPrimitive?.contentOrNull?.let(b::setUsername)
            (o["credential"] ?: o["password"])?.jsonPrimitive?.contentOrNull?.let(b::setPassword)
            out.add(b.createIceServer())
        }
        return out
    }

    /**
     * Requests to the home node go over the client plane while it is up; other
     * requests, and writes whose tunnel failed, go direct. runOn handles re-auth
     * (refresh + retry once on 401) and maps failures to typed exceptions.
     */
    private fun authed(build: (token: String) -> Request): String {
        val cp = cpHttp
        if (cp != null && build(session.token).url.host == nodeHost()) {
            val method = build(session.token).method
            if (method == "GET" || method == "HEAD") {
                // Idempotent read: hedged between the tunnel and direct.
                return hedgedRead(cp, build)
            }
            // Non-idempotent write: one shot over the client plane; a transport
            // failure disables it and the request goes direct.
            try {
                return runOn(cp, build)
            } catch (_: IOException) {
                disableClientPlane()
            }
        }
        return runOn(http, build)
    }

    private val cpExecutor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "cp-hedge").apply { isDaemon = true }
    }
    private val hedgeHeadStartMs = 800L

    /**
     * Races the client-plane read against a direct read started after
     * [hedgeHeadStartMs]. First success wins; the other is cancelled. A failed
     * client-plane read disables the client plane. If both fail, one last
     * direct attempt is made.
     */
    private fun hedgedRead(cp: OkHttpClient, build: (token: String) -> Request): String {
        val ecs = ExecutorCompletionService<String>(cpExecutor)
        val cpFuture = ecs.submit(Callable { runOn(cp, build) })
        var directFuture: Future<String>? = null
        var pending = 1
        var first = ecs.poll(hedgeHeadStartMs, TimeUnit.MILLISECONDS)
        if (first == null) {
            directFuture = ecs.submit(Callable { runOn(http, build) })
            pending++
        }
        while (pending > 0) {
            val f = first ?: ecs.take()
            first = null
            pending--
            try {
                val result = f.get()
                cpFuture.cancel(true)
                directFuture?.cancel(true)
                return result
            } catch (_: Exception) {
                if (f === cpFuture) disableClientPlane()
            }
        }
        // Both lost: one last direct attempt (runOn throws the usual typed errors).
        cpFuture.cancel(true)
        directFuture?.cancel(true)
        return runOn(http, build)
    }

    private fun runOn(client: OkHttpClient, build: (String) -> Request): String {
        var response = client.newCall(build(session.token)).execute()
        if (response.code == 401) {
            response.close()
            if (!refreshAccessToken()) {
                onUnauthorized()
                throw NeedsReauthException()
            }
            response = client.newCall(build(session.token)).execute()
        }
        response.use { r ->
            val raw = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                if (r.code == 401) {
                    onUnauthorized()
                    throw NeedsReauthException()
                }
                throw ApiException(r.code, extractError(raw) ?: "HTTP ${r.code}")
            }
            return raw
        }
    }

    private fun extractError(raw: String): String? = runCatching {
        val obj = json.parseToJsonElement(raw)
        (obj.jsonObject["error"] ?: obj.jsonObject["message"])?.jsonPrimitive?.content
    }.getOrNull()

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
