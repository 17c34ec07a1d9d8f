// Stand-in for the WonderPush Android SDK's deep link event (see WonderPush.kt in this folder).
package com.wonderpush.sdk

import android.content.Context

class DeepLinkEvent(val context: Context, val url: String)
