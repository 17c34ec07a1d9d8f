/*
 * Tests what MainActivity gives web pages: the notification rationale, camera, microphone and
 * location access, the file chooser and camera capture, downloads, fullscreen video and popups.
 * Each test starts a fresh activity with an empty remote config and keeps the WebChromeClient from
 * the WebView's shadow, then calls it directly with hand-built PermissionRequest and
 * FileChooserParams objects. Features a page must be trusted for are tried first untrusted, then
 * after trustPage, and system dialogs are answered through answerPermissions.
 * ShadowFileChooserParams is installed so chooser results can be parsed without a WebView
 * provider.
 */
package com.solveno.mobile

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.wonderpush.sdk.WonderPush
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** MainActivity and the MyWebChromeClient it installs on its WebView. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class PageFeaturesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var chrome: WebChromeClient

    /**
     * Records the grant or denial the client gives; the origin is always the product's https host.
     */
    private class MediaRequest(private vararg val requested: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://app.solveno.example")
        override fun getResources() = arrayOf(*requested)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /**
     * A single-type chooser in open mode; capture decides whether the client takes the camera
     * path.
     */
    private class Chooser(private val type: String, private val capture: Boolean = false) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
    }

    @Before
    fun start() {
        serveRemoteConfig()
        activity = startApp().get()
        chrome = activity.shadowWebView.webChromeClient
    }

    /**
     * Reads the title of the most recent AlertDialog, which tells the rationale and settings
     * dialogs apart.
     */
    private fun latestDialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    private fun clickLatestDialog(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // Button handlers can post work, so the looper is drained before anything is checked.
        idleMainLooper()
    }

    @Test
    fun notificationRationaleShowsOnceEverAndAGrantSubscribes() {
        // The rationale dialog is already up after startApp, since the activity offers it while
        // starting.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.notifications_rationale_title), shadowOf(dialog).title)
        assertEquals(app.getString(R.string.notifications_rationale_message), shadowOf(dialog).message)
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(POST_NOTIFICATIONS), activity.answerPermissions(POST_NOTIFICATIONS))
        assertTrue(WonderPush.isSubscribedToNotifications())

        // Even with the permission denied again, a second start shows no new dialog: the same
        // object is still the latest.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        startApp()
        assertSame("never shown again", dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun notificationDenialOrHeldPermissionOrOldAndroidDoNothing() {
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)
        // Answering with nothing denies POST_NOTIFICATIONS, so no subscription follows.
        activity.answerPermissions()
        assertFalse(WonderPush.isSubscribedToNotifications())

        var shown = 0
        // Counts calls of the flow's fifth callback, which must stay at zero on API 32 and when
        // the permission is already granted on API 33.
        fun offer(sdkInt: Int, granted: Boolean) = NotificationPermissionFlow(sdkInt, { granted }, { false }, {}, { shown++ }, {}, {}).offer()
        offer(32, granted = false)
        offer(33, granted = true)
        assertEquals(0, shown)
    }

    @Test
    fun webCameraAndMicrophoneFollowTrustAndTheSystemsAnswer() {
        // Before trustPage, any media request is denied at once.
        val untrusted = MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also(chrome::onPermissionRequest)
        assertTrue(untrusted.denied)

        activity.trustPage()
        shadowOf(app).grantPermissions(CAMERA)
        var answered = emptySet<String>()
        // The answer covers every permission held after the dialog, CAMERA included although it
        // was granted beforehand.
        activity.requestWebPermissions(arrayOf(CAMERA, ACCESS_FINE_LOCATION)) { answered = it }
        activity.answerPermissions(ACCESS_FINE_LOCATION)
        assertEquals("a permission already held is answered too", setOf(CAMERA, ACCESS_FINE_LOCATION), answered)
        val held = MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        chrome.onPermissionRequest(held)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), held.granted)

        // The audio request waits on the RECORD_AUDIO dialog; a video request arriving meanwhile
        // is denied rather than queued.
        val audio = MediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE).also(chrome::onPermissionRequest)
        val busy = MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also(chrome::onPermissionRequest)
        assertTrue("one request waits at a time", busy.denied)
        assertEquals(listOf(RECORD_AUDIO), activity.answerPermissions(RECORD_AUDIO))
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), audio.granted)

        // With CAMERA denied again the video request goes to the dialog, where an empty answer
        // denies it.
        shadowOf(app).denyPermissions(CAMERA)
        val refused = MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also(chrome::onPermissionRequest)
        activity.answerPermissions()
        assertTrue(refused.denied)

        // After that denial, with no rationale flag set, the client denies at once and offers a
        // settings dialog whose positive button opens this app's details page.
        val blocked = MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also(chrome::onPermissionRequest)
        assertTrue("asked before and now without rationale", blocked.denied)
        assertEquals(app.getString(R.string.web_permission_settings_title), latestDialogTitle())
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.solveno.mobile", settings.dataString)
    }

    @Test
    fun rationaleComesFirstAndNavigationDeniesWhatIsPending() {
        activity.trustPage()
        // With a rationale flag set, the rationale dialog comes first, and only its positive
        // button leads to asking for CAMERA.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val request = MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also(chrome::onPermissionRequest)
        assertEquals(app.getString(R.string.web_permission_rationale_title), latestDialogTitle())
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Starting a new page denies the pending web request, so the later system grant never
        // reaches it.
        activity.shadowWebView.webViewClient.onPageStarted(activity.webView, "https://app.solveno.example/next", null)
        assertTrue(request.denied)
        activity.answerPermissions(CAMERA)
        assertNull("the late answer reaches nothing", request.granted)
    }

    @Test
    fun geolocationFollowsTrustAndLocationPermission() {
        val answers = mutableListOf<Boolean>()
        // Asserts the prompt's origin and that the answer is never retained, and records each
        // allow flag.
        val callback = GeolocationPermissions.Callback { origin, allow, retain ->
            assertEquals("https://app.solveno.example", origin)
            assertFalse(retain)
            answers += allow
        }
        // Three prompts: untrusted gives false; trusted asks for both location permissions and
        // allows once fine location is granted; the third is allowed at once because location is
        // already held.
        chrome.onGeolocationPermissionsShowPrompt("https://app.solveno.example", callback)
        activity.trustPage()
        chrome.onGeolocationPermissionsShowPrompt("https://app.solveno.example", callback)
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), activity.answerPermissions(ACCESS_FINE_LOCATION))
        chrome.onGeolocationPermissionsShowPrompt("https://app.solveno.example", callback)
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun fileChooserAndCaptureHandContentUrisToThePage() {
        val results = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>?> { results += it?.toList() }
        // Takes the launched chooser or camera intent and returns the given result to the activity
        // for it.
        fun answerChooser(resultCode: Int, data: Intent?) {
            val launched = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(launched.intent, resultCode, data)
        }
        val picked = Uri.parse("content://media/external/images/1")
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, Chooser("image/*")))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        // A content: URI reaches the page; the file: URI and the cancel below both give the page
        // null.
        answerChooser(Activity.RESULT_OK, Intent().setData(picked))
        chrome.onShowFileChooser(activity.webView, callback, Chooser("image/*"))
        answerChooser(Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/a.jpg")))
        chrome.onShowFileChooser(activity.webView, callback, Chooser("image/*"))
        answerChooser(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), null, null), results)

        // Capture first asks for CAMERA, then launches IMAGE_CAPTURE with an output URI from the
        // app's FileProvider under captured_media; RESULT_OK without data returns that output URI.
        chrome.onShowFileChooser(activity.webView, callback, Chooser("image/*", capture = true))
        assertEquals(listOf(CAMERA), activity.answerPermissions(CAMERA))
        val photo = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.action)
        val output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.solveno.mobile.fileprovider", output.authority)
        assertTrue(output.path!!.startsWith("/captured_media/capture_"))
        answerChooser(Activity.RESULT_OK, null)
        assertEquals(listOf(output), results.last())

        // A video accept type launches VIDEO_CAPTURE instead; CAMERA is already held, so no dialog
        // comes first.
        chrome.onShowFileChooser(activity.webView, callback, Chooser("video/*", capture = true))
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // Drains every launched intent so the last check sees only what follows.
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit
        // On a non-https page the chooser answers null at once and launches nothing.
        activity.webView.loadUrl("http://app.solveno.example/")
        chrome.onShowFileChooser(activity.webView, callback, Chooser("image/*"))
        assertNull(results.last())
        assertNull("nothing launched for a non-https page", shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun httpsDownloadsAreEnqueuedWithTheWebViewsHeaders() {
        val url = "https://files.example/get?id=7"
        // Set for the download URL so the enqueued request can be checked for this cookie.
        CookieManager.getInstance().setCookie(url, "session=s1")
        val listener = activity.shadowWebView.downloadListener
        // The http download is ignored; the https one is enqueued with the name from
        // Content-Disposition, the MIME type, and User-Agent, Cookie and Referer headers from the
        // call, CookieManager and the WebView's current URL.
        listener.onDownloadStart("http://files.example/plain.pdf", "UA", null, "application/pdf", 1)
        listener.onDownloadStart(url, "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals("only https is enqueued", 1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("UA/1", headers["User-Agent"])
        assertEquals("session=s1", headers["Cookie"])
        assertEquals(activity.webView.url, headers["Referer"])
    }

    @Test
    fun fullscreenVideoShowsOneAtATimeAndBackClosesIt() {
        val hidden = mutableListOf<String>()
        // Each view shows in a dialog; a second one while the first is up is refused by calling
        // its own callback, leaving the first showing.
        chrome.onShowCustomView(View(activity)) { hidden += "first" }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        chrome.onShowCustomView(View(activity)) { hidden += "second" }
        assertEquals(listOf("second"), hidden)

        // Back hides the fullscreen view, running the first view's callback, instead of finishing
        // the activity.
        activity.onBackPressed()
        idleMainLooper()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
        chrome.onShowCustomView(View(activity)) { hidden += "third" }
        chrome.onHideCustomView()
        idleMainLooper()
        assertEquals(listOf("second", "first", "third"), hidden)
    }

    @Test
    fun popupsOpenFromAGestureOnATrustedPageAndCloseThemselves() {
        // The message onCreateWindow receives; its obj is a WebViewTransport the client fills with
        // the popup WebView.
        fun windowRequest() = Message.obtain(Handler(Looper.getMainLooper()), 0, activity.webView.WebViewTransport())
        assertFalse("untrusted", chrome.onCreateWindow(activity.webView, false, true, windowRequest()))
        activity.trustPage()
        // Even on a trusted page, a window request without a user gesture is refused.
        assertFalse("no gesture", chrome.onCreateWindow(activity.webView, false, false, windowRequest()))

        fun openPopup(): Pair<WebView, android.app.Dialog> {
            val request = windowRequest()
            assertTrue(chrome.onCreateWindow(activity.webView, false, true, request))
            // The popup WebView comes back through the transport, and the dialog hosting it is the
            // latest one shown.
            return (request.obj as WebView.WebViewTransport).webView!! to ShadowDialog.getLatestDialog()
        }
        val (popup, dialog) = openPopup()
        assertTrue(dialog.isShowing)
        // The popup copies the main WebView's user agent and has JavaScript on, but gets a chrome
        // client of its own.
        assertEquals(activity.webView.settings.userAgentString, popup.settings.userAgentString)
        assertTrue(popup.settings.javaScriptEnabled)
        val popupChrome = shadowOf(popup).webChromeClient
        assertNotSame(chrome, popupChrome)
        // A popup cannot open another, and it starts untrusted, so its media requests are denied.
        assertFalse("a popup opens no popup", popupChrome.onCreateWindow(popup, false, true, windowRequest()))
        assertTrue("its own trust session", MediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also(popupChrome::onPermissionRequest).denied)
        // Navigating to android-close-popup.local is consumed and closes the popup: its dialog is
        // dismissed and its WebView destroyed.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, TestRequest("https://android-close-popup.local/")))
        idleMainLooper()
        assertFalse(dialog.isShowing)
        assertTrue(shadowOf(popup).wasDestroyCalled())

        val (second, secondDialog) = openPopup()
        // onCloseWindow, as the WebView calls it for window.close(), tears the popup down the same
        // way.
        shadowOf(second).webChromeClient.onCloseWindow(second)
        idleMainLooper()
        assertFalse(secondDialog.isShowing)
        assertTrue(shadowOf(second).wasDestroyCalled())
    }
}
