package com.privenex.geechat.push

import android.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.json.JSONObject

/**
 * Ed25519 challenge-response re-authentication helper that needs no React
 * Native runtime.
 *
 * Calls the /auth/challenge and /auth/verify endpoints to obtain a fresh
 * token and returns it to the caller.
 */
object Ed25519ReAuth {

    /** Thrown when the re-auth flow fails and no token can be obtained. */
    class AuthFailedException(message: String) : Exception(message)

    /**
     * This one client is shared by all calls; each phase of a call may take up to 10 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Perform the full challenge-response re-auth against [serverUrl].
     *
     * @param serverUrl      Server base URL.
     * @param publicKey      Public key sent to the server to identify the caller.
     * @param privateKeyPkcs8 The DER-encoded PKCS#8 Ed25519 private key.
     * @return A fresh token on success.
     * @throws AuthFailedException on an empty or unsuccessful server response,
     *                             or when the key is not Ed25519.
     */
    fun authenticate(
        serverUrl: String,
        publicKey: String,
        privateKeyPkcs8: ByteArray
    ): String {
        // The steps must run in this order: the server expects a signature over the challenge it
        // just issued. execute() blocks, so this must not run on the main thread.
        val challenge = requestChallenge(serverUrl, publicKey)
        val signature = sign(privateKeyPkcs8, challenge)
        return verify(serverUrl, publicKey, signature)
    }

    // --- /auth/challenge ---

    private fun requestChallenge(serverUrl: String, publicKey: String): String {
        val body = JSONObject().put("publicKey", publicKey).toString()
        // serverUrl is joined as-is, so it should have no trailing slash.
        val request = Request.Builder()
            .url("$serverUrl/auth/challenge")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // use() closes the response on every path, including the throws.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
                ?: throw AuthFailedException("Empty /auth/challenge response")

            // The body is read before the status check, so the failure message carries the
            // server's error text.
            if (!response.isSuccessful) {
                throw AuthFailedException(
                    "/auth/challenge failed: ${response.code} $responseBody"
                )
            }

            // getString throws JSONException, not AuthFailedException, when the body is not JSON
            // or lacks the field.
            return JSONObject(responseBody).getString("challenge")
        }
    }

    // --- Sign ---

    /**
     * Ed25519-sign [challenge] with [privateKeyPkcs8], returning a URL- and
     * filename-safe Base64 string without padding or line wraps.
     */
    private fun sign(privateKeyPkcs8: ByteArray, challenge: String): String {
        // Malformed DER throws from createKey. A well-formed key of another algorithm casts to
        // null and takes the Ed25519 error.
        val priv = PrivateKeyFactory.createKey(privateKeyPkcs8)
            as? Ed25519PrivateKeyParameters
            ?: throw AuthFailedException("Stored private key is not Ed25519")
        val signer = Ed25519Signer().apply {
            init(true, priv)
            // The UTF-8 bytes of the challenge string are signed as received; it is not decoded
            // first.
            val msg = challenge.toByteArray(Charsets.UTF_8)
            update(msg, 0, msg.size)
        }
        val raw = signer.generateSignature()
        // A 64-byte Ed25519 signature encodes to 86 characters here.
        return Base64.encodeToString(
            raw,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    // --- /auth/verify ---

    private fun verify(serverUrl: String, publicKey: String, signature: String): String {
        // The public key is sent again so the server can match this signature to the challenge it
        // issued.
        val body = JSONObject()
            .put("publicKey", publicKey)
            .put("signature", signature)
            .toString()

        val request = Request.Builder()
            .url("$serverUrl/auth/verify")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
                ?: throw AuthFailedException("Empty /auth/verify response")

            if (!response.isSuccessful) {
                throw AuthFailedException(
                    "/auth/verify failed: ${response.code} $responseBody"
                )
            }

            return JSONObject(responseBody).getString("token")
        }
    }
}
