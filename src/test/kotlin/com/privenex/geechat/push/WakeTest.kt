/*
 * Checks what the push service posts after a wake. Each test seeds a local ChatServer, then calls
 * wake, which hands the service a JSON payload naming a server URL and a kind, waits through
 * AppHost for the queued work and returns it. The test then reads the active notifications. The
 * identity's key is registered with the server as me, and start writes a server entry for it named
 * Alpha, which tests overwrite to turn push or previews off or to mark the entry pending.
 */
package com.privenex.geechat.push

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import androidx.work.WorkInfo
import chatserver.ChatServer
import com.privenex.geechat.MainActivity
import com.privenex.geechat.run.AppHost
import com.privenex.geechat.run.Identity
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PushMessage

@RunWith(RobolectricTestRunner::class)
class WakeTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own identity and a server
     * started on a fresh port, which stop shuts down afterwards.
     */
    private val identity = Identity()
    private val server = ChatServer().start().apply {
        addUser(identity.publicKey, "me")
        addChannel("c1", "general")
        addChannel("c2", "random")
    }
    private lateinit var service: GeeChatPushService

    @Before
    fun start() {
        AppHost.freshDevice()
        AppHost.setForeground(false)
        identity.write(Identity.server(server.url, "Alpha"))
        service = Robolectric.setupService(GeeChatPushService::class.java)
    }

    @After
    fun stop() = server.stop()

    private fun wake(kind: String = "unread", serverUrl: String = server.url): List<WorkInfo> {
        // The true flag marks the payload as decrypted; a false one is dropped without queuing
        // work, as the dropped-wakes test shows.
        service.onMessage(PushMessage("""{"serverUrl":"$serverUrl","kind":"$kind"}""".toByteArray(), true), "default")
        return AppHost.awaitWork()
    }

    private fun shown(): List<Notification> =
        AppHost.app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification }

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun clearShade() = AppHost.app.getSystemService(NotificationManager::class.java)!!.cancelAll()

    @Test
    fun unreadWakeAnnouncesEachSenderAndMentionOnceWithItsPicture() {
        server.images["/files/cat.png"] = ByteArrayOutputStream()
            .also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        server.sendDm("ann", "me", "hi")
        server.sendDm("bob", "me", "yo")
        // The right-to-left override, the newline and the two spaces end up as the single space in
        // the expected text look here.
        server.mention("c1", "ann", "me", "look\u202e\n  here", image = "/files/cat.png")
        server.mention("c2", "bob", "me", "agreed", reply = true)
        wake()
        val byTitle = shown().associateBy { it.title() }
        // Four items give four notifications: DMs are titled by sender, mentions by sender in
        // #channel, and a reply mention by sender replied in #channel.
        assertEquals(setOf("ann", "bob", "ann in #general", "bob replied in #random"), byTitle.keys)
        val mention = byTitle.getValue("ann in #general")
        assertEquals("look here", mention.text())
        assertEquals("Alpha", mention.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        assertTrue(mention.extras.getString(Notification.EXTRA_TEMPLATE)!!.endsWith("BigPictureStyle"))
        assertNotNull(mention.getLargeIcon())
        assertEquals("New mention", mention.publicVersion.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sent you a message", byTitle.getValue("ann").text())

        clearShade()
        // A second wake with nothing new posts nothing, so items already announced are not
        // repeated even after the shade was cleared.
        wake()
        assertTrue(shown().isEmpty())
    }

    @Test
    fun withoutPreviewsOrWhenTheServerHasNoneTheNotificationsAreGeneric() {
        identity.write(Identity.server(server.url, "Alpha", pushPreviews = false))
        server.sendDm("ann", "me", "hi")
        server.mention("c1", "ann", "me", "secret")
        server.friendRequest("ann", "me")
        wake()
        assertEquals(setOf("New direct message", "New mention"), shown().map { it.title() }.toSet())
        wake("friend_request")
        assertTrue(shown().any { it.title() == "New friend request" && it.text() == "Someone wants to be your friend" })

        clearShade()
        // This server answers the preview endpoint with 404, so even with previews left on, the
        // mention falls back to the generic title.
        val noPreviews = ChatServer(offersPreviews = false).start().apply { addUser(identity.publicKey, "me") }
        identity.write(Identity.server(noPreviews.url, "Beta"))
        noPreviews.mention("c1", "ann", "me", "secret")
        wake(serverUrl = noPreviews.url)
        noPreviews.stop()
        assertEquals(listOf("New mention"), shown().map { it.title() })
    }

    @Test
    fun friendRequestsNameTheRequesterOrCountThemOnce() {
        server.friendRequest("ann", "me")
        wake("friend_request")
        assertEquals("ann wants to be your friend", shown().single().text())
        server.friendRequest("bob", "me")
        server.friendRequest("cy", "me")
        wake("friend_request")
        // ann was announced by the first wake, so of three requests the count covers the two new
        // ones, and the text lists just their names.
        assertEquals("2 new friend requests" to "bob, cy", shown().single().let { it.title() to it.text() })
        clearShade()
        wake("friend_request")
        assertTrue(shown().isEmpty())
    }

    @Test
    fun joinRequestWakeAnnouncesAPendingMember() {
        wake("join_request")
        assertTrue(shown().isEmpty())
        server.pendingMembers.add("carol")
        wake("join_request")
        assertEquals("New join request", shown().single().title())
    }

    @Test
    fun nothingIsPostedInTheForegroundOrForServersNotJoinedOrWithPushOff() {
        server.sendDm("ann", "me", "hi")
        AppHost.setForeground(true)
        wake()
        AppHost.setForeground(false)
        identity.write(Identity.server(server.url, "Alpha", pushEnabled = false))
        wake()
        identity.write(Identity.server(server.url, "Alpha", pending = true))
        wake()
        assertTrue(shown().isEmpty())
        // An empty request log shows that none of the three wakes contacted the server at all, not
        // even to authenticate.
        assertTrue(server.requested.isEmpty())
    }

    @Test
    fun anUnreachableServerMakesTheWorkerRetry() {
        // Starting then stopping the server leaves a URL with no listener, so the work goes back
        // to ENQUEUED after one attempt, which is a retry.
        val gone = ChatServer().start().also { it.stop() }
        identity.write(Identity.server(gone.url, "Gone"))
        val work = wake(serverUrl = gone.url).single()
        assertEquals(WorkInfo.State.ENQUEUED to 1, work.state to work.runAttemptCount)
    }

    @Test
    fun undecryptedOrOversizedWakesAreDropped() {
        server.sendDm("ann", "me", "hi")
        val content = """{"serverUrl":"${server.url}"}""".toByteArray()
        service.onMessage(PushMessage(content, false), "default")
        // Neither payload carries a kind. One is flagged undecrypted and the other is padded with
        // 4096 spaces, and neither queues any work.
        service.onMessage(PushMessage(content + ByteArray(4096) { ' '.code.toByte() }, true), "default")
        assertTrue(AppHost.awaitWork().isEmpty())
    }

    @Test
    fun aPicturePathOnAnotherHostIsNeverRequested() {
        // A path that starts with two slashes resolves to another host, so it is never requested,
        // and the notification falls back to the text style.
        server.mention("c1", "ann", "me", "look", image = "//evil.example/x.png")
        wake()
        assertFalse(server.requested.any { it.contains("x.png") })
        assertTrue(shown().single().extras.getString(Notification.EXTRA_TEMPLATE)!!.endsWith("BigTextStyle"))
        // Rejected paths: a dot segment climbing past the root, a space, a backslash, and a path
        // without a leading slash.
        assertFalse(NotificationImage.isSafePath("/a/../../b"))
        assertFalse(NotificationImage.isSafePath("/a b"))
        assertFalse(NotificationImage.isSafePath("/a\\b"))
        assertFalse(NotificationImage.isSafePath("files/x.png"))
    }

    @Test
    fun tappingANotificationOpensMainActivityWithItsLink() {
        server.sendDm("ann", "me", "hi")
        wake()
        val tap = shadowOf(shown().single().contentIntent).savedIntent
        val activity = AppHost.launch(tap).get()
        assertTrue(activity is MainActivity)
        assertEquals("geechat://open?dm=ann", activity.intent.dataString)
    }

    @Test
    fun notificationTextReplacesControlsCollapsesSpaceAndClampsByCodePoints() {
        // The NUL and the right-to-left mark become spaces, then runs of space collapse and the
        // ends are trimmed, giving a b c.
        assertEquals("a b c", NotificationText.clean("a\u0000b\u200f\t\n c ", 10))
        val emoji = "\uD83D\uDE00"
        // Five emoji are ten UTF-16 units. A limit of four code points keeps three emoji plus the
        // ellipsis, and exactly four emoji fit without one.
        assertEquals(emoji.repeat(3) + "…", NotificationText.clean(emoji.repeat(5), 4))
        assertEquals(emoji.repeat(4), NotificationText.clean(emoji.repeat(4), 4))
    }
}
