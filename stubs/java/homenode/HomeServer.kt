/*
 * Stand-in for the user's home server (the "node"), which can't be had here: a small working
 * server on loopback that serves every /api/v1 route that ApiClient calls, from in-memory state
 * seeded with three accounts (alice/alice123, bob/bob123, carol/carol123), a conversation, a queue
 * with two threads, posts, products and a small cloud folder. It also is the node end of the
 * org.webrtc stand-in: each DataChannel is a TCP connection that sends its label as a line, and
 * label "" is bridged to this server's own HTTP port. Images are solid-colour placeholders.
 * Start: main() below, on the port given by -Dport (default 8787) on -Dhost (default 127.0.0.1);
 * -DtokenTtlMs sets how long an access token lives.
 */
package homenode

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

fun main() {
    val server = HomeServer(System.getProperty("port", "8787").toInt(), System.getProperty("host", "127.0.0.1"))
    server.tokenTtlMs = System.getProperty("tokenTtlMs", "3600000").toLong()
    println("Home server stand-in at ${server.url}")
    Thread.currentThread().join()
}

class HomeServer(port: Int = 0, private val host: String = "127.0.0.1") : Closeable {
    private val http = ServerSocket(port, 50, InetAddress.getByName(host))
    private val dc = ServerSocket(0, 50, InetAddress.getByName(host))
    val url get() = "http://$host:${http.localPort}"

    /** How long an access token lives; a shorter one makes clients refresh. */
    @Volatile var tokenTtlMs = 3_600_000L
    /** Whether the node runs the xray app (off: no VPN link to reuse or issue). */
    @Volatile var xrayEnabled = true
    /** "METHOD path" of each request that came through the client plane's DataChannel. */
    val viaTunnel = CopyOnWriteArrayList<String>()
    /** The label of each DataChannel that connected. */
    val channelLabels = CopyOnWriteArrayList<String>()

    private val nodeId = "node-1"
    private val names = mapOf("alice" to "Alice", "bob" to "Bob", "carol" to "Carol")
    private val tokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val sessions = ConcurrentHashMap<String, Pair<String, String>>() // id -> login, refresh token
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val dcSockets = ConcurrentHashMap.newKeySet<Socket>()
    private val tunnelPorts = ConcurrentHashMap.newKeySet<Int>()
    private val realtime = ConcurrentHashMap<String, MutableList<OutputStream>>()
    private val lock = Any()

    private class Msg(val id: String, val seq: Long, val author: String, val text: String, val at: String)
    private class Chat(val id: String, val kind: String, val title: String, val members: MutableSet<String>, val parent: String = "") {
        val messages = mutableListOf<Msg>()
        val read = mutableMapOf<String, Long>()
    }
    private class Post(val id: String, val text: String, val image: String?, val comments: List<Pair<String, String>>) {
        val likers = mutableSetOf<String>()
    }
    private class Product(val id: String, val title: String, val description: String, val price: Double, val finalPrice: Double, val currency: String)

    private val chats = mutableListOf<Chat>()
    private val posts = listOf(
        Post("p1", "Welcome to your home node", "/media/post-p1.png", listOf("bob" to "Nice!", "carol" to "Thanks")),
        Post("p2", "Backups now run every night", null, emptyList()),
    )
    private val products = listOf(
        Product("s1", "Home router", "A quiet router for the node", 49.0, 39.0, "USD"),
        Product("s2", "Storage box", "Two disks, mirrored", 120.0, 0.0, "EUR"),
    )
    private val cloud = mapOf(
        "/" to listOf("docs" to -1L, "photos" to -1L, "readme.txt" to 120L),
        "/docs" to listOf("plan.txt" to 2048L),
        "/photos" to listOf("cat.jpg" to 34000L),
    )
    private val xrayClients = ConcurrentHashMap<String, MutableList<JsonObject>>()

