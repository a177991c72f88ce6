// Stand-in for PRDownloader's Error (com.mindorks.android:prdownloader, not served): why a download failed.
package com.downloader

class Error internal constructor(
    /** The server's status line when it answered with an error; null for connection or file errors. */
    val serverErrorMessage: String?
)
