/*
 * Declares the preference file names and keys shared across the app, and builds the WebView user
 * agent.
 */
@file:JvmName("MainActivityKt")

package com.solveno.mobile

internal const val WEB_VIEW_STATE_KEY = "web_view_state"

internal const val DEFAULT_URL_KEY = "default_url"

const val NOTIFICATIONS_PREFERENCES = "notifications"
const val NOTIFICATIONS_RATIONALE_SHOWN = "rationale_shown_v3"

internal const val GOOGLE_AUTH_PREFERENCES = "google_auth"
internal const val GOOGLE_AUTH_VERIFIER = "verifier"
internal const val GOOGLE_AUTH_PRODUCT_ORIGIN = "product_origin"
internal const val GOOGLE_AUTH_CREATED_AT = "created_at"

internal const val WEB_PERMISSION_PREFERENCES = "web_permissions"
internal const val PARTNER_FLOW_BASE_URL_KEY = "partner_flow_base_url"

internal const val WONDERPUSH_CLIENT_ID_KEY = "wonderpush_client_id"
internal const val WONDERPUSH_CLIENT_SECRET_KEY = "wonderpush_client_secret"

/**
 * Removes every "; wv" marker and appends the app token. For example, "Mozilla/5.0 (Linux; Android
 * 14; wv)" with version "1.0.3" becomes "Mozilla/5.0 (Linux; Android 14) ExampleAppAPK/1.0.3".
 */
fun appUserAgent(userAgent: String, version: String): String =
    "${userAgent.replace("; wv", "")} ExampleAppAPK/$version"
