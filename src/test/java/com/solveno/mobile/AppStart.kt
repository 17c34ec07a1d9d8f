/*
 * Builds MainActivity through its full setup as on a device, drains the main looper so posted work
 * such as the remote-config task completes, then finds the WebView and prints the last URL its
 * Robolectric shadow recorded as loaded.
 */
package com.solveno.mobile

import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, run alone by the README's start command (Surefire's default
 * includes leave it out of the test run): MyApp and MainActivity come up as on a device, the
 * remote-config task finishes, and the page the WebView loaded is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("${activity.javaClass.simpleName} is up; its WebView loaded ${shadowOf(webView).lastLoadedUrl}")
    }
}
