// Stand-in for Fabric Crashlytics' CrashlyticsCore kit (retired): configuration only.
package com.crashlytics.android.core

import io.fabric.sdk.android.Kit

class CrashlyticsCore private constructor() : Kit() {

    class Builder {
        fun disabled(isDisabled: Boolean) = this

        fun build() = CrashlyticsCore()
    }
}
