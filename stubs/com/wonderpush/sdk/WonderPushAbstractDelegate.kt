// Stand-in for the WonderPush Android SDK's delegate base (see WonderPush.kt in this folder).
package com.wonderpush.sdk

import org.json.JSONObject

abstract class WonderPushAbstractDelegate {
    /** The URL to open for a notification's link; null opens nothing. By default, the link itself. */
    open fun urlForDeepLink(event: DeepLinkEvent?): String? = event?.url

    /** Told after a notification was opened; [buttonIndex] is -1 for the notification itself. */
    open fun onNotificationOpened(notif: JSONObject?, buttonIndex: Int) = Unit
}
