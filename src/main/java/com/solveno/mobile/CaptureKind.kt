/*
 * Lists the two kinds of capture: photo and video.
 */
package com.solveno.mobile

enum class CaptureKind { PHOTO, VIDEO }
