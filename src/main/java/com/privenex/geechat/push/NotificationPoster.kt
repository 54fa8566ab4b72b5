package com.privenex.geechat.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.privenex.geechat.MainActivity
import com.privenex.geechat.R

/**
 * Posts chat notifications for direct messages, mentions / replies, friend requests and join requests.
 *
 * A direct message or mention carries a sanitised title and body. When an image is supplied it is shown as a
 * `BigPictureStyle` and as the large icon; otherwise the body is shown as `BigTextStyle`.
 *
 * Privacy: when a lock-screen-safe title and text are given, the rich variant is marked VISIBILITY_PRIVATE so it's
 * masked on a locked screen (showing the public placeholder instead) and only revealed once the device is unlocked.
 */
object NotificationPoster {

    private const val CHANNEL_ID = "geechat-dm-push"
    private const val NOTIFICATION_ID_DM = 1001
    private const val NOTIFICATION_ID_MENTION = 1002
    private const val NOTIFICATION_ID_JOIN_REQUEST = 1003
    private const val NOTIFICATION_ID_FRIEND_REQUEST = 1004

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Push notifications",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "New direct messages, mentions and join requests"
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Post a notification. [title]/[content] are the private (preview) text; [publicTitle]/[publicText]
     * are the lock-screen-safe placeholder. [content] drives a BigTextStyle — or, when [image] is a
     * supplied bitmap, a BigPictureStyle with the same body as the summary so the wording is unchanged.
     * When [image] is set it's also used as the large icon.
     * [openLink], when set, is delivered as a deep link carried in the activity Intent.
     */
    private fun post(
        context: Context,
        notificationId: Int,
        title: String,
        content: String,
        contentInfo: String? = null,
        publicTitle: String? = null,
        publicText: String? = null,
        openLink: Uri? = null,
        image: Bitmap? = null,
    ) {
        // Channels only exist from Android 8.0 on; ensureChannel returns early below that, so this
        // is safe on every API level.
        ensureChannel(context)

        val openIntent = if (openLink != null) {
            Intent(Intent.ACTION_VIEW, openLink, context, MainActivity::class.java)
        } else {
            Intent(context, MainActivity::class.java)
        }.apply {
            // NEW_TASK is needed because the context may not be an Activity; CLEAR_TOP reuses a
            // running MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Using notificationId as the request code gives each notification its own PendingIntent,
        // so UPDATE_CURRENT only refreshes the one for the same notification. Android 12+ requires
        // a mutability flag.
        val pendingOpen = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // With an image the notification expands to a big picture; otherwise to the full text.
        val bigStyle: NotificationCompat.Style = if (image != null) {
            // The body stays as summary text, so the expanded picture view keeps the same wording
            // as the collapsed one.
            NotificationCompat.BigPictureStyle()
                .bigPicture(image)
                .setSummaryText(content)
        } else {
            NotificationCompat.BigTextStyle().bigText(content)
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(bigStyle)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingOpen)

        // contentInfo renders as the sub-text line (the server name).
        contentInfo?.let { builder.setSubText(it) }

        // The image also serves as the large icon.
        image?.let { builder.setLargeIcon(it) }

        // A public version is attached only when both placeholders are given. The generic posters
        // pass none because their own text already reveals no sender or place.
        if (publicTitle != null && publicText != null) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            val publicVersion = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(publicTitle)
                .setContentText(publicText)
                .build()
            builder.setPublicVersion(publicVersion)
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing an id replaces the earlier notification with that id rather than adding a new
        // one.
        nm.notify(notificationId, builder.build())
    }

    /** Stable notification id for a message/DM key, kept above the fixed notification ids. */
    private fun idFor(key: String): Int = 10_000 + (key.hashCode() and 0x3FFFFFFF).rem(1_000_000)

    /** Deep link for [openLink], built from query pairs (URL-encoded). */
    private fun link(vararg params: Pair<String, String>): Uri {
        val builder = Uri.Builder()
            .scheme("geechat")
            .authority("open")
        for ((k, v) in params) builder.appendQueryParameter(k, v)
        return builder.build()
    }

    fun postDirectMessageFrom(
        context: Context,
        serverName: String,
        sender: String,
        senderKey: String,
        key: String,
    ) {
        // The sender is sanitised before use. If it cleans to empty, for example all control
        // characters, "Someone" is used instead.
        val safeSender = NotificationText.label(sender).ifEmpty { "Someone" }
        post(
            context,
            idFor("dm:$key"),
            safeSender,
            "Sent you a message",
            contentInfo = NotificationText.label(serverName),
            publicTitle = "New direct message",
            publicText = "You have a new message",
            openLink = link("dm" to senderKey),
        )
    }

    /**
     * A channel mention or reply. When [image] is given it is shown as a BigPictureStyle (with the
     * public/private body unchanged); otherwise the preview falls back to BigTextStyle.
     */
    fun postMention(
        context: Context,
        serverUrl: String,
        serverName: String,
        sender: String,
        channel: String,
        channelId: String,
        messageId: Long,
        preview: String,
        image: Bitmap? = null,
        isReply: Boolean,
        key: String,
    ) {
        val safeSender = NotificationText.label(sender).ifEmpty { "Someone" }
        val safeChannel = NotificationText.label(channel).ifEmpty { "a channel" }
        // For example, sender "ann", channel "general" and isReply true give "ann replied in
        // #general".
        val title = "$safeSender ${if (isReply) "replied in" else "in"} #$safeChannel"
        // The preview gets the longer MAX_PREVIEW limit. An empty or all-control preview falls
        // back to a generic line.
        val text = NotificationText.preview(preview).ifEmpty { if (isReply) "Replied to you" else "Mentioned you" }
        post(
            context,
            idFor("mention:$key"),
            title,
            text,
            contentInfo = NotificationText.label(serverName),
            publicTitle = if (isReply) "New reply" else "New mention",
            publicText = if (isReply) "Someone replied to you" else "You were mentioned in a channel",
            openLink = link("server" to serverUrl, "channel" to channelId, "message" to messageId.toString()),
            image = image,
        )
    }

    /**
     * One or more friend requests.
     *
     * The notification keeps a fixed id so later requests replace it instead of adding one notification per request.
     */
    fun postFriendRequests(context: Context, serverName: String, names: List<String>) {
        // Every name is sanitised separately, so one empty name becomes "Someone" without dropping
        // it from the count.
        val safeNames = names
            .map { NotificationText.label(it).ifEmpty { "Someone" } }

        val title: String
        val content: String
        // A single request names the sender. Any other count, including an empty list, takes the
        // plural branch.
        if (safeNames.size == 1) {
            title = "New friend request"
            content = "${safeNames[0]} wants to be your friend"
        } else {
            title = "${safeNames.size} new friend requests"
            content = safeNames.joinToString(", ")
        }

        post(
            context,
            NOTIFICATION_ID_FRIEND_REQUEST,
            title,
            content,
            contentInfo = NotificationText.label(serverName),
            publicTitle = "New friend request",
            publicText = "Someone wants to be your friend",
            openLink = link("dms" to "1"),
        )
    }

    /**
     * Posts (or replaces) a notification indicating that a friend request has been received,
     * without revealing who sent it.
     */
    fun postGenericFriendRequest(context: Context) {
        // This shares the friend-request id with postFriendRequests, so the two replace each
        // other.
        post(
            context,
            NOTIFICATION_ID_FRIEND_REQUEST,
            "New friend request",
            "Someone wants to be your friend",
            openLink = link("dms" to "1"),
        )
    }

    /**
     * Posts (or replaces) a notification indicating that a direct message has been received,
     * without revealing who sent it.
     */
    fun postNewDirectMessageNotification(context: Context) {
        // This uses the fixed DM id, so repeated calls keep a single notification, separate from
        // the per-key ids of postDirectMessageFrom.
        post(
            context,
            NOTIFICATION_ID_DM,
            "New direct message",
            "You have a new message",
            openLink = link("dms" to "1"),
        )
    }

    /**
     * Posts (or replaces) a notification indicating that someone has mentioned you
     * in a channel, without revealing who or where.
     */
    fun postNewMentionNotification(context: Context, serverUrl: String) {
        post(
            context,
            NOTIFICATION_ID_MENTION,
            "New mention",
            "You were mentioned in a channel",
            openLink = link("server" to serverUrl),
        )
    }

    /** Posts (or replaces) a notification indicating that someone has requested to join your server. */
    fun postJoinRequestNotification(context: Context, serverUrl: String) {
        post(
            context,
            NOTIFICATION_ID_JOIN_REQUEST,
            "New join request",
            "Someone is waiting to join your server",
            openLink = link("server" to serverUrl),
        )
    }
}
