/*
 * Selects main-view or popup link handling in MyWebViewClient and classifyWebUrl.
 */
package com.solveno.mobile

enum class NavigationProfile { MAIN, POPUP }
