/*
 * Holds a file chooser's result callback with an optional capture URI.
 */
package com.solveno.mobile

import android.net.Uri
import android.webkit.ValueCallback

internal class PendingFileChooser(
    val callback: ValueCallback<Array<Uri>>,
    val captureUri: Uri?,
)
