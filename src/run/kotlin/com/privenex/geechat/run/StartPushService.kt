/*
 * Runnable scenario for the push service. Three chat servers know the identity's key, and the
 * identity joins them in different states. Each named distributor event is delivered to the
 * service, and once the resulting work settles the run prints the status, each server's endpoints
 * and any newly shown notifications.
 */
package com.privenex.geechat.run

import android.graphics.Bitmap
import chatserver.ChatServer
import com.privenex.geechat.push.GeeChatPushService
import com.privenex.geechat.push.PushStatusStore
import java.io.ByteArrayOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.data.PublicKeySet
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * The push side, README's command: starts chat server stand-ins, writes an identity that points at them, and
 * delivers the distributor's callbacks (`-Devents=…`) to the service that Robolectric created from the manifest.
 */
@RunWith(RobolectricTestRunner::class)
class StartPushService {
    /**
     * Returns null when the property is unset; any value other than true, ignoring case, reads as
     * false.
     */
    private fun flag(name: String) = System.getProperty(name)?.toBoolean()

    @Test
    fun start() {
        AppHost.freshDevice()
        AppHost.setForeground(flag("foreground") ?: false)
        val identity = Identity()
        val alpha = ChatServer(offersPreviews = flag("serverPreviews") ?: true).start()
        // Insertion order is kept, so the servers print in the same order on every event.
        val servers = linkedMapOf("Alpha" to alpha, "Beta (push off)" to ChatServer().start(), "Gamma (pending)" to ChatServer().start())
        servers.values.forEach { it.addUser(identity.publicKey, "me") }
        // Alpha alone is joined with push on; Beta and Gamma cover the push-off and pending
        // states.
        identity.write(
            Identity.server(alpha.url, "Alpha", pushPreviews = flag("previews") ?: true),
            Identity.server(servers.getValue("Beta (push off)").url, "Beta", pushEnabled = false),
            Identity.server(servers.getValue("Gamma (pending)").url, "Gamma", pending = true),
        )
        // The run's server state: a DM, a mention with a picture in #general, a reply in #random, a friend and a join request.
        val picture = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Stored under the same path the mention uses by default; passing another path with
        // -Dimage points the mention elsewhere.
        alpha.images["/files/cat.png"] = picture.toByteArray()
        alpha.addChannel("c1", "general")
        alpha.addChannel("c2", "random")
        alpha.sendDm("ann", "me", "Hello there")
        alpha.mention("c1", "ann", "me", "@me look at this", image = System.getProperty("image", "/files/cat.png"))
        alpha.mention("c2", "bob", "me", "Agreed, ship it", reply = true)
        alpha.friendRequest("ann", "me")
        alpha.pendingMembers.add("carol")

        val service = Robolectric.setupService(GeeChatPushService::class.java)
        val events = System.getProperty("events", "newEndpoint,wake:unread,wake:unread,wake:friend_request,wake:join_request,unregistered")
        for (event in events.split(",")) {
            // The snapshot is taken before the event, so only notifications the event added are
            // printed; a new line equal to one already shown is filtered out too.
            val shownBefore = AppHost.notifications()
            when {
                event == "newEndpoint" -> service.onNewEndpoint(
                    PushEndpoint("https://push.example.org/ep/1", PublicKeySet("p256dh-key", "auth-secret"), false), "default")
                event == "registrationFailed" -> service.onRegistrationFailed(FailedReason.NETWORK, "default")
                event == "unregistered" -> service.onUnregistered("default")
                // The kind is whatever follows the colon and defaults to unread:
                // wake:friend_request sends friend_request, and a bare wake sends unread. The
                // payload is marked as already decrypted.
                event.startsWith("wake") -> service.onMessage(PushMessage(
                    """{"serverUrl":"${alpha.url}","kind":"${event.substringAfter(':', "unread")}"}""".toByteArray(), true), "default")
                else -> error("unknown event $event")
            }
            val work = AppHost.awaitWork().lastOrNull()
            // The status text is cut to the part after the last $ and before the @, so a default
            // toString such as Outer$Status$NotRegistered@1f prints NotRegistered.
            println("== $event (last worker: ${work?.state}); status: ${PushStatusStore.read(AppHost.app).toString().substringAfterLast('$').substringBefore('@')}")
            servers.forEach { (name, server) -> println("   $name endpoints: ${server.endpoints["me"]?.values ?: "none"}") }
            (AppHost.notifications() - shownBefore.toSet()).forEach { println("   notification: $it") }
        }
        servers.values.forEach(ChatServer::stop)
    }
}
