/*
 * Decides for each WebView navigation whether to load it in place, drop it, close a popup or hand
 * it to another app through an intent, and refuses every TLS certificate error. A main-frame
 * gesture opens a five-second window held in userActivationExpiresAt. An external launch uses up
 * that window, and a main-frame load error clears it. openExternal tries the intent first, then a
 * checked browser_fallback_url, then, for pinned apps, the https link or the store.
 */
package com.solveno.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.SystemClock
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

private const val BROWSER_FALLBACK_URL = "browser_fallback_url"
private const val USER_ACTIVATION_MILLIS = 5_000L

/**
 * Kinds listed here get their intent pinned to that package and can fall back to its store page.
 * Other kinds get a null targetPackage.
 */
internal val EXTERNAL_PACKAGES = mapOf(
    WebUrlKind.TELEGRAM to "org.telegram.messenger",
    WebUrlKind.WHATSAPP to "com.whatsapp",
    WebUrlKind.VIBER to "com.viber.voip",
    WebUrlKind.INSTAGRAM to "com.instagram.android",
)

class MyWebViewClient(private val profile: NavigationProfile = NavigationProfile.MAIN,
        initialUserActivation: Boolean = false,
        private val onMainFrameNavigation: () -> Unit = {},
        private val onClosePopup: () -> Unit = {},
        private val launchIntent: (WebView, Intent) -> Unit = { view, intent -> view.context.startActivity(intent) }) : WebViewClient() {
    // External apps may only be opened shortly after a user gesture.
    private var userActivationExpiresAt = if (initialUserActivation) SystemClock.elapsedRealtime() + USER_ACTIVATION_MILLIS else 0L

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onMainFrameNavigation()
    }

    override fun shouldOverrideUrlLoading(view: WebView,
                                          request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Only a main-frame gesture renews the window. Navigations without a gesture, or in a
        // subframe, leave it as it is.
        if (request.isForMainFrame && request.hasGesture()) {
            userActivationExpiresAt = SystemClock.elapsedRealtime() + USER_ACTIVATION_MILLIS
        }
        try {
            // Returning false lets the WebView load the URL itself. True means this client handled
            // or dropped it.
            return when (val kind = classifyWebUrl(url, profile)) {
                WebUrlKind.WEB -> false
                WebUrlKind.BLOCKED -> true
                WebUrlKind.CLOSE_POPUP -> { onClosePopup(); true }
                else -> {
                    if (!request.isForMainFrame || SystemClock.elapsedRealtime() > userActivationExpiresAt) {
                        Log.d("MyWebViewClient", "Blocked external URL without user activation: $url")
                        return true
                    }
                    // Cleared before launching, so one gesture opens at most one external app.
                    userActivationExpiresAt = 0L
                    val opened = openExternal(view, url, kind)
                    // A popup whose URL went to an app is closed. A failed open keeps the popup.
                    if (profile == NavigationProfile.POPUP && opened) onClosePopup()
                    true
                }
            }
        } catch (e: Exception) {
            Log.e("MyWebViewClient", "Failed to process URL: $url", e)
            return true
        }
    }

    private fun openExternal(
        view: WebView,
        url: String,
        kind: WebUrlKind,
    ): Boolean {
        val targetPackage = EXTERNAL_PACKAGES[kind]
        // Unnamed kinds are parsed as intent URIs by safeIntent, which gives null when parsing
        // fails.
        val intent = when (kind) {
            WebUrlKind.PHONE -> Intent(Intent.ACTION_DIAL, Uri.parse(url))
            WebUrlKind.EMAIL -> Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            WebUrlKind.TELEGRAM, WebUrlKind.WHATSAPP,
            WebUrlKind.VIBER, WebUrlKind.INSTAGRAM,
                -> Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                if (targetPackage != null) setPackage(targetPackage)
            }
            else -> safeIntent(url)
        }
        // The fallback is read and then removed before launch, so it never reaches the target app.
        // It is kept only if isSafeHttpsUrl accepts it.
        val fallback = intent
            ?.getStringExtra(BROWSER_FALLBACK_URL)
            ?.takeIf(::isSafeHttpsUrl)
        intent?.removeExtra(BROWSER_FALLBACK_URL)
        if (intent != null) {
            try {
                launchIntent(view, intent)
                return true
            } catch (e: ActivityNotFoundException) {
                // No app handles the intent; try the fallbacks below.
            }
        }
        // Loading the fallback inside the WebView returns false because no app opened, so a popup
        // stays open.
        return if (fallback != null) {
            view.loadUrl(fallback)
            false
        } else if (targetPackage != null && isSafeHttpsUrl(url)) {
            try {
                launchIntent(view, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                true
            } catch (e: ActivityNotFoundException) {
                openStore(view, targetPackage)
            }
        } else if (targetPackage != null) {
            openStore(view, targetPackage)
        } else {
            false
        }
    }

    private fun safeIntent(url: String) = runCatching {
        Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing component and selector and adding BROWSABLE leaves Android to choose among
            // browsable handlers, instead of a target named in the URI.
            component = null
            selector = null
        }
    }.getOrNull()

    private fun openStore(view: WebView, packageName: String): Boolean {
        return try {
            launchIntent(
                view,
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")),
            )
            true
        } catch (e: ActivityNotFoundException) {
            // Without a market handler, the store page loads in the WebView. False reports that no
            // app opened.
            view.loadUrl("https://play.google.com/store/apps/details?id=$packageName")
            false
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Log.e("MyWebViewClient", "Blocked SSL error: ${error.primaryError}")
        handler.cancel()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // A failed main-frame load ends any open window, so it does not carry past that page.
        if (request.isForMainFrame) userActivationExpiresAt = 0L
        Log.e("MyWebViewClient", "Web error: ${error.description}")
    }
}
