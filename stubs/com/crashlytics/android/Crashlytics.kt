// Stand-in for Fabric Crashlytics (com.crashlytics.android, retired): keys and exceptions are dropped, nothing
// is reported.
package com.crashlytics.android

import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Kit

class Crashlytics private constructor() : Kit() {

    class Builder {
        fun core(core: CrashlyticsCore) = this

        fun build() = Crashlytics()
    }

    companion object {
        fun setInt(key: String, value: Int) {}

        fun setString(key: String, value: String?) {}

        fun logException(throwable: Throwable) {}
    }
}
