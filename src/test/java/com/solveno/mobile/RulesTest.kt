/*
 * Checks by literal example the helpers for the start URL, Google sign-in return links and their
 * freshness window, device and install ids, WonderPush credentials and the user agent.
 */
package com.solveno.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the start URL, sign-in return and identity jobs rest on. */
class RulesTest {
    private val flowId = "123e4567-e89b-12d3-a456-426614174000"

    @Test
    fun startUrlNeedsAPlainHttpsDefaultAndACanonicalFlowId() {
        val base = "https://p.example/api/flow/"
        // The id is appended only when the id, the default and the base all pass, and the base's
        // trailing slash is the separator.
        assertEquals("https://p.example/api/flow/$flowId", resolveStartUrl(flowId, "https://d.example/", base))
        // An http default, or a default with a query string, gives null rather than a fallback.
        assertNull(resolveStartUrl(flowId, "http://d.example/", base))
        assertNull(resolveStartUrl(flowId, "https://d.example/?from=app", base))
        // A bad id, or a base with an explicit port, falls back to the unchanged default.
        assertEquals("https://d.example/", resolveStartUrl("1-1-1-1-1", "https://d.example/", base))
        assertEquals("https://d.example/", resolveStartUrl(flowId, "https://d.example/", "https://p.example:8443/api/flow/"))
    }

    @Test
    fun googleAuthReturnLinksMustBeExactAndFresh() {
        val origin = "https://app.example"
        val verifier = "v".repeat(43)
        fun resolve(link: String, withVerifier: String = verifier, withOrigin: String = origin) =
            resolveGoogleAuthDeepLink(link, withOrigin, withVerifier)
        // The link must have an empty host (three slashes), and the result is the origin's
        // /sso-callback with the code and verifier added.
        assertEquals("$origin/sso-callback?code=c-1&verifier=$verifier", resolve("solveno:///oauth/google/apk-callback?code=c-1"))
        // Each is rejected: a host, an extra parameter, a percent-escape, a fragment, and a
        // cancelled path that carries a code.
        listOf(
            "solveno://host/oauth/google/apk-callback?code=c",
            "solveno:///oauth/google/apk-callback?code=c&next=x",
            "solveno:///oauth/google/apk-callback?code=c%2B",
            "solveno:///oauth/google/apk-callback?code=c#f",
            "solveno:///oauth/google/apk-cancelled?code=c",
        ).forEach { assertNull(it, resolve(it)) }
        assertNull(resolve("solveno:///oauth/google/apk-callback?code=c", withVerifier = "short"))
        // A non-https origin fails even the code-free cancelled link.
        assertNull(resolve("solveno:///oauth/google/apk-cancelled", withOrigin = "http://app.example"))
        assertTrue(isGoogleAuthDeepLink("SOLVENO:///oauth/google/apk-callback?code=c"))

        // The age now - createdAt may be at most 600_000, so 600_001 - 1 passes and 600_002 - 1
        // fails; a createdAt of 0, or a now earlier than createdAt, also fails.
        assertTrue(isGoogleAuthStateFresh(createdAt = 1, now = 600_001))
        assertFalse(isGoogleAuthStateFresh(createdAt = 1, now = 600_002))
        assertFalse(isGoogleAuthStateFresh(createdAt = 0, now = 1))
        assertFalse(isGoogleAuthStateFresh(createdAt = 10, now = 9))
    }

    @Test
    fun deviceAndPushIdentityRules() {
        // This value is rejected even when padded, as is a blank id; any other id becomes 64
        // lowercase hex characters.
        assertNull(deviceIdFrom(" 9774D56D682E549C "))
        assertNull(deviceIdFrom(" "))
        assertTrue(deviceIdFrom("abc")!!.matches(Regex("[0-9a-f]{64}")))
        // A stored id is trimmed and kept, and a blank one takes the generator's value.
        assertEquals("id", resolveInstallId(" id ") { "new" })
        assertEquals("new", resolveInstallId("  ") { "new" })
        // Both values are trimmed, and a blank secret gives null.
        assertNull(resolveWonderPushCredentials(" id ", " "))
        assertEquals(WonderPushCredentials("id", "s"), resolveWonderPushCredentials(" id ", "s\n"))
        // The "; wv" token is dropped and ExampleAppAPK/ plus the version is appended.
        assertEquals("Mozilla/5.0 (Linux; Android 14) ExampleAppAPK/1.0.3", appUserAgent("Mozilla/5.0 (Linux; Android 14; wv)", "1.0.3"))
    }
}
