// Stand-in for Firebase Dynamic Links' DynamicLink builders (firebase-dynamic-links, not served; the service
// was shut down). Links are built locally as long dynamic links: <domain prefix>?link=<deep link>&apn=…&amv=…
// &ibi=…&isi=…&imv=…&utm_source=…&utm_medium=…&utm_campaign=…; the "short" link is that long link.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DynamicLink private constructor() {

    class Builder internal constructor() {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null
        private val params = LinkedHashMap<String, String>()

        fun setLink(link: Uri) = apply { this.link = link }
        fun setDomainUriPrefix(domainUriPrefix: String) = apply { this.domainUriPrefix = domainUriPrefix }
        fun setAndroidParameters(parameters: AndroidParameters) = apply { params.putAll(parameters.params) }
        fun setIosParameters(parameters: IosParameters) = apply { params.putAll(parameters.params) }
        fun setGoogleAnalyticsParameters(parameters: GoogleAnalyticsParameters) = apply { params.putAll(parameters.params) }

        /** Fails when the deep link or the domain prefix is missing. */
        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            val deepLink = link
            val prefix = domainUriPrefix
            if (deepLink == null || prefix.isNullOrEmpty()) {
                return Tasks.forException(IllegalArgumentException("a dynamic link needs a link and a domain URI prefix"))
            }
            val builder = Uri.parse(prefix).buildUpon().appendQueryParameter(FirebaseDynamicLinks.PARAM_LINK, deepLink.toString())
            params.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
            return Tasks.forResult(ShortDynamicLink(builder.build()))
        }
    }

    open class Parameters internal constructor(internal val params: Map<String, String>)

    class AndroidParameters private constructor(params: Map<String, String>) : Parameters(params) {
        /**
         * This stub only takes the package name in the constructor; Firebase's builder also has a
         * no-argument constructor that uses the calling app's package.
         */
        class Builder(packageName: String) {
            private val params = linkedMapOf("apn" to packageName)
            fun setMinimumVersion(minimumVersion: Int) = apply { params["amv"] = minimumVersion.toString() }
            fun build() = AndroidParameters(params)
        }
    }

    class IosParameters private constructor(params: Map<String, String>) : Parameters(params) {
        class Builder(bundleId: String) {
            private val params = linkedMapOf("ibi" to bundleId)
            fun setAppStoreId(appStoreId: String) = apply { params["isi"] = appStoreId }
            fun setMinimumVersion(minimumVersion: String) = apply { params["imv"] = minimumVersion }
            fun build() = IosParameters(params)
        }
    }

    class GoogleAnalyticsParameters private constructor(params: Map<String, String>) : Parameters(params) {
        /**
         * Only source, medium and campaign can be set in this stub; Firebase's builder also sets
         * term and content.
         */
        class Builder {
            private val params = LinkedHashMap<String, String>()
            fun setSource(source: String) = apply { params["utm_source"] = source }
            fun setMedium(medium: String) = apply { params["utm_medium"] = medium }
            fun setCampaign(campaign: String) = apply { params["utm_campaign"] = campaign }
            fun build() = GoogleAnalyticsParameters(params)
        }
    }
}
