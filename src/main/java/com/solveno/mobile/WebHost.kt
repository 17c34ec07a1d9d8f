/*
 * Matches a host to a domain or any subdomain, ignoring case; a null host never matches.
 */
package com.solveno.mobile

@JvmInline
internal value class WebHost(private val host: String?) {
    fun matches(domain: String): Boolean =
        host != null &&
            (host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true))
}
