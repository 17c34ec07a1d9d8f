/*
 * Holds a device's identifiers and app version string; deviceId may be null.
 */
package com.solveno.mobile

data class DeviceContext(
    val deviceId: String?,
    val installId: String,
    val appVersion: String,
)
