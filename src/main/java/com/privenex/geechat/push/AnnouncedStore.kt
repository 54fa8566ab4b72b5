package com.privenex.geechat.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Deduplication store for push handling.
 *
 * Wraps one SharedPreferences file with a bounded ceiling so it never grows
 * without limit.
 */
object AnnouncedStore {
    private const val PREFS_NAME = "geechat_push_announced"

    /** Clear-all threshold: when the store reaches this size, clear and restart. */
    private const val MAX_ENTRIES = 500

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Returns the last recorded value for [key], or 0L if absent. */
    fun last(context: Context, key: String): Long = prefs(context).getLong(key, 0L)

    /**
     * Records [id] under [key].
     *
     * When the store has [MAX_ENTRIES] or more entries, all existing entries
     * are cleared before the new entry is written — bounds growth without an
     * LRU structure.
     */
    fun record(context: Context, key: String, id: Long) {
        val p = prefs(context)
        val editor = p.edit()
        // The clear and the put share one editor, and SharedPreferences applies clear() before
        // puts. At 500 entries, recording one more leaves just that entry. Cleared keys count as
        // unseen again.
        if (p.all.size >= MAX_ENTRIES) {
            editor.clear()
        }
        // apply() writes to disk asynchronously, but last() sees the new value immediately.
        editor.putLong(key, id).apply()
    }

    /**
     * Returns true if [key] has never been seen before; records [key] in that
     * case so subsequent calls return false.
     */
    fun firstTime(context: Context, key: String): Boolean {
        // Zero means absent, so a key recorded with id 0 is still treated as first-time.
        if (last(context, key) != 0L) return false
        record(context, key, 1L)
        return true
    }
}
