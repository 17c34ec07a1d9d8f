/*
 * Checks the page-origin proof: a token of a base64url payload and a signature joined by one dot,
 * verified against public keys by key id, the https source origin's host and an expiry compared
 * with a fixed now. trustedOriginClaims returns the payload's JSON claims or null, and
 * isTrustedOrigin gives the same verdict as a boolean.
 */
package com.solveno.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OriginProofTest {
    private val now = 1_800_000_000L
    private val origin = "https://app.solveno.example"

    private fun claims(token: String, sourceOrigin: String = origin) =
        trustedOriginClaims(token, sourceOrigin, TestProofs.keys, now)

    @Test
    fun signedTokenIsTrustedAndItsClaimsComeBack() {
        val token = TestProofs.token("APP.solveno.example", exp = now + 60, claims = mapOf("browser_url" to "https://b.example/"))
        assertEquals("https://b.example/", claims(token)?.optString("browser_url"))
        assertTrue(isTrustedOrigin(token, origin, TestProofs.keys, now))
    }

    @Test
    fun eachCheckedFaultIsRejected() {
        val host = "app.solveno.example"
        val good = TestProofs.token(host, exp = now + 60)
        assertNull("wrong host", claims(good, "https://other.example"))
        assertNull("origin not https", claims(good, "http://$host"))
        // exp equal to now already counts as expired.
        assertNull("expired", claims(TestProofs.token(host, exp = now)))
        assertNull("unknown key id", claims(TestProofs.token(host, exp = now + 60, kid = "other")))
        assertNull("bad signature", claims(TestProofs.token(host, exp = now + 60, signedByOtherKey = true)))
        // Splitting the valid token on its one dot gives the parts used to build the malformed
        // tokens below.
        val (payload, signature) = good.split('.')
        assertNull("one part", claims(payload))
        assertNull("three parts", claims("$good.$signature"))
        assertNull("not base64url", claims("$payload+.$signature"))
        assertNull("payload not JSON", claims("bm90IGpzb24.$signature"))
        assertFalse(isTrustedOrigin(good, origin, emptyMap(), now))
    }

    @Test
    fun publicKeysParseFromKeyIdColonKeyEntries() {
        // Entries split on commas, then on the colon, and are trimmed; entries with no colon, an
        // empty id or an empty key are skipped.
        assertEquals(mapOf("a" to "00ff", "b" to "11"), parsePublicKeys(" a : 00ff,b:11,broken,:22,c:"))
        assertEquals(setOf("staging-20260807105530"), originProofKeys.keys)
    }
}
