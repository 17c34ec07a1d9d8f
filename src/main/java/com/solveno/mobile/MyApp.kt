/*
 * Sets up crash reporting and WonderPush when the process starts, and holds one PushUrlInbox for
 * the whole process.
 */
package com.solveno.mobile

import android.app.Application
import com.wonderpush.sdk.WonderPush
import io.sentry.android.core.SentryAndroid

class MyApp : Application() {
    companion object {
        val pushUrlInbox: PushUrlInbox = PushUrlInbox()
    }

    override fun onCreate() {
        super.onCreate()
        val sentryDsn = getString(R.string.sentry_dsn)
        // A blank sentry_dsn resource skips Sentry setup entirely.
        if (sentryDsn.isNotBlank()) {
            SentryAndroid.init(this) { options ->
                options.dsn = sentryDsn
                options.environment = "prod"
                options.release = "com.solveno.mobile@1.0.3+5"
            }
        }
        // The delegate and the geolocation setting are applied before initialize, so they are in
        // place when the SDK starts.
        WonderPush.setDelegate(PushDelegate(this))
        WonderPush.disableGeolocation()
        WonderPush.initialize(this)
    }
}
