/*
 * Validates and rewrites URLs before the web view loads them. Start URLs, push links, deep links
 * and the Google sign-in callback are each accepted only if they pass https and shape checks;
 * otherwise the code returns null or a fallback. classifyWebUrl sorts a URL into a WebUrlKind so
 * the caller can block it, close a popup or send it to another app. The Google flow pairs a
 * 43-character verifier, hashed by googleAuthChallenge, with a callback deep link. Its code and
 * verifier go into the origin's sso-callback URL, and isGoogleAuthStateFresh limits how long that
 * state stays valid.
 */
package com.solveno.mobile

import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

internal const val DEFAULT_PARTNER_FLOW_BASE_URL = "https://flow-host.example/api/flow/"
internal const val DEFAULT_START_URL = "https://flow-host.example/api/go/1"

/**
 * Ten minutes: 10 × 60 × 1,000 = 600,000 ms.
 */
private const val GOOGLE_AUTH_STATE_TTL_MILLIS = 10 * 60 * 1_000L

internal fun resolveStartUrl(
    flowUuid: String,
    defaultUrl: String,
    partnerFlowBaseUrl: String,
): String? {
    // The default must pass the https check itself, or there is no start URL at all; every later
    // failure returns this fallback.
    val fallback = defaultUrl.httpsUri()?.toString() ?: return null
    if (!flowUuid.validUuid()) return fallback

    // The base must end in "/api/flow/" so that resolve appends the UUID as a new last segment,
    // e.g. ".../api/flow/" plus the UUID gives ".../api/flow/<uuid>".
    val flowBase = partnerFlowBaseUrl
        .httpsUri()
        ?.takeIf { it.path.endsWith("/api/flow/") }
        ?: return fallback

    return flowBase.resolve(flowUuid).toString()
}

/**
 * Unparseable strings give null; the port must be unset or 443, and user info, query and fragment
 * must be absent.
 */
private fun String.httpsUri(): URI? {
    val uri = runCatching { URI.create(this) }.getOrNull() ?: return null
    return uri.takeIf {
        it.scheme.equals("https", ignoreCase = true) &&
            !it.host.isNullOrBlank() &&
            it.userInfo == null &&
            it.query == null &&
            it.fragment == null &&
            (it.port == -1 || it.port == 443)
    }
}

// Only canonical lowercase UUID strings are accepted.
private fun String.validUuid(): Boolean {
    // UUID.fromString tolerates forms such as short groups; comparing its canonical output with
    // the lowercased input rejects them.
    val parsed = runCatching { UUID.fromString(this).toString() }.getOrNull()
    return parsed == lowercase()
}

internal fun resolvePushUrl(rawUrl: String?): String? {
    // A null becomes an empty string, which fails isSafeHttpsUrl and yields null.
    val url = rawUrl?.trim().orEmpty()
    return url.takeIf(::isSafeHttpsUrl)
}

internal fun resolveDeepLinkUrl(rawUrl: String, defaultUrl: String?): String? {
    val uri = runCatching { URI.create(rawUrl) }.getOrNull() ?: return null
    return when {
        // An empty UUID makes resolveStartUrl return the checked default; trailing slashes are
        // trimmed and the link path appended, e.g. ".../api/go/1" with "/promo" gives
        // ".../api/go/1/promo".
        uri.scheme.equals("mycasino", ignoreCase = true) || uri.scheme.equals("solveno", true) -> {
                resolveStartUrl("", defaultUrl ?: return null, DEFAULT_PARTNER_FLOW_BASE_URL)
                    ?.trimEnd('/')
                    ?.let { "$it${uri.path.orEmpty()}" }
            }

        // https links to the two listed hosts are returned unchanged.
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            (uri.host == "s.betting-site.example" || uri.host == "betting-site.example") -> rawUrl

        else -> null
    }
}

