/*
 * Builds a DeviceContext from the platform ANDROID_ID and from a per-install id kept in private
 * shared preferences. The stored id goes through resolveInstallId, which makes a random UUID when
 * the id is missing or blank.
 */
@file:JvmName("DeviceContextKt")

package com.solveno.mobile

import android.content.Context
import android.provider.Settings
import java.util.UUID

private const val INSTALL_PREFERENCES = "install"
private const val INSTALL_ID_KEY = "install_id"

fun readDeviceContext(context: Context): DeviceContext {
    val androidId =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    val preferences = context.getSharedPreferences(INSTALL_PREFERENCES, Context.MODE_PRIVATE)
    val stored = preferences.getString(INSTALL_ID_KEY, null)
    val installId = resolveInstallId(stored) { UUID.randomUUID().toString() }
    // This is also true when a stored id had surrounding whitespace, so the trimmed form replaces
    // it; an unchanged id causes no write.
    if (installId != stored) {
        // apply() saves in the background, so this call does not block.
        preferences.edit().putString(INSTALL_ID_KEY, installId).apply()
    }
    return DeviceContext(
        deviceId = deviceIdFrom(androidId),
        installId = installId,
        appVersion = "1.0.3",
    )
}
