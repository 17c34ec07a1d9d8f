package com.solveno.mobile

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

fun wireBrowserWindow(
    webView: WebView,
    userAgent: String,
    context: Context,
    chromeClient: MyWebChromeClient,
    viewClient: MyWebViewClient,
    trust: TrustedPageSession,
    installDownloadListener: (WebView) -> Unit,
    openGoogleAuthBrowser: (String, String) -> Boolean,
) {
    configureBrowserSettings(webView.settings, userAgent)
    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    webView.webChromeClient = chromeClient
    webView.webViewClient = viewClient
    // The bridge gets the application context rather than the passed one, and trust::trust as its
    // callback.
    WebViewBridge(context.applicationContext, openGoogleAuthBrowser, trust::trust).attachTo(webView)
    installDownloadListener(webView)
}

internal fun configureBrowserSettings(
    settings: WebSettings,
    userAgent: String,
) {
    settings.javaScriptEnabled = true
    settings.allowContentAccess = true
    settings.allowFileAccess = false
    settings.allowFileAccessFromFileURLs = false
    settings.allowUniversalAccessFromFileURLs = false
    settings.setSupportMultipleWindows(true)
    settings.javaScriptCanOpenWindowsAutomatically = true
    settings.domStorageEnabled = true
    settings.loadsImagesAutomatically = true
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    settings.mediaPlaybackRequiresUserGesture = true
    settings.setSupportZoom(true)
    settings.builtInZoomControls = true
    settings.displayZoomControls = false
    settings.userAgentString = userAgent
    settings.cacheMode = WebSettings.LOAD_DEFAULT
}

internal fun Array<String>.captureKind(): CaptureKind? = when {
    any { it.startsWith("video/") } -> CaptureKind.VIDEO
    all { it.isBlank() } -> CaptureKind.PHOTO
    any { it.startsWith("image/") } -> CaptureKind.PHOTO
    else -> null
}
