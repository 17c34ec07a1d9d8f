/*
 * Checks a two-part signed token against the page origin it came from. trustedOriginClaims splits
 * the token and decodes the base64url payload into JSON claims. It requires a host, a kid and an
 * unexpired exp, and the host must match the host of an https origin. It then looks up the kid's
 * hex Ed25519 key and verifies the signature. Any failure yields null, which isTrustedOrigin turns
 * into false. parsePublicKeys builds the kid-to-key map from a comma-separated config string.
 */
package com.solveno.mobile

import java.net.URI
import java.security.MessageDigest
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONObject

fun isTrustedOrigin(
    token: String,
    sourceOrigin: String,
    publicKeysByKid: Map<String, String>,
    nowSeconds: Long,
): Boolean = trustedOriginClaims(token, sourceOrigin, publicKeysByKid, nowSeconds) != null

fun trustedOriginClaims(
    token: String,
    sourceOrigin: String,
    publicKeysByKid: Map<String, String>,
    nowSeconds: Long,
): JSONObject? {
    val parts = token.split('.')
    if (parts.size != 2) return null

    val (payloadB64, signatureB64) = parts
    val payloadBytes = decodeBase64Url(payloadB64) ?: return null
    val claims = runCatching {
        JSONObject(String(payloadBytes, Charsets.UTF_8))
    }.getOrNull() ?: return null

    val tokenHost = claims.optString("host").takeIf { it.isNotEmpty() } ?: return null
    val kid = claims.optString("kid").takeIf { it.isNotEmpty() } ?: return null
    // A missing exp reads as 0, so it fails for any positive now; exp equal to now also fails.
    if (claims.optLong("exp") <= nowSeconds) return null
    // A non-https origin gives a null host, which never matches, so such origins are rejected.
    if (!tokenHost.equals(hostOf(sourceOrigin), ignoreCase = true)) return null

    val publicKeyHex = publicKeysByKid[kid] ?: return null
    // The signature covers the payload's base64url text as sent, not its decoded bytes; a bad
    // signature or key encoding returns null from the whole function.
    return claims.takeIf {
        verifySignature(
            payload = payloadB64.toByteArray(Charsets.US_ASCII),
            signature = decodeBase64Url(signatureB64) ?: return null,
            publicKeyRaw = decodeHex(publicKeyHex) ?: return null,
        )
    }
}

fun parsePublicKeys(configured: String): Map<String, String> =
    configured
        .split(',')
        .mapNotNull { entry ->
            val parts = entry.split(':').map(String::trim)
            // An entry needs exactly one colon and two non-empty trimmed parts; for a repeated
            // kid, the later entry wins.
            if (parts.size != 2 || parts.any(String::isEmpty)) null else parts[0] to parts[1]
        }
        .toMap()

// Only https origins yield a host.
private fun hostOf(origin: String): String? =
    runCatching { URI.create(origin) }
        .getOrNull()
        ?.takeIf { it.scheme.equals("https", ignoreCase = true) }
        ?.host

private fun verifySignature(
    payload: ByteArray,
    signature: ByteArray,
    publicKeyRaw: ByteArray,
): Boolean =
    runCatching {
        val spec = EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519)
        EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm))
            .run {
                initVerify(EdDSAPublicKey(EdDSAPublicKeySpec(publicKeyRaw, spec)))
                update(payload)
                verify(signature)
            }
    }.getOrDefault(false)

// Unpadded base64url decoder; stops at the first '=' and rejects unknown characters.
private fun decodeBase64Url(value: String): ByteArray? {
    val output = ArrayList<Byte>(value.length * 3 / 4 + 1)
    var buffer = 0
    var bits = 0

    for (character in value) {
        if (character == '=') break

        val index = BASE64_URL_ALPHABET.indexOf(character)
        if (index < 0) return null

        // Each character adds 6 bits, and a byte is emitted once 8 are held: "QQ" builds 16, then
        // 1040, and emits 1040 shr 4 = 65, dropping the 4 leftover bits.
        buffer = (buffer shl 6) or index
        bits += 6
        if (bits >= 8) {
            bits -= 8
            output.add(((buffer shr bits) and 0xFF).toByte())
        }
    }

    return output.toByteArray()
}

private fun decodeHex(value: String): ByteArray? =
    runCatching {
        // Odd length throws here and a non-hex pair throws in toInt; either way the result is
        // null.
        check(value.length % 2 == 0)
        ByteArray(value.length / 2) { index ->
            value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }.getOrNull()

private const val BASE64_URL_ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
