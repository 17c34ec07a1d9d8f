/*
 * Builds signed origin-proof tokens. The JSON payload is base64url-encoded without padding, the
 * Ed25519 signature covers those encoded bytes, and the two parts are joined with a dot. Only the
 * first key's public half is published in keys, so signedByOtherKey gives a well-formed token that
 * the trusted set cannot verify.
 */
package com.solveno.mobile

import java.security.MessageDigest
import java.util.Base64
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec
import org.json.JSONObject

/** Signs origin proofs as the web product does, with the tests' own Ed25519 key pairs. */
object TestProofs {
    const val KID = "test-key"
    private val curve = EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519)
    private val key = privateKey(1)
    private val otherKey = privateKey(2)

    /** The trusted keys, as WebViewBridge takes them: key id to hex public key. */
    val keys: Map<String, String> =
        mapOf(KID to key.abyte.joinToString("") { "%02x".format(it) })

    /**
     * Each key's 32-byte seed repeats a single byte, so the key pairs are the same on every run.
     */
    private fun privateKey(seed: Int) = EdDSAPrivateKey(EdDSAPrivateKeySpec(ByteArray(32) { seed.toByte() }, curve))

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * exp is in seconds and defaults to 300 seconds after now.
     */
    fun token(
        host: String,
        exp: Long = System.currentTimeMillis() / 1000 + 300,
        kid: String = KID,
        claims: Map<String, String> = emptyMap(),
        signedByOtherKey: Boolean = false,
    ): String {
        // host, kid and exp are put after the claims, so they replace any claims with the same
        // names.
        val payload = JSONObject(claims).put("host", host).put("kid", kid).put("exp", exp)
        val payloadB64 = base64Url(payload.toString().toByteArray())
        val signature = EdDSAEngine(MessageDigest.getInstance(curve.hashAlgorithm)).run {
            initSign(if (signedByOtherKey) otherKey else key)
            update(payloadB64.toByteArray())
            sign()
        }
        return "$payloadB64.${base64Url(signature)}"
    }
}
