package com.privenex.geechat.push

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream

/** Checks and decodes the pictures that mention notifications fetch from a chat server. */
object NotificationImage {

    /**
     * True only for a path on the same server: a single leading `/`, and no `..`, backslash,
     * whitespace or control characters, so `"$serverUrl$path"` cannot name another host or port.
     */
    fun isSafePath(path: String): Boolean =
        path.startsWith("/") && !path.startsWith("//") && !path.contains("..") &&
            path.none { it == '\\' || it.isWhitespace() || it.isISOControl() }

    /** The decoded picture, or null when [stream] does not decode. */
    fun decode(stream: InputStream): Bitmap? = BitmapFactory.decodeStream(stream)
}
