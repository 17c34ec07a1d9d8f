package com.solveno.mobile

/** WonderPush credential pair resolved for one build. */
data class WonderPushCredentials(val clientId: String, val clientSecret: String)

/**
 * Resolves the WonderPush credential pair, trimmed of surrounding whitespace.
 * Returns null when either value is blank.
 */
fun resolveWonderPushCredentials(
    clientId: String,
    clientSecret: String,
): WonderPushCredentials? {
    val trimmedClientId = clientId.trim()
    val trimmedClientSecret = clientSecret.trim()
    /**
     * Whitespace-only values count as blank, so either one yields null rather than a half-filled
     * pair.
     */
    if (trimmedClientId.isEmpty() || trimmedClientSecret.isEmpty()) return null
    return WonderPushCredentials(trimmedClientId, trimmedClientSecret)
}
