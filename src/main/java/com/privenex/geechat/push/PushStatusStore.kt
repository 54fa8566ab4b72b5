/*
 * Stores the push registration outcome in a private SharedPreferences file and reads it back as a
 * sealed Status. Each setter writes the state key and its own fields, and removes the other
 * states' fields, in one edit. read maps the stored state string back to a Status and falls back
 * to NotRegistered.
 */
package com.privenex.geechat.push

import android.content.Context
import android.content.SharedPreferences

object PushStatusStore {
    private const val PREFS_NAME = "geechat_push_status"

    private const val KEY_STATE = "state" // "registered" | "failed" | "not_registered"
    private const val KEY_ENDPOINT = "endpoint"
    private const val KEY_P256DH = "p256dh"
    private const val KEY_AUTH = "auth"
    private const val KEY_REASON = "reason"

    sealed class Status {
        object NotRegistered : Status()
        data class Registered(val endpoint: String, val p256dh: String, val auth: String) : Status()
        data class Failed(val reason: String) : Status()
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after this sees the new state.
     */
    fun setRegistered(context: Context, endpoint: String, p256dh: String, auth: String) {
        prefs(context).edit()
            .putString(KEY_STATE, "registered")
            .putString(KEY_ENDPOINT, endpoint)
            .putString(KEY_P256DH, p256dh)
            .putString(KEY_AUTH, auth)
            .remove(KEY_REASON)
            .apply()
    }

    fun setFailed(context: Context, reason: String) {
        prefs(context).edit()
            .putString(KEY_STATE, "failed")
            .putString(KEY_REASON, reason)
            .remove(KEY_ENDPOINT)
            .remove(KEY_P256DH)
            .remove(KEY_AUTH)
            .apply()
    }

    fun setNotRegistered(context: Context) {
        prefs(context).edit()
            .putString(KEY_STATE, "not_registered")
            .remove(KEY_ENDPOINT)
            .remove(KEY_REASON)
            .remove(KEY_P256DH)
            .remove(KEY_AUTH)
            .apply()
    }

    fun read(context: Context): Status {
        val p = prefs(context)
        // If no state was ever saved, or the string is unrecognised, the else branch returns
        // NotRegistered.
        return when (p.getString(KEY_STATE, null)) {
            "registered" -> {
                val endpoint = p.getString(KEY_ENDPOINT, null)
                val p256dh = p.getString(KEY_P256DH, null)
                val auth = p.getString(KEY_AUTH, null)
                // A "registered" state with any key field missing gives NotRegistered rather than
                // a partial Registered.
                if (endpoint == null || p256dh == null || auth == null) Status.NotRegistered
                else Status.Registered(endpoint, p256dh, auth)
            }
            "failed" -> Status.Failed(p.getString(KEY_REASON, null) ?: "Unknown error")
            else -> Status.NotRegistered
        }
    }

    /**
     * Every method goes through this same named file, so the setters and read share one state.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