    init {
        chats += Chat("c1", "direct", "", mutableSetOf("alice", "bob"))
        chats += Chat("q1", "queue", "Support", mutableSetOf("alice"))
        chats += Chat("t1", "queue_thread", "Printer offline", mutableSetOf("alice", "carol"), "q1")
        chats += Chat("t2", "queue_thread", "New account", mutableSetOf("alice", "bob"), "q1")
        post(chats[0], "bob", "Hi Alice!"); post(chats[0], "alice", "Hello Bob"); post(chats[0], "bob", "Is the node up?")
        chats[0].read["alice"] = 2; chats[0].read["bob"] = 3
        post(chats[2], "carol", "My printer is offline")
        post(chats[3], "bob", "I need an account for my son")
        accept(http) { serveHttp(it) }
        accept(dc) { serveChannel(it) }
    }

    /** Ends every access token given so far, as if their time had run out. */
    fun expireTokens() = tokens.clear()

    /** Closes the node end of the client plane: its DataChannels and its listener. */
    fun dropClientPlane() {
        dc.close()
        dcSockets.forEach { runCatching { it.close() } }
    }

    override fun close() {
        dropClientPlane()
        http.close()
        sockets.forEach { runCatching { it.close() } }
    }

    private fun accept(server: ServerSocket, serve: (Socket) -> Unit) = thread(isDaemon = true) {
        while (true) {
            val s = try { server.accept() } catch (_: Exception) { break }
            thread(isDaemon = true) { s.use { runCatching { serve(it) } } }
        }
    }

    // ---- The node end of the DataChannels.

    private fun serveChannel(s: Socket) {
        dcSockets += s
        val inp = s.getInputStream()
        val label = readLine(inp) ?: return
        channelLabels += label
        if (label != "") { while (inp.read() >= 0) { }; return }
        Socket().use { back ->
            back.bind(InetSocketAddress(host, 0))
            tunnelPorts += back.localPort
            back.connect(InetSocketAddress(host, http.localPort))
            dcSockets += back
            thread(isDaemon = true) { runCatching { back.getInputStream().copyTo(s.getOutputStream()) }; runCatching { s.close() } }
            runCatching { inp.copyTo(back.getOutputStream()) }
            tunnelPorts -= back.localPort
        }
    }

    // ---- HTTP.

