/*
 * True only on Android 13 or later, when the permission is missing and no rationale was shown.
 */
package com.solveno.mobile

import android.os.Build

fun shouldShowNotificationRationale(
    sdkInt: Int = Build.VERSION.SDK_INT,
    hasPermission: Boolean,
    alreadyAsked: Boolean,
): Boolean =
    sdkInt >= Build.VERSION_CODES.TIRAMISU && !hasPermission && !alreadyAsked
