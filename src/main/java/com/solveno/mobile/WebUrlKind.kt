/*
 * Categories classifyWebUrl assigns to URLs, deciding how each navigation is handled.
 */
package com.solveno.mobile

internal enum class WebUrlKind {
    BLOCKED,
    CLOSE_POPUP,
    TELEGRAM,
    EMAIL,
    PHONE,
    WHATSAPP,
    VIBER,
    INSTAGRAM,
    WEB,
    OTHER,
}
