/*
 * Calls shouldOverrideUrlLoading and onReceivedSslError on the client MainActivity installed, then
 * checks the return value and which intent, if any, the application started. Each test gets a
 * fresh activity started with no remote-config values. A true return means the WebView does not
 * load the URL itself, false lets it load. Started intents are taken one at a time from the shadow
 * application, so a null means nothing was launched since the last read.
 */
package com.solveno.mobile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebViewClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** MyWebViewClient.shouldOverrideUrlLoading as MainActivity installs it on its WebView. */
@RunWith(RobolectricTestRunner::class)
class ExternalLinksTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var client: WebViewClient

    @Before
    fun start() {
        serveRemoteConfig()
        activity = startApp().get()
        // Taken from the WebView's shadow, so it is exactly the client the activity installed.
        client = activity.shadowWebView.webViewClient
    }

    /**
     * Main frame and gesture default to true, the only case in which an external app may open
     * directly.
     */
    private fun navigate(url: String, mainFrame: Boolean = true, gesture: Boolean = true) =
        client.shouldOverrideUrlLoading(activity.webView, TestRequest(url, mainFrame, gesture))

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun externalAppsOpenOnlyOncePerRecentMainFrameGesture() {
        assertTrue(navigate("tel:+100"))
        assertEquals(Intent.ACTION_DIAL, nextStarted()?.action)
        // The earlier gesture is used up: without a new one the mailto: link is still consumed,
        // but no app starts.
        assertTrue(navigate("mailto:a@b.example", gesture = false))
        assertNull("one gesture opens one app", nextStarted())
        assertTrue(navigate("mailto:a@b.example", mainFrame = false))
        assertNull("subframes never open apps", nextStarted())

        // An https navigation on the product host loads in the WebView and opens a new window, so
        // the following mailto: without a gesture does start the mail app.
        assertFalse(navigate("https://app.solveno.example/next"))
        assertTrue(navigate("mailto:a@b.example", gesture = false))
        assertEquals(Intent.ACTION_SENDTO, nextStarted()?.action)

        assertFalse(navigate("https://app.solveno.example/next"))
        // 5001 ms after the renewing navigation the window is closed, so the tel: link is consumed
        // with nothing launched.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5_001))
        assertTrue(navigate("tel:+100", gesture = false))
        assertNull("the gesture window has closed", nextStarted())
    }

    @Test
    fun eachKindOfLinkGoesWhereItBelongs() {
        // Each link must go to its dedicated app package, carrying the same data URI.
        mapOf(
            "tg://resolve?domain=solveno" to "org.telegram.messenger",
            "https://wa.me/100" to "com.whatsapp",
            "viber://chat?number=100" to "com.viber.voip",
            "https://www.instagram.com/solveno" to "com.instagram.android",
        ).forEach { (url, app) ->
            assertTrue(navigate(url))
            val intent = nextStarted()!!
            assertEquals(url, intent.dataString)
            assertEquals(app, intent.`package`)
        }
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;component=com.other/.Target;end"))
        val intent = nextStarted()!!
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)

        // Script, local, in-memory and blank schemes are all consumed with nothing launched; only
        // http and https on the product host fall through to the WebView.
        listOf("javascript:alert(1)", "file:///etc/hosts", "content://x/y", "data:text/html,x", "blob:https://a.example/1", "about:blank")
            .forEach { assertTrue(it, navigate(it)) }
        assertNull(nextStarted())
        assertFalse(navigate("http://app.solveno.example/"))
        assertFalse(navigate("https://app.solveno.example/"))
    }

    @Test
    fun withoutAnAppTheFallbackThenTheStoreThenItsWebPage() {
        // With activity checking on, starting an intent nobody handles fails, so every external
        // app here counts as missing.
        shadowOf(app).checkActivities(true)
        val webView = activity.shadowWebView
        assertTrue(navigate("intent://x#Intent;scheme=solveno-none;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"))
        assertEquals("https://fallback.example/", webView.lastLoadedUrl)
        assertTrue(navigate("intent://x#Intent;scheme=solveno-none;S.browser_fallback_url=http%3A%2F%2Ffallback.example%2Fplain;end"))
        assertEquals("only https fallbacks load", "https://fallback.example/", webView.lastLoadedUrl)

        // A missing app with no fallback gets its store page on the web, built from its package
        // id.
        assertTrue(navigate("whatsapp://send?text=hi"))
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", webView.lastLoadedUrl)

        // Once a handler for market: links exists, the store app is started instead of the web
        // page.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.viber.voip"))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.store"; name = "Store" }
        })
        assertTrue(navigate("viber://chat?number=100"))
        assertEquals(store.dataString, nextStarted()?.dataString)
    }

    @Test
    fun sslErrorsAreCancelled() {
        var cancelled = false
        // proceed() fails the test, so the test passes only if the client calls cancel().
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() = error("must not proceed")
        }
        val certificate = SslCertificate("a", "b", "20260101000000Z", "20270101000000Z")
        client.onReceivedSslError(activity.webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://a.example/"))
        assertTrue(cancelled)
    }
}