internal fun resolveGoogleAuthDeepLink(rawUrl: String, productOrigin: String?, verifier: String?): String? {
    val origin = normalizeHttpsOrigin(productOrigin) ?: return null
    val uri = runCatching { URI.create(rawUrl) }.getOrNull() ?: return null
    // The scheme must be exactly lowercase "solveno" with an empty authority, i.e. the
    // triple-slash form.
    if (uri.scheme != "solveno" ||
        !uri.rawAuthority.isNullOrEmpty() ||
        !rawUrl.startsWith("solveno:///") ||
        uri.fragment != null
    ) {
        return null
    }
    // A cancel link with no query sends the user back to the origin.
    if (uri.rawPath == "/oauth/google/apk-cancelled" && uri.rawQuery == null) return origin
    if (uri.rawPath != "/oauth/google/apk-callback") return null

    // The query must be a single code parameter of URL-safe characters, so it can be copied into
    // the new URL without encoding.
    val code = uri.rawQuery
        ?.takeIf { it.startsWith("code=") && !it.contains('&') }
        ?.removePrefix("code=")
        ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]+")) }
        ?: return null

    val codeVerifier = verifier?.takeIf(::isValidGoogleAuthVerifier) ?: return null
    return "$origin/sso-callback?code=$code&verifier=$codeVerifier"
}

internal fun isValidGoogleAuthVerifier(verifier: String?): Boolean =
    verifier.orEmpty().matches(Regex("[A-Za-z0-9_-]{43}"))

/**
 * Lowercase hex SHA-256 of the verifier bytes in the default charset, always 64 characters.
 */
internal fun googleAuthChallenge(verifier: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(verifier.toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * Looser than resolveGoogleAuthDeepLink: the scheme may be any case and only the path prefix is
 * checked; parse failures give false.
 */
internal fun isGoogleAuthDeepLink(rawUrl: String): Boolean = runCatching {
    val uri = URI.create(rawUrl)
    uri.scheme.equals("solveno", ignoreCase = true) &&
        (uri.rawPath?.startsWith("/oauth/google/apk-") == true || uri.path?.startsWith("/oauth/google/apk-") == true)
}.getOrDefault(false)

internal fun normalizeHttpsOrigin(rawUrl: String?): String? = runCatching {
    rawUrl?.let(URI::create)
        ?.takeIf {
            it.scheme.equals("https", true) &&
                !it.host.isNullOrBlank() &&
                it.userInfo == null &&
                (it.port == -1 || it.port == 443) &&
                (it.path.isNullOrEmpty() || it.path == "/") &&
                it.query == null && it.fragment == null
        }
        ?.let { "https://${it.host.lowercase(Locale.ROOT)}" }
}.getOrNull()

internal fun classifyWebUrl(url: String, profile: NavigationProfile): WebUrlKind {
    // Lazy, so the URL is parsed for a host only when a host rule is reached.
    val host by lazy(LazyThreadSafetyMode.NONE) { webHost(url) }
    return when {
        // Order matters: the popup close URL is matched first, and blocked schemes are checked
        // before any messenger rule.
        profile == NavigationProfile.POPUP && url == "https://android-close-popup.local/" -> WebUrlKind.CLOSE_POPUP
        url.isBlank() || url == "about:blank" || url.startsWith("javascript:") ||
            url.startsWith("file:") || url.startsWith("content:") || url.startsWith("data:") ||
            url.startsWith("blob:") -> WebUrlKind.BLOCKED
        url.startsWith("tg:") || host.matches("t.me") || host.matches("telegram.me") -> WebUrlKind.TELEGRAM
        url.startsWith("mailto:") -> WebUrlKind.EMAIL
        url.startsWith("tel:") -> WebUrlKind.PHONE
        url.startsWith("whatsapp:") || host.matches("api.whatsapp.com") || host.matches("wa.me") -> WebUrlKind.WHATSAPP
        url.startsWith("viber:") || host.matches("invite.viber.com") -> WebUrlKind.VIBER
        host.matches("instagram.com") -> WebUrlKind.INSTAGRAM
        url.startsWith("http://") || url.startsWith("https://") -> WebUrlKind.WEB
        else -> WebUrlKind.OTHER
    }
}

/**
 * A null URL makes URI.create throw, which is caught and reported as false.
 */
internal fun isSafeHttpsUrl(url: String?): Boolean = runCatching {
    val uri = URI.create(url)
    uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null
}.getOrDefault(false)

// Host is only taken from http(s) URLs; anything else yields an empty host.
private fun webHost(url: String) = WebHost(
    runCatching { URI.create(url) }.getOrNull()
        ?.takeIf { it.scheme.equals("http", true) || it.scheme.equals("https", true) }
        ?.host,
)

/**
 * The creation time must be positive and not in the future; an age of up to exactly 600,000 ms
 * counts as fresh.
 */
internal fun isGoogleAuthStateFresh(createdAt: Long, now: Long): Boolean =
    createdAt > 0 && now >= createdAt && now - createdAt <= GOOGLE_AUTH_STATE_TTL_MILLIS
