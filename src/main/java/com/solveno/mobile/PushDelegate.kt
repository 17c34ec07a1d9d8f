package com.solveno.mobile

import android.app.Application
import android.content.Intent
import com.wonderpush.sdk.DeepLinkEvent
import com.wonderpush.sdk.WonderPushAbstractDelegate
import org.json.JSONObject

internal class PushDelegate(private val application: Application) : WonderPushAbstractDelegate() {
    override fun urlForDeepLink(event: DeepLinkEvent?): String? {
        // Keep the URL for the activity to pick up instead of letting the SDK open it.
        MyApp.pushUrlInbox.offer(event?.url)
        return null
    }

    override fun onNotificationOpened(notif: JSONObject?, buttonIndex: Int) {
        // Always brings the app to the foreground when a notification is opened.
        super.onNotificationOpened(notif, buttonIndex)
        application
            .startActivity(
                Intent(application, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
    }
}
