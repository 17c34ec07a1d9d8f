/*
 * Drives WebViewBridge under Robolectric with proofs from TestProofs and watches three hooks: a
 * browser opener that logs each URL with its product origin, a counter of trusted messages, and a
 * reply callback that parses every reply. The tests then check the replies, these logs and the
 * WonderPush stub's stored state together.
 */
package com.solveno.mobile

import com.wonderpush.sdk.WonderPush
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebViewBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val origin = "https://app.solveno.example"
    private val replies = mutableListOf<JSONObject>()
    private val opened = mutableListOf<Pair<String, String>>()
    private var trustedMessages = 0
    private val bridge = WebViewBridge(app, { url, productOrigin -> opened += url to productOrigin; true }, { trustedMessages++ }, TestProofs.keys)

    /**
     * The default proof is signed for the origin's own host. Because fields follows a parameter
     * with a default, callers either name fields or pass a proof first.
     */
    private fun send(type: String, proof: String? = TestProofs.token("app.solveno.example"), vararg fields: Pair<String, String>) {
        // A null proof leaves out the originProof key, since org.json removes a key that is put
        // with null.
        val message = JSONObject(fields.toMap()).put("type", type).put("originProof", proof)
        bridge.handle(message.toString(), origin) { replies += JSONObject(it) }
    }

    @Test
    fun identifyGetContextAndLogoutSetAndReportTheWonderPushState() {
        // Remembering credentials gives the stub a context and an installation id; before that,
        // its getters return null.
        WonderPush.initializeAndRememberCredentials(app, "client", "secret")
        send("identify", fields = arrayOf("analyticsUserId" to "u42"))
        assertEquals("apk:u42", WonderPush.getUserId())
        assertEquals("apk:u42", replies.single().getString("wonderpushUserId"))

        send("get-context")
        val context = replies.last()
        val device = readDeviceContext(app)
        assertEquals("wonderpush", context.getString("provider"))
        assertEquals("android", context.getString("platform"))
        assertEquals("1.0.3", context.getString("appVersion"))
        assertEquals(device.installId, context.getString("installId"))
        // opt is used instead of getString, so a missing deviceId compares as null instead of
        // throwing.
        assertEquals(device.deviceId, context.opt("deviceId"))
        assertFalse(context.getBoolean("subscribed"))
        assertNotNull(WonderPush.getInstallationId())
        assertEquals(WonderPush.getInstallationId(), context.getString("installationId"))

        // logout clears the user id and sends nothing back; identify, get-context and logout add
        // up to three trusted messages.
        send("logout")
        assertNull(WonderPush.getUserId())
        assertEquals("logout gets no reply", 2, replies.size)
        assertEquals(3, trustedMessages)
    }

    @Test
    fun unprovenMessagesAreDroppedWithoutReply() {
        // The four rejections are no proof, a proof for another host, a proof signed by an
        // untrusted key, and text that is not JSON.
        send("get-context", proof = null)
        send("get-context", proof = TestProofs.token("other.example"))
        send("identify", proof = TestProofs.token("app.solveno.example", signedByOtherKey = true), "analyticsUserId" to "u1")
        bridge.handle("not json", origin) { replies += JSONObject(it) }
        assertTrue(replies.isEmpty())
        assertEquals(0, trustedMessages)
        assertNull(WonderPush.getUserId())
    }

    @Test
    fun googleAuthBrowserOpensWithTheProofsValues() {
        // The claims carry the URL and a mixed-case origin with a trailing slash, while the
        // message's own browser_url differs.
        val claims = mapOf("browser_url" to "https://accounts.example/start", "product_origin" to "https://App.Solveno.example/")
        send("google-auth-browser", TestProofs.token("app.solveno.example", claims = claims), "browser_url" to "https://evil.example/")
        // The proof's URL wins over the message field, and the origin arrives lowercased without
        // its trailing slash.
        assertEquals(listOf("https://accounts.example/start" to "https://app.solveno.example"), opened)
        assertEquals("opened", replies.single().getString("status"))

        // Adding a pair to the map replaces product_origin with an http one.
        send("google-auth-browser", TestProofs.token("app.solveno.example", claims = claims + ("product_origin" to "http://app.solveno.example")))
        assertEquals("an invalid product origin opens nothing", 1, opened.size)
        assertEquals("error", replies.last().getString("status"))
    }
}
