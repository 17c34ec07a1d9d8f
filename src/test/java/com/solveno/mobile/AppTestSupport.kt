/*
 * Helpers the Robolectric tests share: remote-config values go into a properties file whose path
 * is set as a system property, MainActivity is started and the main looper drained, and the
 * WebView, its shadow, page trust, navigation requests and permission answers each take one call.
 * A test serves its remote config before startApp, because the looper is idled right after setup
 * and the config task runs then. answerPermissions works only after the activity has asked, since
 * it answers the request the shadow activity last recorded.
 */
package com.solveno.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Writes the remote-config server's values (none by default) to the file the stand-in reads. */
fun serveRemoteConfig(vararg values: Pair<String, String>) {
    // Each call makes a fresh file, so pointing the property at it replaces earlier values rather
    // than merging with them.
    val file = File.createTempFile("remote-config", ".properties").apply { deleteOnExit() }
    // One key=value line per pair: (a to b, c to d) writes a=b and c=d on two lines, and no pairs
    // writes an empty file.
    file.writeText(values.joinToString("\n") { (key, value) -> "$key=$value" })
    System.setProperty(FirebaseRemoteConfig.SERVER_PROPERTY, file.path)
}

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Starts MainActivity as the system does, and lets the remote-config task finish. */
fun startApp(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idleMainLooper() }

/**
 * Looked up on each access, so after recreate() it returns the new activity's own view.
 */
val MainActivity.webView: WebView get() = findViewById(R.id.webView)

val MainActivity.shadowWebView: ShadowWebView get() = shadowOf(webView)

/** Stands in for a proven bridge message, which Robolectric's WebView cannot deliver. */
fun MainActivity.trustPage() {
    val field = MainActivity::class.java.getDeclaredField("trustedPageSession").apply { isAccessible = true }
    (field.get(this) as TrustedPageSession).trust()
}

/** A navigation as the WebView hands it to shouldOverrideUrlLoading. */
class TestRequest(private val url: String, private val mainFrame: Boolean = true, private val gesture: Boolean = true) :
    WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    /**
     * Only the URL, main-frame flag and gesture vary; every request is a non-redirect GET with no
     * headers.
     */
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Answers the activity's last permission request as the system dialog would; returns what it asked. */
fun MainActivity.answerPermissions(vararg granted: String): List<String> {
    // Read before anything is granted, so the names and request code belong to the dialog being
    // answered.
    val request = shadowOf(this).lastRequestedPermission
    shadowOf(application).grantPermissions(*granted)
    // GRANTED only for names passed in: requested CAMERA and RECORD_AUDIO with CAMERA passed gives
    // GRANTED, DENIED, and no arguments denies everything.
    val results = request.requestedPermissions.map { if (it in granted) PERMISSION_GRANTED else PERMISSION_DENIED }
    // Delivered the system's way, which also ends the activity's current permission request.
    val answer = Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray())
    shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    idleMainLooper()
    return request.requestedPermissions.toList()
}

/**
 * Robolectric has no WebView provider behind FileChooserParams.parseResult; this reads the result
 * as the WebView does: the returned URI of a successful pick, else null.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
