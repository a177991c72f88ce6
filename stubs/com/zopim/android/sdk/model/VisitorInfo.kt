// Stand-in for Zopim chat's VisitorInfo (com.zopim.android:sdk, Zendesk's repository): who is chatting.
package com.zopim.android.sdk.model

class VisitorInfo private constructor(val name: String?, val email: String?) {

    class Builder {
        private var name: String? = null
        private var email: String? = null

        fun name(name: String?) = apply { this.name = name }

        fun email(email: String?) = apply { this.email = email }

        fun build() = VisitorInfo(name, email)
    }
}
