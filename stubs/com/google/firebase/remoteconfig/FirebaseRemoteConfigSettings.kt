// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (firebase-config, not served).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(internal val minimumFetchIntervalInSeconds: Long) {

    /**
     * Unlike Firebase's builder, this stub has no fetch timeout setting.
     */
    class Builder {
        private var minimumFetchIntervalInSeconds = 12 * 60 * 60L

        fun setMinimumFetchIntervalInSeconds(duration: Long) = apply { minimumFetchIntervalInSeconds = duration }

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