    private class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String) {
        val json: JsonObject get() = Json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject
        fun str(key: String) = json[key]?.let { (it as? JsonPrimitive)?.content }.orEmpty()
    }
    private class Resp(val code: Int, val body: ByteArray, val type: String = "application/json", val headers: List<String> = emptyList())

    private fun serveHttp(s: Socket) {
        sockets += s
        val tunnel = s.port in tunnelPorts
        val inp = s.getInputStream().buffered()
        val out = s.getOutputStream()
        while (true) {
            val line = readLine(inp) ?: return
            if (line.isBlank()) continue
            val (method, target) = line.split(" ")
            val headers = generateSequence { readLine(inp)?.takeIf { it.isNotEmpty() } }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            // The body is read only by Content-Length. A chunked request body, which HTTP/1.1
            // requires a server to accept, is not decoded here.
            val body = String(inp.readNBytes(headers["content-length"]?.toInt() ?: 0))
            val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val req = Req(method, target.substringBefore('?'), query, headers, body)
            if (tunnel) viaTunnel += "$method ${req.path}"
            if (req.path == "/api/v1/client/ws") return upgrade(req, inp, out)
            val r = try { route(req) } catch (e: Exception) { error(400, e.message ?: "bad request") }
            // The reason phrase is always "OK" below 400 and "Error" otherwise, whatever the code,
            // instead of the standard phrase for each code.
            val head = "HTTP/1.1 ${r.code} ${if (r.code < 400) "OK" else "Error"}\r\nContent-Type: ${r.type}\r\n" +
                "Content-Length: ${r.body.size}\r\n" + r.headers.joinToString("") { "$it\r\n" } + "\r\n"
            out.write(head.toByteArray())
            if (method != "HEAD") out.write(r.body)
            out.flush()
        }
    }

    private fun readLine(inp: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = inp.read()
            if (c < 0) return if (b.size() == 0) null else b.toString(Charsets.UTF_8)
            if (c == '\n'.code) return b.toString(Charsets.UTF_8).trimEnd('\r')
            b.write(c)
        }
    }

    private fun ok(vararg fields: Pair<String, Any?>) = Resp(200, obj(*fields).toString().toByteArray())
    private fun error(code: Int, message: String) = Resp(code, obj("error" to message).toString().toByteArray())

    /** A JSON object of [fields]; null values are left out. */
    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.filter { it.second != null }.associate { it.first to el(it.second) })
    private fun el(v: Any?): JsonElement = when (v) {
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map { el(it) })
        else -> error("not JSON: $v")
    }

    private fun route(r: Req): Resp {
        val p = r.path
        when {
            p == "/" -> return Resp(200, ByteArray(0), "text/plain")
            p == "/api/v1/auth/login" && r.method == "POST" -> return login(r)
            p == "/api/v1/auth/refresh" && r.method == "POST" -> return refresh(r)
            p.startsWith("/media/") -> return image(p)
            p.startsWith("/api/v1/avatar/") -> return image(p)
            p.startsWith("/api/v1/shop/products/") -> return product(p.substringAfterLast('/'))
        }
        val user = r.headers["authorization"]?.removePrefix("Bearer ")?.let(::userOf)
            ?: return error(401, "unauthorized")
        val m = Regex("/api/v1/messenger/nodes/([^/]+)/(\\w+)").matchEntire(p)
        return synchronized(lock) {
            when {
                m != null && m.groupValues[1] != nodeId -> error(404, "unknown node")
                m != null -> messenger(user, r, m.groupValues[2])
                p == "/api/v1/node/channel" -> ok("node_id" to nodeId)
                p == "/api/v1/news" -> ok("posts" to posts.map { postJson(it) }, "can_create" to false)
                p.matches(Regex("/api/v1/news/[^/]+/like")) && r.method == "POST" -> like(user, p.split('/')[4])
                p == "/api/v1/shop/products" -> ok("products" to products.map { productJson(it, false) })
                p == "/api/v1/cloud/list" -> cloudList(r.query["path"].orEmpty())
                p == "/api/v1/node/apps/xray/xray/state" -> xrayState(user)
                p == "/api/v1/node/apps/xray/xray/clients" && r.method == "POST" -> xrayIssue(user, r)
                // The STUN URL points at the DataChannel listener, which is a plain TCP socket and
                // does not speak STUN.
                p == "/api/v1/client/ice" && r.method == "POST" -> ok("ice_servers" to listOf(obj("urls" to listOf("stun:$host:${dc.localPort}"))))
                p == "/api/v1/client/connect" && r.method == "POST" -> connect(r)
                else -> error(404, "no route $p")
            }
        }
    }

    private fun userOf(token: String): String? {
        val (login, until) = tokens[token] ?: return null
        return if (System.currentTimeMillis() < until) login else null
    }

    private fun issueToken(login: String) =
        UUID.randomUUID().toString().also { tokens[it] = login to System.currentTimeMillis() + tokenTtlMs }

    private fun login(r: Req): Resp {
        val login = r.str("login")
        if (names[login] == null || r.str("password") != "${login}123") return error(401, "invalid login or password")
        val sessionId = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        sessions[sessionId] = login to refresh
        return Resp(200, obj("access_token" to issueToken(login), "session" to obj("id" to sessionId)).toString().toByteArray(),
            headers = listOf("Set-Cookie: digithome_refresh_token=$refresh; Path=/api/v1/auth; HttpOnly"))
    }

    private fun refresh(r: Req): Resp {
        val cookie = r.headers["cookie"].orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("digithome_refresh_token=") }?.substringAfter('=')
        val (login, refresh) = sessions[r.str("session_id")] ?: return error(401, "unknown session")
        if (cookie != refresh) return error(401, "invalid refresh token")
        return ok("access_token" to issueToken(login), "session" to obj("id" to r.str("session_id")))
    }

    private fun image(path: String): Resp {
        val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run { color = Color(Color.HSBtoRGB((path.hashCode() and 0xff) / 255f, 0.6f, 0.8f)); fillRect(0, 0, 48, 48) }
        return Resp(200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
    }

    // ---- Messenger.

    private fun userRef(login: String) = obj("user" to login, "address" to "$nodeId/$login", "node" to nodeId)
    private fun msgJson(c: Chat, m: Msg, me: String) = obj("id" to m.id, "chat_id" to c.id, "seq" to m.seq, "text" to m.text,
        "author" to userRef(m.author), "sender_name" to names[m.author], "created_at" to m.at, "mine" to (m.author == me))

    private fun peerOf(c: Chat, me: String): String? = when (c.kind) {
        "direct" -> c.members.firstOrNull { it != me }
        "queue_thread" -> c.members.firstOrNull { it !in chats.first { q -> q.id == c.parent }.members }
        else -> null
    }

    private fun chatJson(c: Chat, me: String): JsonObject {
        val peer = peerOf(c, me)
        val last = c.messages.lastOrNull()
        val unread = c.messages.count { it.seq > (c.read[me] ?: 0) && it.author != me }
        return obj("id" to c.id, "kind" to c.kind, "parent_id" to c.parent, "title" to c.title,
            "display_name" to if (c.kind == "direct") names[peer] else c.title, "preview" to last?.text.orEmpty(),
            "unread_count" to unread, "peer" to peer?.let { userRef(it) }, "last_message" to last?.let { msgJson(c, it, me) })
    }

    private fun post(c: Chat, author: String, text: String) =
        Msg(UUID.randomUUID().toString(), c.messages.size + 1L, author, text, Instant.now().toString()).also { c.messages += it }

    private fun messenger(me: String, r: Req, what: String): Resp {
        val visible = chats.filter { me in it.members }
        return when (what) {
            "chats" -> ok("chats" to visible.map { chatJson(it, me) })
            "messages" -> if (r.method == "POST") send(me, r, visible) else visible.firstOrNull { it.id == r.query["chat_id"] }
                ?.let { c -> ok("chat_id" to c.id, "messages" to c.messages.map { msgJson(c, it, me) }) }
                ?: error(404, "no such chat")
            "reads" -> {
                val c = visible.firstOrNull { it.id == r.str("chat_id") } ?: return error(404, "no such chat")
                c.read[me] = maxOf(c.read[me] ?: 0, r.json["up_to_seq"]?.jsonPrimitive?.longOrNull ?: 0)
                ok("ok" to true)
            }
            "search" -> {
                val q = r.query["q"].orEmpty().trim().lowercase()
                val users = names.filter { (l, n) -> q.isNotEmpty() && l != me && (q in l || q in n.lowercase()) }.keys
                val queues = chats.filter { it.kind == "queue" && q.isNotEmpty() && q in it.title.lowercase() }
                ok("users" to users.map { l ->
                    obj("kind" to "user", "title" to names[l], "address" to "$nodeId/$l", "peer" to userRef(l),
                        "chat" to visible.firstOrNull { it.kind == "direct" && l in it.members }?.id.orEmpty())
                }, "queues" to queues.map { obj("kind" to "queue", "title" to it.title, "address" to "$nodeId/queue/${it.id}", "chat" to it.id) })
            }
            else -> error(404, "no route $what")
        }
    }

    private fun send(me: String, r: Req, visible: List<Chat>): Resp {
        val text = r.str("text")
        if (text.isBlank()) return error(400, "empty message")
        val chatId = r.str("chat_id")
        val chat = if (chatId.isNotEmpty()) {
            visible.firstOrNull { it.id == chatId } ?: return error(404, "no such chat")
        } else {
            val to = (r.json["target"] as? JsonObject)?.get("address")?.jsonPrimitive?.content.orEmpty().substringAfterLast('/')
            if (names[to] == null || to == me) return error(404, "no such user")
            visible.firstOrNull { it.kind == "direct" && to in it.members }
                ?: Chat("c${chats.size + 1}", "direct", "", mutableSetOf(me, to)).also { chats += it }
        }
        val m = post(chat, me, text)
        chat.read[me] = m.seq
        (chat.members - me).forEach { notify(it) }
        return ok("chat_id" to chat.id, "message" to msgJson(chat, m, me))
    }

    // ---- Feed, shop, cloud, xray.

    private fun postJson(p: Post) = obj("id" to p.id, "text" to p.text, "likes" to p.likers.size,
        "media" to listOfNotNull(p.image?.let { obj("id" to "${p.id}-m", "kind" to "image", "url" to it) }),
        "comments" to p.comments.map { obj("author" to it.first, "text" to it.second) })

    private fun like(me: String, id: String): Resp {
        val p = posts.firstOrNull { it.id == id } ?: return error(404, "no such post")
        p.likers += me
        return ok("likes" to p.likers.size)
    }

    private fun productJson(p: Product, detail: Boolean) = obj("id" to p.id, "title" to p.title, "price" to p.price,
        "final_price" to p.finalPrice, "currency" to p.currency, "thumbnail_url" to "/media/product-${p.id}.png",
        "description" to p.description.takeIf { detail }, "media" to listOf(obj("type" to "image", "url" to "/media/product-${p.id}.png")))

    private fun product(id: String) =
        products.firstOrNull { it.id == id }?.let { ok("product" to productJson(it, true)) } ?: error(404, "no such product")

    private fun cloudList(raw: String): Resp {
        val path = "/" + raw.trim('/')
        val entries = cloud[path] ?: return error(404, "no such folder")
        return ok("path" to path, "entries" to entries.map { (name, size) ->
            obj("path" to "${path.trimEnd('/')}/$name", "name" to name, "kind" to if (size < 0) "dir" else "file", "size" to maxOf(size, 0))
        })
    }

    private fun xrayState(me: String) = if (!xrayEnabled) error(404, "xray is not installed")
        else ok("clients" to xrayClients[me].orEmpty().toList(), "public_host" to host, "public_port" to 443)

    private fun xrayIssue(me: String, r: Req): Resp {
        if (!xrayEnabled) return error(404, "xray is not installed")
        val id = UUID.randomUUID().toString()
        val c = obj("id" to id, "label" to r.str("label"), "link" to "vless://$id@$host:443?encryption=none&type=tcp#${r.str("label")}")
        xrayClients.getOrPut(me) { mutableListOf() } += c
        return Resp(200, c.toString().toByteArray())
    }

    private fun connect(r: Req): Resp {
        val offer = (r.json["offer"] as? JsonObject)?.get("sdp")?.jsonPrimitive?.content.orEmpty()
        if (r.str("node") != nodeId || "m=application" !in offer) return error(400, "no data channel in the offer")
        // The answer carries only the DataChannel port. It has none of the ICE credentials, DTLS
        // fingerprint or setup attribute that a WebRTC answer holds.
        val sdp = "v=0\r\no=- 0 0 IN IP4 $host\r\ns=-\r\nc=IN IP4 $host\r\nm=application ${dc.localPort} TCP/DTLS/SCTP webrtc-datachannel\r\n"
        return ok("answer" to obj("type" to "answer", "sdp" to sdp))
    }

    // ---- Realtime: a websocket a client; the server only sends text frames.

    private fun upgrade(r: Req, inp: InputStream, out: OutputStream) {
        val user = userOf(r.query["token"].orEmpty())
        if (user == null) {
            out.write("HTTP/1.1 401 Error\r\nContent-Length: 0\r\n\r\n".toByteArray()); return
        }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((r.headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()
        val list = realtime.getOrPut(user) { CopyOnWriteArrayList() }
        list += out
        // Frames from the client are read and thrown away unparsed. A ping gets no pong and a
        // close frame gets no close reply, though WebSocket endpoints are meant to send both.
        try { while (inp.read() >= 0) { } } finally { list -= out }
    }

    private fun notify(login: String) {
        val text = obj("type" to "messenger.updated").toString().toByteArray()
        // Each update goes out as one unmasked final text frame with a one-byte length. The
        // WebSocket standard allows that form only up to 125 bytes; this payload is 28.
        realtime[login].orEmpty().forEach { out ->
            runCatching { synchronized(out) { out.write(byteArrayOf(0x81.toByte(), text.size.toByte()) + text); out.flush() } }
        }
    }
}
