// Stand-in for a GeeChat chat server (the real one is another program): a small working HTTP API on
// 127.0.0.1, port picked at start, written from the app's calls. Ed25519 challenge/verify issues tokens,
// every other call needs one it issued, and the read endpoints are computed from the state a run gives it.
package chatserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class ChatServer(private val offersPreviews: Boolean = true) {
    class Dm(val id: Long, val from: String, val to: String, val text: String, var read: Boolean = false)
    class Mention(
        val id: Long, val channelId: String, val from: String, val to: String,
        val text: String, val reply: Boolean, val image: String?, var read: Boolean = false,
    )
    class FriendRequest(val id: String, val from: String, val to: String)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val random = SecureRandom()
    private val ids = AtomicLong(100)
    private val usersByKey = ConcurrentHashMap<String, String>()
    private val challenges = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val channels = ConcurrentHashMap<String, String>()

    val dms = CopyOnWriteArrayList<Dm>()
    val mentions = CopyOnWriteArrayList<Mention>()
    val friendRequests = CopyOnWriteArrayList<FriendRequest>()
    val pendingMembers = CopyOnWriteArrayList<String>()
    val images = ConcurrentHashMap<String, ByteArray>()

    /** Push endpoints registered per user: endpoint -> the body it was registered with. */
    val endpoints = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    /** Every path asked for, in order. */
    val requested = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): ChatServer = apply {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
    }

    fun stop() = http.stop(0)

    fun addUser(publicKey: String, username: String) { usersByKey[publicKey] = username }

    fun addChannel(id: String, name: String) { channels[id] = name }

    fun sendDm(from: String, to: String, text: String) = ids.incrementAndGet().also { dms.add(Dm(it, from, to, text)) }

    fun mention(channelId: String, from: String, to: String, text: String, reply: Boolean = false, image: String? = null) =
        ids.incrementAndGet().also { mentions.add(Mention(it, channelId, from, to, text, reply, image)) }

    fun friendRequest(from: String, to: String) = "fr${ids.incrementAndGet()}".also { friendRequests.add(FriendRequest(it, from, to)) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requested.add(path)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (exchange.requestMethod == "POST" && path == "/auth/challenge") return challenge(exchange, JSONObject(body))
        if (exchange.requestMethod == "POST" && path == "/auth/verify") return verify(exchange, JSONObject(body))
        val user = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return send(exchange, 401, """{"error":"unauthorized"}""")
        when {
            exchange.requestMethod == "POST" && path == "/push/register" -> {
                val request = JSONObject(body)
                endpoints.getOrPut(user) { ConcurrentHashMap() }[request.getString("endpoint")] = request
                send(exchange, 200, "{}")
            }
            exchange.requestMethod == "POST" && path == "/push/unregister" -> {
                endpoints[user]?.remove(JSONObject(body).getString("endpoint"))
                send(exchange, 200, "{}")
            }
            path == "/me/dm-read-state" -> send(exchange, 200, dmReadState(user).toString())
            path == "/me/notification-preview" ->
                if (offersPreviews) send(exchange, 200, JSONObject().put("mentions", mentionPreviews(user)).toString())
                else send(exchange, 404, """{"error":"not found"}""")
            path == "/me/read-state" -> send(exchange, 200, readState(user).toString())
            path == "/friends/requests" -> send(exchange, 200, JSONObject().put("incoming", JSONArray(
                friendRequests.filter { it.to == user }.map { JSONObject().put("id", it.id).put("requesterUsername", it.from) },
            )).toString())
            path == "/members/pending" -> send(exchange, 200, JSONArray(pendingMembers.map { JSONObject().put("username", it) }).toString())
            images.containsKey(path) -> send(exchange, 200, images.getValue(path), "image/png")
            else -> send(exchange, 404, """{"error":"not found"}""")
        }
    }

    private fun challenge(exchange: HttpExchange, request: JSONObject) {
        val publicKey = request.getString("publicKey")
        if (!usersByKey.containsKey(publicKey)) return send(exchange, 401, """{"error":"unknown key"}""")
        val challenge = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        challenges[publicKey] = challenge
        send(exchange, 200, JSONObject().put("challenge", challenge).toString())
    }

    private fun verify(exchange: HttpExchange, request: JSONObject) {
        val publicKey = request.getString("publicKey")
        // A challenge answers one verify only.
        val challenge = challenges.remove(publicKey) ?: return send(exchange, 401, """{"error":"no challenge"}""")
        val verified = runCatching {
            val signer = Ed25519Signer()
            signer.init(false, Ed25519PublicKeyParameters(Base64.getUrlDecoder().decode(publicKey), 0))
            val message = challenge.toByteArray(Charsets.UTF_8)
            signer.update(message, 0, message.size)
            signer.verifySignature(Base64.getUrlDecoder().decode(request.getString("signature")))
        }.getOrDefault(false)
        if (!verified) return send(exchange, 401, """{"error":"bad signature"}""")
        val token = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        tokens[token] = usersByKey.getValue(publicKey)
        send(exchange, 200, JSONObject().put("token", token).toString())
    }

    private fun dmReadState(user: String): JSONObject {
        val state = JSONObject()
        for ((peer, conversation) in dms.filter { it.to == user || it.from == user }.groupBy { if (it.to == user) it.from else it.to }) {
            val unread = conversation.filter { it.to == user && !it.read }
            state.put(peer, JSONObject()
                .put("unreadCount", unread.size)
                .put("latestMessageId", conversation.maxOf { it.id })
                .put("senderName", unread.lastOrNull()?.from ?: ""))
        }
        return state
    }

    private fun mentionPreviews(user: String) = JSONArray(mentions.filter { it.to == user && !it.read }.map {
        JSONObject()
            .put("channelId", it.channelId)
            .put("messageId", it.id)
            .put("senderName", it.from)
            .put("channelName", channels[it.channelId] ?: "")
            .put("preview", it.text)
            .put("image", it.image ?: "")
            .put("kind", if (it.reply) "reply" else "mention")
    })

    private fun readState(user: String): JSONObject {
        val state = JSONObject()
        for ((channelId, unread) in mentions.filter { it.to == user && !it.read }.groupBy { it.channelId }) {
            state.put(channelId, JSONObject().put("mentionCount", unread.size))
        }
        return state
    }

    private fun send(exchange: HttpExchange, code: Int, body: String) = send(exchange, code, body.toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
