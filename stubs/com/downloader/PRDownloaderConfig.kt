// Stand-in for PRDownloader's PRDownloaderConfig: accepted; the replacement keeps no download database (an
// interrupted download starts over).
package com.downloader

class PRDownloaderConfig private constructor() {
    class Builder internal constructor() {
        fun setDatabaseEnabled(databaseEnabled: Boolean) = this
        fun build() = PRDownloaderConfig()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
