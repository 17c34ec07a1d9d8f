/*
 * Shows the notification rationale at most once per instance. offer asks the policy, marks the
 * rationale shown, and passes requestPermission as its continuation. A granted result then calls
 * subscribe.
 */
package com.solveno.mobile

import android.os.Build

class NotificationPermissionFlow(
    private val sdkInt: Int = Build.VERSION.SDK_INT,
    private val hasPermission: () -> Boolean,
    private val wasRationaleShown: () -> Boolean,
    private val markRationaleShown: () -> Unit,
    private val showRationale: (() -> Unit) -> Unit,
    private val requestPermission: () -> Unit,
    private val subscribe: () -> Unit,
) {
    private var offered = false

    fun offer() {
        if (offered) return
        offered = true
        if (shouldShowNotificationRationale(sdkInt, hasPermission(), wasRationaleShown())) {
            markRationaleShown()
            showRationale(requestPermission)
        }
    }

    fun onPermissionResult(granted: Boolean) {
        if (granted) subscribe()
    }
}
