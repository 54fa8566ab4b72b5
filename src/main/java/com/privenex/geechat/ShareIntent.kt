package com.privenex.geechat

import android.content.Intent
import android.net.Uri

/**
 * Normalises a native Android share ([Intent.ACTION_SEND], `text/plain`) into
 * a `geechat://share?text=…` deep-link [Intent], so the shared text is routed
 * through the deep-link pipeline on both cold and warm start.
 */
object ShareIntent {
  /**
   * Maximum number of characters carried in the `text` query param.
   */
  const val MAX_TEXT = 8000

  /**
   * Returns a `geechat://share?text=…` deep-link [Intent] built from a share
   * intent's text, or the original [intent] unchanged when it is not a usable
   * text share. A null input returns null.
   *
   * Returns the original [intent] unchanged when:
   * - it is not [Intent.ACTION_SEND], or
   * - its type is anything other than `text/plain`, or
   * - its [Intent.EXTRA_TEXT] is missing or blank after trimming.
   *
   * The produced intent strips [Intent.EXTRA_TEXT] from its extras so the
   * shared text is carried exactly once, as the `text` query param.
   */
  fun asDeepLink(intent: Intent?): Intent? {
    if (intent == null) return intent
    if (intent.action != Intent.ACTION_SEND) return intent
    // This is an exact string match: a type of "text/plain" with any parameters appended does not
    // qualify.
    if (intent.type != "text/plain") return intent

    // The text is trimmed, so a share of only whitespace is left as the original intent.
    val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.trim().takeUnless { it.isNullOrEmpty() }
        ?: return intent

    val uri = Uri.Builder()
        .scheme("geechat")
        .authority("share")
        .appendQueryParameter("text", text.take(MAX_TEXT))
        .build()

    // The copy keeps the original flags, type and other extras; only the action, data and
    // EXTRA_TEXT change.
    return Intent(intent).apply {
      action = Intent.ACTION_VIEW
      data = uri
      removeExtra(Intent.EXTRA_TEXT)
    }
  }
}
