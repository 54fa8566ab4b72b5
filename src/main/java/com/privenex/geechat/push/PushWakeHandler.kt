/*
 * Records a push subscription locally and registers or unregisters it with each joined server, and
 * turns decrypted wake payloads into notifications. A wake names a server: handleMessage checks
 * the payload, identity, membership, push setting and foreground state, then authenticates once
 * and passes that token to the fetch helpers. AnnouncedStore keys such as "dm:<server>:<user>" are
 * what stop repeat notifications across wakes. All requests run synchronously on the caller's
 * thread through one shared OkHttp client, or a shorter-timeout copy for pictures.
 */
package com.privenex.geechat.push

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "PushWakeHandler"

/**
 * Shared handler for subscription lifecycle and wake events delivered by the
 * connector.
 */
object PushWakeHandler {

    /**
     * Connect, read and write are each limited to 10 seconds; imageClient is built from this
     * client and adds an overall call limit.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // --- Subscription lifecycle ---

    /** The provider created (or recreated) a subscription. */
    fun handleNewEndpoint(
        context: Context,
        endpointUrl: String,
        p256dh: String,
        auth: String
    ) {
        // Always record locally.
        PushStatusStore.setRegistered(context, endpointUrl, p256dh, auth)

        // Best effort: if we have an identity, register with every server that
        // has push enabled. Without one there's nothing to do yet.
        val identity = IdentityStoreReader.read(context)
        // Without an identity only the local record is kept, so no server learns of the new
        // endpoint during this call.
        if (identity == null) {
            Log.w(TAG, "handleNewEndpoint: no identity available yet")
            return
        }
        for (server in identity.servers) {
            // Each server gets its own try block, so one failing server does not stop registration
            // with the rest.
            if (server.pending || server.kicked || !server.pushEnabled) continue
            try {
                val body = JSONObject()
                    .put("endpoint", endpointUrl)
                    .put("serverUrl", server.url)
                    .put("p256dh", p256dh)
                    .put("auth", auth)
                authenticatedRequest(server.url, "/push/register", identity, body).use {
                    if (!it.isSuccessful) {
                        Log.w(TAG, "POST /push/register on ${server.url} returned ${it.code}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register push endpoint with ${server.url}", e)
            }
        }
    }

    /** The provider destroyed the subscription. */
    fun handleUnregistered(context: Context, previousEndpoint: String) {
        // Unlike registration, this does not check pushEnabled: every joined server that is
        // neither pending nor kicked receives the unregister call.
        val identity = IdentityStoreReader.read(context) ?: return
        for (server in identity.servers) {
            if (server.pending || server.kicked) continue
            try {
                val body = JSONObject().put("endpoint", previousEndpoint)
                // The empty block only closes the response; its status and body are ignored.
                authenticatedRequest(server.url, "/push/unregister", identity, body).use { }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister push endpoint with ${server.url}", e)
            }
        }
    }

    /**
     * A fresh token is requested for each call, and the caller owns the returned Response and must
     * close it, as both callers do with use.
     */
    private fun authenticatedRequest(
        serverUrl: String,
        path: String,
        identity: IdentityStoreReader.StoredIdentity,
        jsonBody: JSONObject
    ): Response {
        val token = Ed25519ReAuth.authenticate(serverUrl, identity.publicKey, identity.privateKeyPkcs8)
        val request = Request.Builder()
            .url("$serverUrl$path")
            .header("Authorization", "Bearer $token")
            .post(jsonBody.toString().toRequestBody(jsonMediaType))
            .build()
        return client.newCall(request).execute()
    }

    /**
     * Reuses a token that the caller already obtained, so one wake authenticates only once for all
     * its reads.
     */
    private fun get(
        serverUrl: String,
        path: String,
        token: String
    ): Response {
        val request = Request.Builder()
            .url("$serverUrl$path")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        return client.newCall(request).execute()
    }

    /** Client for notification pictures, with a shorter overall call timeout. */
    private val imageClient: OkHttpClient = client.newBuilder()
        .callTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * Returns true only to ask for a retry, which happens solely on an IOException; every handled,
     * ignored or malformed wake returns false.
     */
    fun handleMessage(context: Context, decrypted: Boolean, content: ByteArray): Boolean {
        if (!decrypted) {
            Log.w(TAG, "handleMessage: payload was not decrypted by the connector, dropping")
            return false
        }
        return try {
            // Invalid JSON throws a JSONException, which is not an IOException, so it lands in the
            // generic catch and is not retried.
            val payload = JSONObject(String(content, Charsets.UTF_8))
            val serverUrl = payload.optString("serverUrl", "")
            if (serverUrl.isEmpty()) {
                Log.w(TAG, "handleMessage: wake payload had no serverUrl")
                return false
            }

            val identity = IdentityStoreReader.read(context)
            if (identity == null) {
                Log.w(TAG, "handleMessage: no identity available")
                return false
            }
            // The server is matched by exact string equality of the URL, so a URL that differs
            // only by a trailing slash will not match.
            val server = identity.servers.firstOrNull { it.url == serverUrl && !it.pending && !it.kicked }
            if (server == null) {
                Log.w(TAG, "handleMessage: $serverUrl is not a currently-joined server")
                return false
            }
            if (!server.pushEnabled) {
                Log.w(TAG, "handleMessage: push not enabled for $serverUrl, ignoring")
                return false
            }
            // While the app is in the foreground nothing is posted and no server is contacted.
            if (isAppInForeground(context)) {
                Log.d(TAG, "handleMessage: app is in the foreground, not posting")
                return false
            }

            val token = Ed25519ReAuth.authenticate(serverUrl, identity.publicKey, identity.privateKeyPkcs8)

            // Any kind other than join_request or friend_request, including a missing one, falls
            // through to the direct message and mention checks.
            val kind = payload.optString("kind", "unread")
            if (kind == "join_request") {
                if (hasPendingJoinRequests(serverUrl, token)) {
                    NotificationPoster.postJoinRequestNotification(context, serverUrl)
                }
                return false
            }
            if (kind == "friend_request") {
                announceFriendRequests(context, server, token)
                return false
            }

            announceDirectMessages(context, server, token)
            announceMentions(context, server, token)
            false
        } catch (e: IOException) {
            // Network errors: ask for a retry.
            Log.w(TAG, "handleMessage: network error, will retry", e)
            // IOExceptions from the helper fetches reach this catch; fetchImage is the exception
            // because it catches its own failures.
            true
        } catch (e: Exception) {
            // Never retry a wake we cannot understand.
            Log.e(TAG, "handleMessage wake handling failed", e)
            false
        }
    }

    private fun announceDirectMessages(
        context: Context,
        server: IdentityStoreReader.ServerEntry,
        token: String
    ) {
        get(server.url, "/me/dm-read-state", token).use { response ->
            if (!response.isSuccessful) return
            // An absent body returns without notifying, and the response is still closed by use.
            val state = JSONObject(response.body?.string() ?: return)

            var anyUnread = false
            // Becomes false if any unread conversation lacks a positive latestMessageId or a
            // senderName, which forces the generic notification.
            var everyWithPreview = true
            val announce = mutableListOf<Triple<String, String, Long>>()
            // Conversations are keyed by peer username; only those whose newest
            // message is newer than the last announced one are queued.
            for (username in state.keys()) {
                val conversation = state.getJSONObject(username)
                if (conversation.optInt("unreadCount", 0) <= 0) continue
                anyUnread = true
                val messageId = conversation.optLong("latestMessageId", 0)
                val sender = conversation.optString("senderName", "")
                // Example: last announced id 40 and latestMessageId 42 queues the conversation; 40
                // or lower is skipped because only newer ids count.
                if (messageId <= 0 || sender.isEmpty()) {
                    everyWithPreview = false
                } else if (messageId > AnnouncedStore.last(
                        context,
                        "dm:${server.url}:$username"
                    )
                ) {
                    announce.add(Triple(username, sender, messageId))
                }
            }
            if (!anyUnread) return

            // The generic path posts on every wake with unread messages and records nothing in
            // AnnouncedStore, so it can repeat.
            if (!server.pushPreviews || !everyWithPreview) {
                // Without previews, or when a sender is unknown, post one
                // generic notification.
                NotificationPoster.postNewDirectMessageNotification(context)
                return
            }
            for ((username, sender, messageId) in announce) {
                val key = "dm:${server.url}:$username"
                NotificationPoster.postDirectMessageFrom(context, server.name, sender, username, key)
                // Recording after posting means a later wake reporting the same latestMessageId
                // skips this conversation.
                AnnouncedStore.record(context, key, messageId)
            }
        }
    }

    private fun announceMentions(
        context: Context,
        server: IdentityStoreReader.ServerEntry,
        token: String
    ) {
        // Without previews the mention list is never requested; only the per-channel mention
        // counts decide.
        if (!server.pushPreviews) {
            // Without previews the notification is a single generic one.
            if (hasUnreadMentions(server.url, token)) {
                NotificationPoster.postNewMentionNotification(context, server.url)
            }
            return
        }

        // A 404 yields null and falls back to the count check below, while any other failure or an
        // empty body returns from announceMentions with nothing posted.
        val mentions = get(server.url, "/me/notification-preview", token).use { response ->
            if (response.code == 404) {
                null
            } else {
                if (!response.isSuccessful) return
                val preview = JSONObject(response.body?.string() ?: return)
                preview.optJSONArray("mentions")
            }
        }
        // A response without a "mentions" array also ends here as null.
        if (mentions == null) {
            // Without a mention list, fall back to the generic notification.
            if (hasUnreadMentions(server.url, token)) {
                NotificationPoster.postNewMentionNotification(context, server.url)
            }
            return
        }
        for (i in 0 until mentions.length()) {
            val mention = mentions.getJSONObject(i)
            val channelId = mention.optString("channelId", "")
            val messageId = mention.optLong("messageId", 0)
            // Entries lacking a channelId or a positive messageId are skipped without being
            // recorded.
            if (channelId.isEmpty() || messageId <= 0) continue
            // The key is per channel, so ids are compared against the newest one announced there:
            // with 5 recorded, a listed mention 3 is skipped.
            val key = "mention:${server.url}:$channelId"
            // Skip mentions that have already been announced.
            if (messageId <= AnnouncedStore.last(context, key)) continue

            // The picture is fetched only for a non-empty image path; a failed fetch passes null
            // and the mention is still posted.
            NotificationPoster.postMention(
                context = context,
                serverUrl = server.url,
                serverName = server.name,
                sender = mention.optString("senderName", ""),
                channel = mention.optString("channelName", ""),
                channelId = channelId,
                messageId = messageId,
                preview = mention.optString("preview", ""),
                image = mention.optString("image", "")
                    .takeIf { it.isNotEmpty() }
                    ?.let { fetchImage(server.url, it, token) },
                isReply = mention.optString("kind", "mention") == "reply",
                key = key
            )
            // Recorded per mention, so a list in ascending order announces each id once, while an
            // older id after a newer one in the same channel is skipped.
            AnnouncedStore.record(context, key, messageId)
        }
    }

    /**
     * Fetches a mention's picture from the server with that server's token.
     * Returns null when the path is refused, the picture is too large or the
     * download fails.
     */
    private fun fetchImage(serverUrl: String, path: String, token: String): Bitmap? {
        // Paths refused by NotificationImage.isSafePath never reach the network.
        if (!NotificationImage.isSafePath(path)) return null
        try {
            imageClient.newCall(
                Request.Builder()
                    .url("$serverUrl$path")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()
            ).execute().use { response ->
                val body = response.body ?: return null
                // The body check comes first, so a response without a body returns null whatever
                // its status.
                if (!response.isSuccessful) return null
                // 2 MiB
                if (body.contentLength() > 2_097_152L) return null
                // Decoding reads from the open response stream, so it counts against imageClient's
                // 6 second call limit.
                return NotificationImage.decode(body.byteStream())
            }
        } catch (e: Exception) {
            // Timeouts, network errors and decode errors all end here, so a picture problem never
            // aborts the wake.
            Log.w(TAG, "notification picture not available", e)
            return null
        }
    }

    private fun announceFriendRequests(
        context: Context,
        server: IdentityStoreReader.ServerEntry,
        token: String
    ) {
        get(server.url, "/friends/requests", token).use { response ->
            if (!response.isSuccessful) return
            val requests = JSONObject(response.body?.string() ?: return)
            // Without an "incoming" array nothing is posted.
            val incoming = requests.optJSONArray("incoming") ?: return

            // Only the requests that have not been announced yet.
            val announce = mutableListOf<String>()
            for (i in 0 until incoming.length()) {
                val request = incoming.getJSONObject(i)
                val requestId = request.optString("id", "")
                // Requests without an id cannot be tracked and are skipped.
                if (requestId.isEmpty()) continue
                val key = "friend:${server.url}:$requestId"
                // The key combines server URL and request id, and only requests that
                // AnnouncedStore.firstTime reports as new are queued; a missing requesterUsername
                // is queued as an empty name.
                if (AnnouncedStore.firstTime(context, key)) {
                    announce.add(request.optString("requesterUsername", ""))
                }
            }
            if (announce.isEmpty()) return

            // The preview setting chooses between naming the requesters and one generic notice.
            if (server.pushPreviews) {
                NotificationPoster.postFriendRequests(context, server.name, announce)
            } else {
                NotificationPoster.postGenericFriendRequest(context)
            }
        }
    }

    /**
     * Expects a JSON array; a failed response or empty body gives false, and a non-array body
     * throws a JSONException that handleMessage treats as not retryable.
     */
    private fun hasPendingJoinRequests(serverUrl: String, token: String): Boolean {
        val request = Request.Builder()
            .url("$serverUrl/members/pending")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            val arr = JSONArray(response.body?.string() ?: return false)
            return arr.length() > 0
        }
    }

    /**
     * Counts as foreground only when a process with the app's package name has foreground
     * importance.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background, so notifications may still be posted.
        val processes = am.runningAppProcesses ?: return false
        return processes.any { it.processName == context.packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
    }

    /**
     * True when any channel in the read state has a positive mentionCount; a value that is not an
     * object throws and handleMessage drops the wake without retrying.
     */
    private fun hasUnreadMentions(serverUrl: String, token: String): Boolean {
        val request = Request.Builder()
            .url("$serverUrl/me/read-state")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            val state = JSONObject(response.body?.string() ?: return false)
            return state.keys().asSequence().any { channelId ->
                state.getJSONObject(channelId).optInt("mentionCount", 0) > 0
            }
        }
    }
}
