package com.solveno.mobile

import android.net.Uri
import android.webkit.ValueCallback

private class PendingFileChooser(
    val callback: ValueCallback<Array<Uri>>,
    val captureUri: Uri?,
)
