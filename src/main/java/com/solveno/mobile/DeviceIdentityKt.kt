/*
 * Hashes ANDROID_ID into a device id, with blank or excluded values giving null, and picks a
 * stored or newly generated install id.
 */
@file:JvmName("DeviceIdentityKt")

package com.solveno.mobile

import java.security.MessageDigest

// An ANDROID_ID value treated as absent.
private const val DEGENERATE_ANDROID_ID = "9774d56d682e549c"

fun deviceIdFrom(androidId: String?): String? {
    val id = androidId?.trim().orEmpty()
    if (id.isEmpty() || id.equals(DEGENERATE_ANDROID_ID, ignoreCase = true)) return null
    // The fixed prefix is hashed with the id, and the 32 digest bytes become 64 lowercase hex
    // characters.
    val bytes = MessageDigest.getInstance("SHA-256").digest("exampleapp-apk:$id".toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

/**
 * For example, " ab " gives "ab", while null or "  " calls generate().
 */
fun resolveInstallId(stored: String?, generate: () -> String): String =
    stored?.trim()?.takeIf { it.isNotEmpty() } ?: generate()
