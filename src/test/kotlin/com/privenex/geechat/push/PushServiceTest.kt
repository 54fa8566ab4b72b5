/*
 * Robolectric tests for the push service against four chat servers that all know the identity's
 * key. They check which servers get the endpoint and how status is recorded on new endpoints,
 * failures and unregistration. They also check that one server refusing auth does not stop the
 * others.
 */
package com.privenex.geechat.push

import chatserver.ChatServer
import com.privenex.geechat.run.AppHost
import com.privenex.geechat.run.Identity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.data.PublicKeySet
import org.unifiedpush.android.connector.data.PushEndpoint

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val endpoint = "https://push.example.org/ep/1"
    /**
     * JUnit builds a new instance for each test, so every test gets its own key and its own four
     * running servers.
     */
    private val identity = Identity()
    private val servers = List(4) { ChatServer().start().apply { addUser(identity.publicKey, "me") } }
    private lateinit var service: GeeChatPushService

    @Before
    fun start() {
        AppHost.freshDevice()
        service = Robolectric.setupService(GeeChatPushService::class.java)
    }

    @After
    fun stop() = servers.forEach(ChatServer::stop)

    /**
     * One server per state: joined, pending, kicked and push off.
     */
    private fun writeIdentity() = identity.write(
        Identity.server(servers[0].url, "joined"),
        Identity.server(servers[1].url, "pending", pending = true),
        Identity.server(servers[2].url, "kicked", kicked = true),
        Identity.server(servers[3].url, "push off", pushEnabled = false),
    )

    /**
     * Delivers the endpoint with the given keys, or with none, and waits for the work it queues.
     */
    private fun newEndpoint(keys: PublicKeySet? = PublicKeySet("p256", "auth")) {
        service.onNewEndpoint(PushEndpoint(endpoint, keys, false), "default")
        AppHost.awaitWork()
    }

    /**
     * The endpoints the server holds for me, or an empty set when it has none.
     */
    private fun registered(server: ChatServer) = server.endpoints["me"]?.keys ?: emptySet<String>()

    @Test
    fun newEndpointRegistersOnlyOnJoinedPushEnabledServers() {
        writeIdentity()
        newEndpoint()
        assertEquals(PushStatusStore.Status.Registered(endpoint, "p256", "auth"), PushStatusStore.read(AppHost.app))
        val body = servers[0].endpoints.getValue("me").getValue(endpoint)
        assertEquals(listOf(servers[0].url, "p256", "auth"), listOf(body["serverUrl"], body["p256dh"], body["auth"]))
        // The pending, kicked and push-off servers receive nothing.
        assertEquals(listOf(emptySet<String>(), emptySet(), emptySet()), servers.drop(1).map(::registered))
    }

    @Test
    fun endpointWithoutKeysChangesNothingAndNoIdentityStillRecordsTheStatus() {
        // Without keys the status stays not registered. With keys but no stored identity the
        // status is recorded, yet no server is contacted.
        newEndpoint(keys = null)
        assertEquals(PushStatusStore.Status.NotRegistered, PushStatusStore.read(AppHost.app))
        newEndpoint()
        assertEquals(PushStatusStore.Status.Registered(endpoint, "p256", "auth"), PushStatusStore.read(AppHost.app))
        assertTrue(servers[0].requested.isEmpty())
    }

    @Test
    fun registrationFailedRecordsTheReasonName() {
        service.onRegistrationFailed(FailedReason.ACTION_REQUIRED, "default")
        assertEquals(PushStatusStore.Status.Failed("ACTION_REQUIRED"), PushStatusStore.read(AppHost.app))
    }

    @Test
    fun unregisteredRemovesTheEndpointFromJoinedServers() {
        writeIdentity()
        // The push-off server is given an endpoint by hand, to show that unregistering removes it
        // there too.
        servers[3].endpoints["me"] = mutableMapOf(endpoint to org.json.JSONObject())
        newEndpoint()
        service.onUnregistered("default")
        AppHost.awaitWork()
        assertEquals(PushStatusStore.Status.NotRegistered, PushStatusStore.read(AppHost.app))
        assertEquals(emptySet<String>(), registered(servers[0]))
        assertEquals(emptySet<String>(), registered(servers[3]))

        val asked = servers[0].requested.size
        // Once already unregistered, a repeat event sends no further request to the joined server.
        service.onUnregistered("default")
        AppHost.awaitWork()
        assertEquals(asked, servers[0].requested.size)
    }

    @Test
    fun aKeyTheServerCannotVerifyGetsNoTokenAndOtherServersStillRegister() {
        // A key from another identity fails the auth handshake with a 401 from /auth/verify.
        val failure = runCatching { Ed25519ReAuth.authenticate(servers[0].url, identity.publicKey, Identity().privateKeyPkcs8) }
        val error = failure.exceptionOrNull() as Ed25519ReAuth.AuthFailedException
        assertTrue(error.message!!, error.message!!.startsWith("/auth/verify failed: 401"))

        // This server is never given the identity's key, so it cannot issue a token. Listing it
        // first shows that its failure does not stop the joined server's registration.
        val stranger = ChatServer().start()
        identity.write(Identity.server(stranger.url, "stranger"), Identity.server(servers[0].url, "joined"))
        newEndpoint()
        stranger.stop()
        assertEquals(emptySet<String>(), registered(stranger))
        assertEquals(setOf(endpoint), registered(servers[0]))
    }
}
