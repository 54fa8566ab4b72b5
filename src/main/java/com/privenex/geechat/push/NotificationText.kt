package com.privenex.geechat.push

/**
 * Defensive rendering for text that is shown in the notification shade.
 *
 * The text is treated as untrusted, so before it ever becomes notification text we:
 *
 *  - replace C0 / C1 control characters and bidi marks / overrides / isolates (which can hide or
 *    scramble visual order) with spaces,
 *  - collapse all whitespace runs (including the ones the strip just produced) to a single space and trim,
 *  - clamp to a fixed number of Unicode code points, with an ellipsis when it overflows.
 */
object NotificationText {

    /** Maximum length for short identity / sender / channel labels. */
    const val MAX_LABEL = 64

    /** Maximum length for message body previews. */
    const val MAX_PREVIEW = 120

    // C0 (00–1F) and C1 (7F–9F) controls plus bidi marks, embeddings/overrides and isolates.
    // Newlines/tabs/CR are included and folded to spaces by [clean].
    private val UNSAFE = Regex("[\\u0000-\\u001f\\u007f-\\u009f\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]")
    /**
     * Without UNICODE_CHARACTER_CLASS, \s on the JVM matches only ASCII whitespace.
     */
    private val WHITESPACE = Regex("\\s+")

    /** Sanitise [text] to at most [max] code points, flattening whitespace and stripping control / bidi chars. */
    fun clean(text: String?, max: Int): String {
        if (text == null) return ""
        // Replacement runs before collapsing, so the spaces left by removed controls merge into
        // their neighbours.
        val stripped = text.replace(UNSAFE, " ").replace(WHITESPACE, " ").trim()
        // Counting code points instead of chars means a surrogate pair is never split by the cut.
        val codePoints = stripped.codePoints().toArray()
        if (codePoints.size <= max) return stripped
        // The ellipsis takes the last slot, so the result is exactly max code points. For example,
        // 70 code points with max 64 give 63 plus "…".
        return String(codePoints, 0, max - 1) + "…"
    }

    /** A short identity label (server / sender / channel). */
    fun label(text: String?): String = clean(text, MAX_LABEL)

    /** A longer body preview. */
    fun preview(text: String?): String = clean(text, MAX_PREVIEW)
}
