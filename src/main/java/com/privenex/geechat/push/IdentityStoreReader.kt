package com.privenex.geechat.push

import android.content.Context
import android.util.Base64
import org.json.JSONObject

/**
 * Reads the identity the JS layer stores in SharedPreferences file `geechat_identity`, key `identity`:
 * `{"publicKey", "privateKey" (base64 PKCS#8 DER), "servers": [{url, name, pending, kicked, pushEnabled, pushPreviews}]}`.
 */
object IdentityStoreReader {
    private const val PREFS_NAME = "geechat_identity"
    private const val KEY_IDENTITY = "identity"

    data class ServerEntry(
        val url: String,
        val name: String,
        val pending: Boolean,
        val kicked: Boolean,
        val pushEnabled: Boolean,
        val pushPreviews: Boolean,
    )

    class StoredIdentity(val publicKey: String, val privateKeyPkcs8: ByteArray, val servers: List<ServerEntry>)

    /** Returns null while no identity has been stored. */
    fun read(context: Context): StoredIdentity? {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_IDENTITY, null) ?: return null
        val json = JSONObject(raw)
        val list = json.optJSONArray("servers")
        val servers = (0 until (list?.length() ?: 0)).map { i ->
            val s = list!!.getJSONObject(i)
            ServerEntry(
                url = s.getString("url"),
                name = s.optString("name", ""),
                pending = s.optBoolean("pending", false),
                kicked = s.optBoolean("kicked", false),
                pushEnabled = s.optBoolean("pushEnabled", false),
                pushPreviews = s.optBoolean("pushPreviews", false),
            )
        }
        return StoredIdentity(
            json.getString("publicKey"),
            Base64.decode(json.getString("privateKey"), Base64.DEFAULT),
            servers,
        )
    }
}
