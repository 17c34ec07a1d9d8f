// Stand-in for the WonderPush Android SDK (com.wonderpush:wonderpush-android-sdk), which no
// registry here serves; written from how this app calls it. It keeps the SDK's state on the device
// (remembered credentials, installation id, user id, subscription, delegate) and plays the one part
// of the push service that this app needs: a notification being opened. It sends and receives no
// pushes and talks to no server.
package com.wonderpush.sdk

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import java.util.UUID
import org.json.JSONObject

object WonderPush {
    private const val PREFERENCES = "wonderpush"
    private const val CLIENT_ID = "client_id"
    private const val CLIENT_SECRET = "client_secret"
    private const val INSTALLATION_ID = "installation_id"
    private const val USER_ID = "user_id"
    private const val SUBSCRIBED = "subscribed"

    private var context: Context? = null
    private var delegate: WonderPushAbstractDelegate? = null

    private val preferences: SharedPreferences?
        get() = context?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @JvmStatic
    fun setDelegate(delegate: WonderPushAbstractDelegate?) {
        this.delegate = delegate
    }

    /** This stand-in never reads the device's location, so there is nothing to switch off. */
    @JvmStatic
    fun disableGeolocation() = Unit

    /** Initialised only when an earlier launch remembered credentials. */
    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
        if (preferences?.getString(CLIENT_ID, null) != null) ensureInstallationId()
    }

    @JvmStatic
    fun initializeAndRememberCredentials(context: Context, clientId: String, clientSecret: String) {
        this.context = context.applicationContext
        preferences?.edit()?.putString(CLIENT_ID, clientId)?.putString(CLIENT_SECRET, clientSecret)?.apply()
        ensureInstallationId()
    }

    private fun ensureInstallationId() {
        val preferences = preferences ?: return
        if (preferences.getString(INSTALLATION_ID, null) == null) {
            preferences.edit().putString(INSTALLATION_ID, UUID.randomUUID().toString()).apply()
        }
    }

    /** Null until initialised with credentials; then the same id on every call and launch. */
    @JvmStatic
    fun getInstallationId(): String? = preferences?.getString(INSTALLATION_ID, null)

    @JvmStatic
    fun subscribeToNotifications() {
        preferences?.edit()?.putBoolean(SUBSCRIBED, true)?.apply()
    }

    @JvmStatic
    fun isSubscribedToNotifications(): Boolean = preferences?.getBoolean(SUBSCRIBED, false) ?: false

    @JvmStatic
    fun setUserId(userId: String?) {
        preferences?.edit()?.putString(USER_ID, userId)?.apply()
    }

    @JvmStatic
    fun getUserId(): String? = preferences?.getString(USER_ID, null)

    /**
     * The push service's part: the person opens [notification], whose "targetUrl" is its link.
     * The delegate is asked which URL to open, then told of the opening; a null URL opens nothing.
     */
    @JvmStatic
    fun openNotification(notification: JSONObject, buttonIndex: Int = -1) {
        val context = context ?: return
        val delegate = delegate
        val targetUrl = notification.optString("targetUrl").takeIf { it.isNotEmpty() }
        val url = targetUrl?.let { if (delegate == null) it else delegate.urlForDeepLink(DeepLinkEvent(context, it)) }
        delegate?.onNotificationOpened(notification, buttonIndex)
        if (url != null) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
