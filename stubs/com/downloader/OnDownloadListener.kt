// Stand-in for PRDownloader's OnDownloadListener; both callbacks arrive on the main thread.
package com.downloader

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}
