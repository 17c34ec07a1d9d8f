/*
 * Flag set by trust and cleared by reset; it is not settable from outside.
 */
package com.solveno.mobile

class TrustedPageSession {
    var isTrusted = false
        private set

    fun trust() {
        isTrusted = true
    }

    fun reset() {
        isTrusted = false
    }
}
