/*
 * Test helper that makes a fresh Ed25519 identity and stores it, with a list of server entries, in
 * the same preferences file and JSON shape that the app reads.
 */
package com.privenex.geechat.run

import android.content.Context
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory
import org.json.JSONArray
import org.json.JSONObject

/** Plays the app's JS layer: an Ed25519 key pair, written with the joined servers into the identity store. */
class Identity {
    private val key = Ed25519PrivateKeyParameters(SecureRandom())
    /**
     * The raw public key goes in URL-safe base64 without padding, so the 32-byte Ed25519 key
     * becomes a 43-character string.
     */
    val publicKey: String = Base64.getUrlEncoder().withoutPadding().encodeToString(key.generatePublicKey().encoded)
    val privateKeyPkcs8: ByteArray = PrivateKeyInfoFactory.createPrivateKeyInfo(key).encoded

    fun write(vararg servers: JSONObject) {
        // The private key goes in standard padded base64, unlike the public key, which matches the
        // reader's decoder.
        val json = JSONObject()
            .put("publicKey", publicKey)
            .put("privateKey", Base64.getEncoder().encodeToString(privateKeyPkcs8))
            .put("servers", JSONArray(servers.toList()))
        // commit() writes synchronously, so a read straight after it sees the new identity.
        AppHost.app.getSharedPreferences("geechat_identity", Context.MODE_PRIVATE).edit()
            .putString("identity", json.toString()).commit()
    }

    companion object {
        fun server(
            url: String, name: String, pending: Boolean = false, kicked: Boolean = false,
            pushEnabled: Boolean = true, pushPreviews: Boolean = true,
        ): JSONObject = JSONObject().put("url", url).put("name", name).put("pending", pending).put("kicked", kicked)
            .put("pushEnabled", pushEnabled).put("pushPreviews", pushPreviews)
    }
}
