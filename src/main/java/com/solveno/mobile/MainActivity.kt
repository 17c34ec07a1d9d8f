/*
 * Hosts one WebView and decides what it shows: a deep link, restored state, a pending push URL, or
 * a start URL built from remote config. Each top-level load first resets trustedPageSession and
 * the chrome client, so callbacks gated on isTrusted always start from an untrusted page. File
 * choosing, web permissions and notification permission go through activity-result launchers
 * registered as fields; each stores a callback that the launcher's result later answers. Google
 * sign-in is a browser round trip: openGoogleAuthBrowser saves a verifier and origin in
 * preferences, and loadDeepLink checks them when the return link arrives.
 * configuredStartUrlPending lets a deep link or push URL win over the slower remote config load.
 */
package com.solveno.mobile

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.wonderpush.sdk.WonderPush

import java.io.File
import java.security.SecureRandom

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    private lateinit var webChromeClient: MyWebChromeClient
    /**
     * Shared with the chrome client through the isTrusted lambda and with wireBrowserWindow, and
     * reset on every main-frame navigation.
     */
    private val trustedPageSession = TrustedPageSession()
    /**
     * Holds the WebView callback between launchFileChooser and the launcher result; a new launch
     * overwrites an unanswered one.
     */
    private var pendingFileChooser: PendingFileChooser? = null
    /**
     * Only one system permission dialog runs at a time; requests arriving meanwhile are answered
     * at once with what is already granted.
     */
    private var permissionResult: ((Set<String>) -> Unit)? = null
    private var permissionRequestInProgress = false
    private var fullscreenDialog: Dialog? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Cleared whenever a deep link or push URL is loaded, so a remote config result that finishes
     * later does not navigate away from it.
     */
    private var configuredStartUrlPending = true
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val chooser = pendingFileChooser ?: return@registerForActivityResult
        pendingFileChooser = null
        val uris = if (result.resultCode == RESULT_OK) {
            // A prepared capture URI takes precedence over whatever the result intent carries.
            chooser.captureUri?.let { arrayOf(it) }
                ?: WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        } else {
            null
        }?.filter { it.scheme == "content" }?.toTypedArray()?.takeIf { it.isNotEmpty() }
        chooser.callback.onReceiveValue(uris)
    }

    /**
     * Lazy because getSharedPreferences needs the attached context, which does not exist while
     * fields are constructed.
     */
    private val notificationPreferences by lazy {
        getSharedPreferences(NOTIFICATIONS_PREFERENCES, Context.MODE_PRIVATE)
    }

    private val webPermissionPreferences by lazy {
        getSharedPreferences(WEB_PERMISSION_PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * Lazy also lets it name notificationPermissionLauncher, which is declared below; by the time
     * offer() runs, both exist.
     */
    private val notificationPermissionFlow: NotificationPermissionFlow by lazy {
        NotificationPermissionFlow(
            hasPermission = { hasPermission(Manifest.permission.POST_NOTIFICATIONS) },
            wasRationaleShown = {
                notificationPreferences.getBoolean(NOTIFICATIONS_RATIONALE_SHOWN, false)
            },
            markRationaleShown = {
                notificationPreferences.edit { putBoolean(NOTIFICATIONS_RATIONALE_SHOWN, true) }
            },
            showRationale = { onAccept ->
                AlertDialog.Builder(this)
                    .setTitle(R.string.notifications_rationale_title)
                    .setMessage(R.string.notifications_rationale_message)
                    .setNegativeButton(R.string.notifications_rationale_decline, null)
                    .setPositiveButton(R.string.notifications_rationale_accept) { _, _ -> onAccept() }
                    .show()
            },
            requestPermission = {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            },
            subscribe = {
                WonderPush.subscribeToNotifications()
            }
        )
    }

    /**
     * Launchers must be registered before the activity starts, which is why they are field
     * initializers rather than created on demand.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        notificationPermissionFlow.onPermissionResult(isGranted)
    }

    private val webPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val callback = permissionResult
        // Cleared before invoking, so the callback can start a new request without being rejected
        // as in progress.
        permissionResult = null
        permissionRequestInProgress = false
        callback?.invoke(result.filterValues { it }.keys)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the splash theme applies to the first frame.
        setTheme(R.style.Theme_App_Splash)
        super.onCreate(savedInstanceState)
        // Remote WebView debugging is enabled only for debuggable builds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        setContentView(R.layout.activity_main)

        // Draws edge to edge; the insets listener below turns system bars into margins by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false

        webView = findViewById(R.id.webView)
        // The IME is included, so the keyboard shrinks the page; for example a 24 px status bar
        // and a 300 px keyboard give margins of 0, 24, 0 and 300.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { view, insets ->
            val systemBarsInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            // layoutParams is reassigned only when a margin changed, avoiding a new layout pass on
            // every insets dispatch.
            if (
                layoutParams.leftMargin != systemBarsInsets.left ||
                layoutParams.topMargin != systemBarsInsets.top ||
                layoutParams.rightMargin != systemBarsInsets.right ||
                layoutParams.bottomMargin != systemBarsInsets.bottom
            ) {
                layoutParams.setMargins(
                    systemBarsInsets.left,
                    systemBarsInsets.top,
                    systemBarsInsets.right,
                    systemBarsInsets.bottom
                )
                view.layoutParams = layoutParams
            }
            // The insets are returned unconsumed, so other listeners still receive them.
            insets
        }
        // Triggers the listener once now instead of waiting for the next insets change.
        ViewCompat.requestApplyInsets(webView)
        // Built before wireBrowserWindow, which installs it, and before any call to
        // resetTrustedPage, which uses it.
        webChromeClient = MyWebChromeClient(
            activity = this,
            fileChooserLauncher = ::launchFileChooser,
            permissionLauncher = ::requestWebPermissions,
            isTrustedPage = { trustedPageSession.isTrusted },
            openGoogleAuthBrowser = ::openGoogleAuthBrowser,
            showFullscreen = ::showFullscreen,
            hideFullscreen = { hideFullscreen() },
            installDownloadListener = ::installDownloadListener
        )

        val userAgent = webView.settings.userAgentString
        wireBrowserWindow(
            webView = webView,
            userAgent = appUserAgent(userAgent, "1.0.3"),
            context = this,
            chromeClient = webChromeClient,
            viewClient = MyWebViewClient(
                onMainFrameNavigation = ::resetTrustedPage
            ),
            trust = trustedPageSession,
            installDownloadListener = ::installDownloadListener,
            openGoogleAuthBrowser = ::openGoogleAuthBrowser
        )

        maybeOfferNotifications()
        // restoreState returns null when nothing could be restored, so the flag is true only for a
        // successful restore.
        val didRestoreWebState = savedInstanceState?.getBundle(WEB_VIEW_STATE_KEY)?.let { state ->
            webView.restoreState(state)
        } != null
        // A deep link wins; the configured start URL loads only when no link was handled and
        // nothing was restored. An unresolved link is passed on and retried against the remote
        // product URL.
        if (!loadDeepLink(intent) && !didRestoreWebState) {
            loadConfiguredStartUrl(deepLinkUrl = intent?.data?.toString())
        }
    }

    /**
     * Returns false without side effects when the origin does not normalize to HTTPS or the
     * browser URL fails the check. The 32 random bytes encode to a 43-character URL-safe verifier,
     * and only its derived challenge is sent in the URL.
     */
    private fun openGoogleAuthBrowser(browserUrl: String, productOrigin: String): Boolean {
        val trustedProductOrigin = normalizeHttpsOrigin(productOrigin) ?: return false
        if (!isSafeHttpsUrl(browserUrl)) return false
        val verifier = ByteArray(32).let { bytes ->
            SecureRandom().nextBytes(bytes)
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        val challenge = googleAuthChallenge(verifier)
        val uri = browserUrl.toUri().buildUpon()
            .appendQueryParameter("challenge", challenge)
            .build()
        // Saved before launching the browser so the return link can be checked even if the process
        // is restarted in between.
        val authState = getSharedPreferences(GOOGLE_AUTH_PREFERENCES, Context.MODE_PRIVATE)
        authState.edit {
            putString(GOOGLE_AUTH_PRODUCT_ORIGIN, trustedProductOrigin)
            putString(GOOGLE_AUTH_VERIFIER, verifier)
            putLong(GOOGLE_AUTH_CREATED_AT, System.currentTimeMillis())
        }
        return try {
            // CATEGORY_BROWSABLE limits the targets to activities that accept links from a
            // browser.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
            true
        } catch (_: Exception) {
            // If no activity can open the link, the stored state is discarded so it cannot match a
            // later link.
            authState.edit { clear() }
            false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val state = Bundle()
        // The bundle is read back under the same key in onCreate.
        webView.saveState(state)
        outState.putBundle(WEB_VIEW_STATE_KEY, state)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without data are ignored and do not replace the current intent.
        val deepLinkUrl = intent.data?.toString() ?: return
        // Stored so later getIntent calls see this link rather than the launch intent.
        setIntent(intent)
        if (!loadDeepLink(intent)) {
            loadConfiguredStartUrl(deepLinkUrl)
        }
    }

    /**
     * Returns true when the link was consumed, either loaded or deliberately dropped, and false
     * when there is no link or it cannot be resolved.
     */
    private fun loadDeepLink(intent: Intent?): Boolean {
        val deepLinkUrl = intent?.data?.toString() ?: return false
        resetTrustedPage()
        val authState = getSharedPreferences(GOOGLE_AUTH_PREFERENCES, Context.MODE_PRIVATE)
        // Stale state is treated as absent and wiped, so an old verifier can never validate a new
        // link.
        val hasFreshGoogleState = isGoogleAuthStateFresh(
            createdAt = authState.getLong(GOOGLE_AUTH_CREATED_AT, 0L),
            now = System.currentTimeMillis()
        )
        val productOrigin = authState.getString(GOOGLE_AUTH_PRODUCT_ORIGIN, null).takeIf { hasFreshGoogleState }
        val verifier = authState.getString(GOOGLE_AUTH_VERIFIER, null).takeIf { hasFreshGoogleState }
        if (!hasFreshGoogleState) authState.edit { clear() }
        val trustedGoogleUrl = resolveGoogleAuthDeepLink(deepLinkUrl, productOrigin, verifier)
        // A Google auth link that fails verification is dropped rather than falling through to the
        // generic resolver.
        if (trustedGoogleUrl == null && isGoogleAuthDeepLink(deepLinkUrl)) {
            // An unresolved Google auth link is consumed without replacing the current page.
            intent.data = null
            return true
        }
        // With no default URL, an unresolvable generic link returns false and the caller falls
        // back to the configured start URL.
        val targetUrl = trustedGoogleUrl ?: resolveDeepLinkUrl(
            rawUrl = deepLinkUrl,
            defaultUrl = null
        ) ?: return false
        // When the resolved Google URL equals the stored origin, the saved state is cleared so it
        // serves only one return.
        if (trustedGoogleUrl == productOrigin) {
            authState.edit { clear() }
        }
        configuredStartUrlPending = false
        webView.loadUrl(targetUrl)
        // Consume the link so it isn't handled again when the activity is recreated.
        intent.data = null
        return true
    }

    /**
     * The inbox hands out each push URL once; loading it cancels any pending start URL.
     */
    private fun loadPendingPushUrl() {
        val pushUrl = MyApp.pushUrlInbox.consume() ?: return
        configuredStartUrlPending = false
        loadTopLevelUrl(pushUrl)
    }

    /**
     * Sets the pending flag itself; the listener below loads the start URL only if nothing cleared
     * the flag in the meantime.
     */
    private fun loadConfiguredStartUrl(deepLinkUrl: String? = null) {
        configuredStartUrlPending = true
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Fetches wait at most 5 seconds, and values fetched within the last 3,600 seconds, one
        // hour, are reused without a network request.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setFetchTimeoutInSeconds(5)
            .setMinimumFetchIntervalInSeconds(3_600)
            .build()
        // Settings and defaults are applied before fetchAndActivate, so the defaults stand
        // whenever the fetch fails or times out.
        Tasks.whenAll(
            remoteConfig.setConfigSettingsAsync(configSettings),
            remoteConfig.setDefaultsAsync(
                mapOf(
                    DEFAULT_URL_KEY to "https://tracker.example/api/go/1",
                    PARTNER_FLOW_BASE_URL_KEY to "https://tracker.example/api/flow/",
                    WONDERPUSH_CLIENT_ID_KEY to "",
                    WONDERPUSH_CLIENT_SECRET_KEY to ""
                )
            )
        ).continueWithTask {
            remoteConfig.fetchAndActivate()
        }.addOnCompleteListener(this@MainActivity) {
            // Runs on success and on failure, using whatever values are active.
            initializeWonderPush(remoteConfig)
            if (!configuredStartUrlPending) return@addOnCompleteListener
            // Resolved twice: with an empty flow id to get the plain product URL, which is the
            // default for deep links, then with the app's flow id for the start page. Each falls
            // back to the built-in URL when resolution returns null.
            val remoteProductUrl = resolveStartUrl(
                flowUuid = "",
                defaultUrl = remoteConfig.getString(DEFAULT_URL_KEY),
                partnerFlowBaseUrl = remoteConfig.getString(PARTNER_FLOW_BASE_URL_KEY)
            )
                ?: "https://tracker.example/api/go/1"
            val startUrl = resolveStartUrl(
                flowUuid = getString(R.string.flow_uuid),
                defaultUrl = remoteProductUrl,
                partnerFlowBaseUrl = remoteConfig.getString(PARTNER_FLOW_BASE_URL_KEY)
            ) ?: "https://tracker.example/api/go/1"
            // A deep link passed in takes precedence and is resolved against the product URL.
            val finalUrl = deepLinkUrl?.let { resolveDeepLinkUrl(it, remoteProductUrl) }
                ?: startUrl
            configuredStartUrlPending = false
            loadTopLevelUrl(finalUrl)
        }
    }

    private fun loadTopLevelUrl(url: String) {
        resetTrustedPage()
        webView.loadUrl(url)
    }

    private fun resetTrustedPage() {
        trustedPageSession.reset()
        webChromeClient.onMainFrameNavigation()
    }

    /**
     * Skipped when no usable credentials resolve; it runs on every completion of the config load.
     */
    private fun initializeWonderPush(remoteConfig: FirebaseRemoteConfig) {
        val credentials = resolveWonderPushCredentials(
            remoteConfig.getString(WONDERPUSH_CLIENT_ID_KEY),
            remoteConfig.getString(WONDERPUSH_CLIENT_SECRET_KEY)
        ) ?: return
        WonderPush.initializeAndRememberCredentials(
            this,
            credentials.clientId,
            credentials.clientSecret
        )
    }

    override fun onResume() {
        super.onResume()
        // Checked on each resume, so a push tapped while the app was in the background loads when
        // it returns.
        loadPendingPushUrl()
    }

    private fun launchFileChooser(
        intent: Intent,
        pendingCaptureUri: Uri?,
        callback: ValueCallback<Array<Uri>>
    ) {
        pendingFileChooser = PendingFileChooser(callback, pendingCaptureUri)
        try {
            fileChooserLauncher.launch(intent)
        } catch (exception: Exception) {
            // Cleared before rethrowing so a stale chooser cannot swallow a later result.
            pendingFileChooser = null
            throw exception
        }
    }

    /**
     * Every path ends by calling callback exactly once with the set of permissions held, whether
     * now, after a dialog, or from the launcher result.
     */
    internal fun requestWebPermissions(
        requestedPermissions: Array<String>,
        callback: (Set<String>) -> Unit
    ) {
        // Duplicates are removed so each permission is checked and requested once.
        val requested = requestedPermissions.distinct()
        val granted = buildSet {
            requested.forEach { permission ->
                if (hasPermission(permission)) add(permission)
            }
        }
        val toRequest = requested.filterNot(granted::contains)
        if (toRequest.isEmpty() || permissionRequestInProgress) {
            callback(granted)
            return
        }
        permissionRequestInProgress = true
        // True when the user denied before but the system still allows asking.
        val rationaleNeeded = toRequest.filter(::shouldShowRequestPermissionRationale)
        // The preference records that a permission was requested before. Requested earlier with no
        // rationale now means the system will not ask again, so the user is sent to settings; on a
        // first request the flag is false and the permission is not treated as blocked.
        val blockedPermission = toRequest.firstOrNull { permission ->
            webPermissionPreferences.getBoolean(permission, false) && permission !in rationaleNeeded
        }
        if (blockedPermission != null) {
            permissionRequestInProgress = false
            callback(granted)
            showPermissionSettings()
            return
        }

        val launchRequest = {
            // The system answers only for what was asked; permissions already held are added back.
            permissionResult = { newlyGranted -> callback(granted + newlyGranted) }
            webPermissionPreferences.edit {
                // Marked before launching, so a denial is later recognized as a repeat request.
                toRequest.forEach { permission -> putBoolean(permission, true) }
            }
            webPermissionLauncher.launch(toRequest.toTypedArray())
        }
        // Cancel and back both release the in-progress flag and answer with the current grants;
        // only Continue launches the request.
        if (rationaleNeeded.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.web_permission_rationale_title)
                .setMessage(R.string.web_permission_rationale_message)
                .setNegativeButton(R.string.web_permission_cancel) { _, _ ->
                    permissionRequestInProgress = false
                    callback(granted)
                }
                .setPositiveButton(R.string.web_permission_continue) { _, _ -> launchRequest() }
                .setOnCancelListener {
                    permissionRequestInProgress = false
                    callback(granted)
                }
                .show()
        } else {
            launchRequest()
        }
    }

    /**
     * Opens this app's system details screen, where permissions can be granted by hand.
     */
    private fun showPermissionSettings() {
        AlertDialog.Builder(this)
            .setTitle(R.string.web_permission_settings_title)
            .setMessage(R.string.web_permission_settings_message)
            .setNegativeButton(R.string.web_permission_cancel, null)
            .setPositiveButton(R.string.web_permission_open_settings) { _, _ ->
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        "package:$packageName".toUri()
                    )
                )
            }
            .show()
    }

    private fun installDownloadListener(webView: WebView) {
        // The page URL at download time is read from the WebView and becomes the referer.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(webView.url, url, userAgent, contentDisposition, mimeType)
        }
    }

    private fun enqueueDownload(
        sourceUrl: String?,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // Anything but a URL passing isSafeHttpsUrl is dropped silently.
        val downloadUri = url.takeIf { isSafeHttpsUrl(it) }?.toUri() ?: return
        // Taking File.name keeps only the last path part, so a guessed "a/../b.pdf" becomes
        // "b.pdf".
        val fileName = File(
            URLUtil.guessFileName(url, contentDisposition, mimeType)
        ).name
        try {
            val request = DownloadManager.Request(downloadUri).apply {
                mimeType?.takeIf { it.isNotBlank() }?.let(::setMimeType)
                userAgent?.takeIf { it.isNotBlank() }?.let { addRequestHeader("User-Agent", it) }
                // The WebView's cookies for the URL are forwarded so downloads behind a login
                // still work.
                CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }
                    ?.let { addRequestHeader("Cookie", it) }
                // The referer is sent only when the source page itself passes the HTTPS check.
                sourceUrl?.takeIf(::isSafeHttpsUrl)?.let { addRequestHeader("Referer", it) }
                setDescription(fileName)
                setTitle(fileName)
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // From Q the file goes to public Downloads; before that it goes to the app's own
                // external directory, which needs no storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                } else {
                    setDestinationInExternalFilesDir(
                        this@MainActivity,
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName
                    )
                }
            }
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        } catch (exception: Exception) {
            // Failures are only logged; the page gets no signal.
            Log.e("MainActivity", "Failed to enqueue download", exception)
        }
    }

    private fun showFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Only one fullscreen view at a time; a second request is answered at once as hidden.
        if (fullscreenDialog != null) {
            callback.onCustomViewHidden()
            return
        }
        fullscreenCallback = callback
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(view)
        dialog.setOnDismissListener {
            // The identity check keeps a late dismiss of an old dialog from clearing state that
            // belongs to a newer one.
            if (fullscreenDialog === dialog) {
                fullscreenDialog = null
                val pendingCallback = fullscreenCallback
                fullscreenCallback = null
                (view.parent as? ViewGroup)?.removeView(view)
                pendingCallback?.onCustomViewHidden()
            }
        }
        dialog.show()
        // System bars are hidden after show(), once the dialog window is displayed.
        dialog.window?.let { window ->
            window.decorView?.let { decor ->
                WindowInsetsControllerCompat(window, decor)
                    .hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        fullscreenDialog = dialog
    }

    /**
     * Returns whether a fullscreen view was open; dismissing runs the listener above, which clears
     * the state.
     */
    private fun hideFullscreen(): Boolean {
        val dialog = fullscreenDialog ?: return false
        dialog.dismiss()
        return true
    }

    internal fun maybeOfferNotifications() {
        // Skipped while finishing, so no dialog or permission request starts on a closing
        // activity.
        if (!isFinishing) notificationPermissionFlow.offer()
    }

    /**
     * Back closes fullscreen first, then steps through web history, and only then leaves the
     * activity.
     */
    override fun onBackPressed() {
        if (hideFullscreen()) {
            return
        }
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }
}
