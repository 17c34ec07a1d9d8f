/*
 * Holds the latest resolvable push URL; consume returns it once, then clears it.
 */
package com.solveno.mobile

class PushUrlInbox {
    private var pendingUrl: String? = null

    fun offer(rawUrl: String?) {
        resolvePushUrl(rawUrl)?.let { pendingUrl = it }
    }

    fun consume(): String? = pendingUrl.also { pendingUrl = null }
}
