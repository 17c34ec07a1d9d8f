package com.solveno.mobile

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.wonderpush.sdk.WonderPush
import org.json.JSONObject

/**
 * Name under which the page sees the injected bridge object.
 */
private const val BRIDGE_OBJECT_NAME = "AndroidBridge"

/**
 * Trusted origin-proof public keys, mapped by key id.
 */
internal val originProofKeys: Map<String, String> by lazy {
    // One key id mapped to its key, parsed on first access and shared by every bridge using the
    // default keys.
    parsePublicKeys("staging-20260807105530:1df2b24d62e28793da37192a2876d28f36bad088c77c275ef39bc4263438603c")
}

/**
 * Prefix keeps the analytics id distinct in WonderPush; "u42" becomes "apk:u42".
 */
fun wonderPushUserId(analyticsUserId: String): String = "apk:$analyticsUserId"

/**
 * The native side of the web↔native bridge.
 *
 * @param openGoogleAuthBrowser opens the browser for the given URL and product
 *   origin; returns false when it could not be opened.
 * @param onTrustedMainFrame runs whenever a proof-validated main-frame message
 *   arrives.
 * @param publicKeys trusted key ids for the origin-proof check.
 */
class WebViewBridge(
    private val context: Context,
    private val openGoogleAuthBrowser: (url: String, productOrigin: String) -> Boolean,
    private val onTrustedMainFrame: () -> Unit = {},
    private val publicKeys: Map<String, String> = originProofKeys,
) {
    /**
     * Device context is read once and cached for the lifetime of the bridge.
     */
    private val deviceContext by lazy { readDeviceContext(context) }

    /**
     * Returns true only when the listener was actually attached.
     */
    fun attachTo(webView: WebView): Boolean {
        if (
            !WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_MESSAGE_LISTENER
            )
        ) {
            // Fallback when unsupported: skip the listener.
            return false
        }
        // Fail closed before the listener exists: with no trusted keys no
        // frame can ever be trusted.
        if (publicKeys.isEmpty()) return false
        WebViewCompat.addWebMessageListener(
            webView,
            BRIDGE_OBJECT_NAME,
            setOf("*"),
        ) { view, webMessage, sourceOrigin, isMainFrame, replyProxy ->
            // Gate on BOTH the frame kind AND the sender's origin matching the
            // host of the page currently loaded in the WebView.
            val pageHost = view.url?.let { Uri.parse(it) }?.host
            if (
                isMainFrame &&
                sourceOrigin.scheme.equals("https", ignoreCase = true) &&
                sourceOrigin.host.equals(pageHost, ignoreCase = true)
            ) {
                handle(webMessage.data, sourceOrigin.toString(), replyProxy::postMessage)
            }
        }
        return true
    }

    /**
     * Handles one incoming message. Messages that are not valid JSON or whose
     * `originProof` does not validate for [sourceOrigin] are dropped without a
     * reply.
     */
    internal fun handle(
        rawMessage: String?,
        sourceOrigin: String,
        reply: (String) -> Unit,
    ) {
        // A null, malformed or non-object payload fails to parse and is dropped silently.
        val msg = runCatching { JSONObject(rawMessage.orEmpty()) }.getOrNull() ?: return
        // Validity is checked against the sender's origin and the current Unix time in seconds.
        val claims =
            trustedOriginClaims(
                msg.optString("originProof"),
                sourceOrigin,
                publicKeys,
                System.currentTimeMillis() / 1000,
            ) ?: return
        // Runs before dispatch, so even unknown message types count as trusted traffic.
        onTrustedMainFrame()
        // Unrecognised types get no reply.
        when (msg.optString("type")) {
            "identify" -> identify(msg.optString("analyticsUserId"), reply)
            "logout" -> logout()
            "google-auth-browser" -> {
                // Uses only the proof-attributed product origin and browser URL.
                val productOrigin = normalizeHttpsOrigin(claims.optString("product_origin"))
                // An invalid product origin answers with status "error" without opening anything.
                val started =
                    if (productOrigin != null) {
                        openGoogleAuthBrowser(
                            claims.optString("browser_url"),
                            productOrigin,
                        )
                    } else {
                        false
                    }
                reply(JSONObject().put("type", "google-auth-browser").put("status", if (started) "opened" else "error").toString())
            }
            "get-context" -> reply(contextMessage().toString())
        }
    }

    private fun identify(
        analyticsUserId: String,
        reply: (String) -> Unit,
    ) {
        // An empty id is ignored: no reply and the WonderPush user id stays unchanged.
        if (analyticsUserId.isEmpty()) return
        WonderPush.setUserId(wonderPushUserId(analyticsUserId))
        reply(contextMessage().toString())
    }

    private fun logout() {
        // Clears the WonderPush user id; the page gets no reply.
        WonderPush.setUserId(null)
    }

    /** Device and WonderPush identity context handed to the page. */
    private fun contextMessage(): JSONObject =
        JSONObject().apply {
            put("provider", "wonderpush")
            put("platform", "android")
            // Device fields come from the cached context; WonderPush fields are read fresh on each
            // call.
            put("appVersion", deviceContext.appVersion)
            put("deviceId", deviceContext.deviceId)
            put("installId", deviceContext.installId)
            put("subscribed", WonderPush.isSubscribedToNotifications())
            put("wonderpushUserId", WonderPush.getUserId())
            put("installationId", WonderPush.getInstallationId())
        }
}
