/*
 * Gates the WebView's camera, microphone, location, file-chooser and popup requests on whether the
 * current page is trusted, and asks the host for Android runtime permissions through injected
 * lambdas. Each kind of waiting request is held in its own field, so at most one of each kind
 * waits at a time. Permission results are matched by identity against that field, so a request
 * cleared in the meantime (by cancellation, navigation or a newer chooser) is ignored.
 * onMainFrameNavigation settles everything still pending. Popups get their own client and trust
 * session, set up by wireBrowserWindow, which also applies the shared settings, cookies, bridge
 * and download listener.
 */
package com.solveno.mobile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File

/**
 * The default showFullscreen calls onCustomViewHidden at once, so fullscreen video is declined
 * unless the host supplies its own handler.
 */
class MyWebChromeClient(
    private val activity: Activity,
    private val fileChooserLauncher: (Intent, Uri?, ValueCallback<Array<Uri>>) -> Unit,
    private val permissionLauncher: (Array<String>, (Set<String>) -> Unit) -> Unit,
    private val isTrustedPage: () -> Boolean,
    private val openGoogleAuthBrowser: (String, String) -> Boolean,
    private val showFullscreen: (View, WebChromeClient.CustomViewCallback) -> Unit = { _, callback -> callback.onCustomViewHidden() },
    private val hideFullscreen: () -> Unit = {},
    private val installDownloadListener: (WebView) -> Unit = {},
    private val canCreatePopup: Boolean = true,
    private val closeWindow: () -> Unit = {},
) : WebChromeClient() {
    // Holds the wrapper of the chooser currently open, not the WebView's own callback; null when
    // no chooser waits.
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var pendingMediaRequest: PermissionRequest? = null
    // Origin and WebView callback of the one location prompt waiting for a permission result.
    private var pendingLocationRequest: Pair<String, GeolocationPermissions.Callback>? = null

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        if (!isTrustedPage()) {
            request.deny()
            return
        }
        // Only one media request may wait for permissions; a second one is denied.
        if (pendingMediaRequest != null) {
            request.deny()
            return
        }
        // Maps web resources to runtime permissions; for example, video plus audio needs CAMERA
        // and RECORD_AUDIO. Protected media IDs need no runtime permission, so they add nothing
        // here.
        val requestedResources = request.resources
        val dangerousRequests = buildList {
            if (requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                add(Manifest.permission.CAMERA)
            }
            if (requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                add(Manifest.permission.RECORD_AUDIO)
            }
        }
        val missingPermissions = dangerousRequests.filterNot(::hasPermission)
        if (missingPermissions.isEmpty()) {
            grantKnownResources(request, requestedResources)
            return
        }
        // The permission result set is ignored: grantKnownResources re-reads the actual permission
        // state, and trust is checked again because the page may have changed while the system
        // dialog was open.
        pendingMediaRequest = request
        permissionLauncher(missingPermissions.toTypedArray()) {
            if (pendingMediaRequest === request) {
                pendingMediaRequest = null
                if (isTrustedPage()) {
                    grantKnownResources(request, requestedResources)
                } else {
                    request.deny()
                }
            }
        }
    }

    // Clearing the field makes a late permission result do nothing and lets a new request wait;
    // the canceled request itself is not answered.
    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        if (pendingMediaRequest === request) {
            pendingMediaRequest = null
        }
    }

    // Grants only resources whose permission is held right now. For example, if video and audio
    // are asked for and only the camera is allowed, only video is granted. Unknown resources are
    // dropped, and if nothing remains the request is denied.
    private fun grantKnownResources(
        request: PermissionRequest,
        requestedResources: Array<String>,
    ) {
        val grantedResources = requestedResources.filter { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> hasPermission(Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> hasPermission(Manifest.permission.RECORD_AUDIO)
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> true
                else -> false
            }
        }.toTypedArray()
        if (grantedResources.isEmpty()) {
            request.deny()
            return
        }
        request.grant(grantedResources)
    }

    // Untrusted or incomplete prompts are refused without retaining the decision (the third
    // argument is false).
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        if (origin == null || callback == null || !isTrustedPage()) {
            callback?.invoke(origin, false, false)
            return
        }
        // Either coarse or fine location is enough to allow the page.
        if (hasLocationPermission()) {
            callback.invoke(origin, true, false)
            return
        }
        // A second prompt while one is waiting is refused, not queued.
        if (pendingLocationRequest != null) {
            callback.invoke(origin, false, false)
            return
        }
        pendingLocationRequest = origin to callback
        permissionLauncher(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ),
        ) { _ ->
            val pending = pendingLocationRequest
            // onGeolocationPermissionsHidePrompt and onMainFrameNavigation clear the field, so a
            // result arriving after either finds no match and is dropped.
            if (pending?.second === callback) {
                pendingLocationRequest = null
                callback.invoke(
                    origin,
                    isTrustedPage() && hasLocationPermission(),
                    false,
                )
            }
        }
    }

    override fun onGeolocationPermissionsHidePrompt() {
        pendingLocationRequest = null
    }

    // Pending media requests are denied, a waiting location prompt is answered false, and an open
    // chooser is completed empty.
    fun onMainFrameNavigation() {
        pendingMediaRequest?.deny()
        pendingMediaRequest = null
        pendingLocationRequest?.let { (origin, callback) ->
            callback.invoke(origin, false, false)
        }
        pendingLocationRequest = null
        // An open file chooser is completed empty so the new page cannot receive its result.
        fileCallback?.onReceiveValue(null)
        fileCallback = null
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // Returning false without a callback tells WebView this client did not handle the chooser.
        filePathCallback ?: return false
        val pageUrl = webView?.url
        // Pages whose URL fails isSafeHttpsUrl get an empty result; returning true marks the
        // request as handled.
        if (!isSafeHttpsUrl(pageUrl)) {
            filePathCallback.onReceiveValue(null)
            return true
        }
        // Busy second request: complete the previous dialog with null instead of
        // overwriting its only callback reference.
        fileCallback?.onReceiveValue(null)
        // lateinit lets the wrapper compare itself with fileCallback. It forwards only while it is
        // still current, so a superseded chooser's late result never reaches the page, and each
        // wrapper forwards at most once.
        lateinit var trackedCallback: ValueCallback<Array<Uri>>
        trackedCallback = ValueCallback { uris ->
            if (fileCallback === trackedCallback) {
                fileCallback = null
                filePathCallback.onReceiveValue(uris)
            }
        }
        fileCallback = trackedCallback

        // A camera capture is offered only when the page enables capture and its accept types map
        // to a CaptureKind.
        val captureKind = fileChooserParams
            ?.takeIf { it.isCaptureEnabled }
            ?.acceptTypes
            ?.captureKind()
        if (captureKind != null) {
            // The permission result is re-read rather than trusted, and the staleness check drops
            // results for a chooser that has already been replaced.
            permissionLauncher(arrayOf(Manifest.permission.CAMERA)) {
                if (fileCallback !== trackedCallback) return@permissionLauncher
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    trackedCallback.onReceiveValue(null)
                } else {
                    launchCapture(captureKind, trackedCallback)
                }
            }
            return true
        }

        // createIntent can throw or be absent. The fallback picks any openable file, and a failure
        // completes the chooser empty.
        val intent = runCatching {
            fileChooserParams?.createIntent()
                ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
        }.getOrNull()
        if (intent == null) {
            trackedCallback.onReceiveValue(null)
            return true
        }
        launchChooser(intent, null, trackedCallback)
        return true
    }

    // Creates a temp file under the cache's captured_media folder and exposes it through the
    // package's ".fileprovider" authority as the camera's output with read/write grants. The
    // capture URI is passed to fileChooserLauncher together with the intent, and any failure on
    // the way completes the chooser empty.
    private fun launchCapture(captureKind: CaptureKind, callback: ValueCallback<Array<Uri>>) {
        val captureRequest = runCatching {
            val extension = if (captureKind == CaptureKind.VIDEO) ".mp4" else ".jpg"
            val directory = File(activity.cacheDir, "captured_media").apply { mkdirs() }
            val file = File.createTempFile("capture_", extension, directory)
            val uri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".fileprovider",
                file,
            )
            Intent(
                if (captureKind == CaptureKind.VIDEO) {
                    MediaStore.ACTION_VIDEO_CAPTURE
                } else {
                    MediaStore.ACTION_IMAGE_CAPTURE
                },
            ).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } to uri
        }.getOrNull()
        if (captureRequest == null) {
            callback.onReceiveValue(null)
            return
        }
        launchChooser(captureRequest.first, captureRequest.second, callback)
    }

    private fun launchChooser(
        intent: Intent,
        captureUri: Uri?,
        callback: ValueCallback<Array<Uri>>,
    ) {
        // Any exception thrown by the launcher completes the chooser empty, so the page is not
        // left waiting.
        try {
            fileChooserLauncher(intent, captureUri, callback)
        } catch (_: Exception) {
            callback.onReceiveValue(null)
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // With a missing view or callback nothing is shown and the callback is not told.
        if (view == null || callback == null) {
            return
        }
        showFullscreen(view, callback)
    }

    override fun onHideCustomView() {
        hideFullscreen()
    }

    override fun onCloseWindow(window: WebView) {
        closeWindow()
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean {
        // Returning false means WebView opens no new window.
        if (!canCreatePopup || !isUserGesture || !isTrustedPage() || view == null) return false
        val popupWebView = WebView(activity)
        // Declared lateinit so the closeWindow and view-client lambdas can refer to the dialog
        // built further down.
        lateinit var dialog: Dialog
        // Popups open only from a user gesture on a trusted page, have their own
        // trust session, cannot open further popups and close through the dialog.
        val popupSession = TrustedPageSession()
        val popupChromeClient = MyWebChromeClient(
            activity = activity,
            fileChooserLauncher = fileChooserLauncher,
            permissionLauncher = permissionLauncher,
            isTrustedPage = { popupSession.isTrusted },
            openGoogleAuthBrowser = openGoogleAuthBrowser,
            showFullscreen = showFullscreen,
            hideFullscreen = hideFullscreen,
            installDownloadListener = installDownloadListener,
            canCreatePopup = false,
            closeWindow = { dialog.dismiss() },
        )
        wireBrowserWindow(
            webView = popupWebView,
            userAgent = view.settings.userAgentString,
            context = activity,
            chromeClient = popupChromeClient,
            viewClient = MyWebViewClient(
                NavigationProfile.POPUP,
                true,
                {
                    // Each call resets the popup's trust and then settles its pending requests, so
                    // nothing granted to the earlier page carries over; the next lambda dismisses
                    // the dialog.
                    popupSession.reset()
                    popupChromeClient.onMainFrameNavigation()
                },
                { dialog.dismiss() },
            ),
            trust = popupSession,
            installDownloadListener = installDownloadListener,
            openGoogleAuthBrowser = openGoogleAuthBrowser,
        )
        dialog = Dialog(activity).apply {
            setContentView(popupWebView)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Dismissal tears the popup WebView down: it stops loading, detaches from its parent
            // and is destroyed.
            setOnDismissListener {
                popupWebView.stopLoading()
                (popupWebView.parent as? ViewGroup)?.removeView(popupWebView)
                popupWebView.destroy()
            }
            show()
            // The layout is set after show() so the dialog fills the screen.
            window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        }
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        // Without a transport the popup cannot be handed to WebView, so the dialog is dismissed,
        // which also destroys the new WebView.
        if (transport == null) {
            dialog.dismiss()
            return false
        }
        // Placing the popup WebView in the transport and sending the message lets WebView load the
        // new window into it.
        transport.webView = popupWebView
        resultMsg.sendToTarget()
        return true
    }

    private fun hasPermission(permission: String): Boolean {
        return activity.hasPermission(permission)
    }

    private fun hasLocationPermission(): Boolean =
        hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
            hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

}

/**
 * Applies the shared settings and enables cookies, including third-party ones for this WebView,
 * then installs both clients. It attaches the bridge with trust::trust as its trust callback and
 * finally adds the download listener.
 */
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
    // Compatibility mode lets some insecure subresources load on HTTPS pages.
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    settings.mediaPlaybackRequiresUserGesture = true
    // Pinch zoom works, but no on-screen zoom buttons are drawn.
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
