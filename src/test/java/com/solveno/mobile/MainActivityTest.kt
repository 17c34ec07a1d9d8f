/*
 * Drives MainActivity through its deep-link, push, history and sign-in paths under Robolectric,
 * reading results from the WebView shadow's lastLoadedUrl. Before each test an empty remote-config
 * server is served; a test serves its own values or clears the property before calling startApp.
 * The start URL is picked from remote config and the flow UUID resource, deep links arrive at
 * launch or through newIntent, and pushes wait in MyApp.pushUrlInbox until a resume. Google
 * sign-in keeps its verifier and origin in the google_auth preferences between the browser launch
 * and the callback intent.
 */
package com.solveno.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.wonderpush.sdk.WonderPush
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read from resources, so the default start URL is the tracker flow URL for this build's flow.
     */
    private val flowUuid = app.getString(R.string.flow_uuid)
    private val defaultStartUrl = "https://tracker.example/api/flow/$flowUuid"

    @Before
    fun serveNoRemoteValues() = serveRemoteConfig()

    /**
     * An ACTION_VIEW intent with a data URI, as a tapped link or app-scheme launch delivers it.
     */
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun startUrlAndWonderPushFollowRemoteConfig() {
        // Clearing the property leaves no server at all, the offline case, unlike the empty server
        // served in @Before.
        System.clearProperty(FirebaseRemoteConfig.SERVER_PROPERTY)
        assertEquals("offline: the defaults", defaultStartUrl, startApp().get().shadowWebView.lastLoadedUrl)
        assertNull("blank credentials leave WonderPush alone", WonderPush.getInstallationId())

        // With both credentials present the push SDK initialises and stores the client id in its
        // wonderpush preferences.
        serveRemoteConfig(
            "default_url" to "https://product.example/",
            "partner_flow_base_url" to "https://partner.example/api/flow/",
            "wonderpush_client_id" to "client",
            "wonderpush_client_secret" to "secret",
        )
        assertEquals("https://partner.example/api/flow/$flowUuid", startApp().get().shadowWebView.lastLoadedUrl)
        assertNotNull(WonderPush.getInstallationId())
        assertEquals("client", app.getSharedPreferences("wonderpush", Context.MODE_PRIVATE).getString("client_id", null))

        // A partner base with another path is not used, so default_url loads instead.
        serveRemoteConfig("default_url" to "https://product.example/", "partner_flow_base_url" to "https://partner.example/api/go/")
        assertEquals("https://product.example/", startApp().get().shadowWebView.lastLoadedUrl)
    }

    @Test
    fun deepLinksLoadAtLaunchAndThroughNewIntents() {
        serveRemoteConfig("default_url" to "https://product.example/")
        // An https link to an accepted host or one of its subdomains loads as it is, at launch and
        // through newIntent.
        val controller = startApp(view("https://s.betting-site.example/match/1"))
        val webView = controller.get().shadowWebView
        assertEquals("https://s.betting-site.example/match/1", webView.lastLoadedUrl)

        controller.newIntent(view("https://betting-site.example/live"))
        assertEquals("https://betting-site.example/live", webView.lastLoadedUrl)
        controller.newIntent(view("mycasino://open/promo/7"))
        idleMainLooper()
        assertEquals("https://product.example/promo/7", webView.lastLoadedUrl)
        controller.newIntent(Intent(app, MainActivity::class.java))
        idleMainLooper()
        assertEquals("an intent without data changes nothing", "https://product.example/promo/7", webView.lastLoadedUrl)

        assertEquals("https://product.example/bonus", startApp(view("solveno://open/bonus")).get().shadowWebView.lastLoadedUrl)
        // An accepted host appearing only in the path does not make the link accepted; the flow
        // start URL loads, not default_url.
        val unaccepted = startApp(view("https://evil.example/betting-site.example")).get()
        assertEquals(defaultStartUrl, unaccepted.shadowWebView.lastLoadedUrl)
    }

    @Test
    fun openedPushLoadsItsHttpsUrlOnceOnTheNextResume() {
        val controller = startApp()
        val webView = controller.get().shadowWebView
        // Opening a notification makes the SDK start MainActivity with FLAG_ACTIVITY_NEW_TASK.
        WonderPush.openNotification(JSONObject().put("targetUrl", "https://betting-site.example/promo"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull("the SDK opens nothing itself", shadowOf(app).nextStartedActivity)

        // The pushed URL loads on the next resume, taken from MyApp.pushUrlInbox, which is empty
        // afterwards.
        controller.pause().resume()
        assertEquals("https://betting-site.example/promo", webView.lastLoadedUrl)
        assertNull("loaded once", MyApp.pushUrlInbox.consume())

        // An http target is dropped, so the page stays on the earlier https one.
        WonderPush.openNotification(JSONObject().put("targetUrl", "http://betting-site.example/plain"))
        controller.pause().resume()
        assertEquals("https://betting-site.example/promo", webView.lastLoadedUrl)
    }

    @Test
    fun backGoesBackInWebHistoryAndRecreationRestoresThePage() {
        val controller = startApp()
        // Two history entries let back step from b to a instead of finishing the activity.
        controller.get().shadowWebView.pushEntryToHistory("https://app.solveno.example/a")
        controller.get().shadowWebView.pushEntryToHistory("https://app.solveno.example/b")
        controller.get().onBackPressed()
        assertEquals("https://app.solveno.example/a", controller.get().webView.url)
        assertFalse(controller.get().isFinishing)

        // Recreation must restore the saved WebView state rather than reload the start URL over
        // it.
        controller.recreate()
        idleMainLooper()
        val restored = controller.get()
        assertEquals("https://app.solveno.example/a", restored.webView.url)
        assertEquals("not replaced by the start URL", "https://app.solveno.example/a", restored.shadowWebView.lastLoadedUrl)
        // With no earlier entry left, back finishes the activity.
        restored.onBackPressed()
        assertTrue(restored.isFinishing)
    }

    @Test
    fun googleSignInOpensTheBrowserAndOnlyAFreshCallbackLoadsTheSsoCallback() {
        val controller = startApp()
        val activity = controller.get()
        // openGoogleAuthBrowser is private, so it is reached by reflection with the auth start URL
        // and the product origin.
        val open = MainActivity::class.java
            .getDeclaredMethod("openGoogleAuthBrowser", String::class.java, String::class.java)
            .apply { isAccessible = true }
        assertEquals(true, open.invoke(activity, "https://accounts.example/start", "https://App.solveno.example"))
        val state = activity.getSharedPreferences("google_auth", Context.MODE_PRIVATE)
        val verifier = state.getString("verifier", null)!!
        assertEquals("https://app.solveno.example", state.getString("product_origin", null))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        // The browser URL carries, as the challenge parameter, googleAuthChallenge of the verifier
        // just stored.
        assertEquals("https://accounts.example/start?challenge=${googleAuthChallenge(verifier)}", browser.dataString)

        // A callback code is passed on by loading /sso-callback on the stored origin with the code
        // and the saved verifier.
        controller.newIntent(view("solveno:///oauth/google/apk-callback?code=abc_1"))
        assertEquals("https://app.solveno.example/sso-callback?code=abc_1&verifier=$verifier", activity.shadowWebView.lastLoadedUrl)
        // Cancelling loads the bare origin and clears the saved state, so the next callback finds
        // nothing to complete.
        controller.newIntent(view("solveno:///oauth/google/apk-cancelled"))
        assertEquals("https://app.solveno.example", activity.shadowWebView.lastLoadedUrl)
        controller.newIntent(view("solveno:///oauth/google/apk-callback?code=abc_2"))
        assertEquals("cancel cleared the state", "https://app.solveno.example", activity.shadowWebView.lastLoadedUrl)

        open.invoke(activity, "https://accounts.example/start", "https://app.solveno.example")
        // Moving created_at back 11 minutes makes the state too old; the callback is refused, yet
        // the verifier is still removed.
        state.edit().putLong("created_at", state.getLong("created_at", 0) - 11 * 60 * 1000).apply()
        controller.newIntent(view("solveno:///oauth/google/apk-callback?code=abc_3"))
        assertEquals("a stale state is consumed", "https://app.solveno.example", activity.shadowWebView.lastLoadedUrl)
        assertFalse(state.contains("verifier"))
    }
}
