// Stand-in for Zopim chat's ZopimChat (com.zopim.android:sdk, Zendesk's repository): the chat session's visitor.
package com.zopim.android.sdk.api

import com.zopim.android.sdk.model.VisitorInfo

object ZopimChat {
    var visitorInfo: VisitorInfo? = null
        private set

    @JvmStatic
    fun setVisitorInfo(visitorInfo: VisitorInfo) {
        this.visitorInfo = visitorInfo
    }
}
