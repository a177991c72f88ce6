/*
 * Builds Firebase short dynamic links for referral and template sharing, caches them, and copies
 * values from incoming dynamic links into user preferences. Config factories choose the domain
 * prefix and query parameters, and generateLink turns a Config into a long link under a fixed
 * base, asks Firebase for a short link, and reports the outcome through a Status callback.
 * getReferralLink and the template functions first look up a cached link keyed by uid and template
 * id, and call generateLink only when nothing is cached, saving successful results. receiveLink
 * reads an incoming intent and stores the query parameters listed in Params.values before it calls
 * back.
 */
package app.quaremex.androidbase1.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.VisibleForTesting
import app.quaremex.androidbase1.R
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.perf.FirebasePerformance
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class DynamicLinkHelper {

    /**
     * Config writes these keys into outgoing links and values reads them back from incoming ones,
     * so renaming a key stops links that were already shared from being recognised.
     */
    private class Params {
        companion object {
            const val QUERY_PARAM_TEMPLATE = "templateId"
            const val QUERY_PARAM_REFERRAL = "invitedBy"
            const val QUERY_PARAM_PROMO_CODE = "refc"

            /**
             * Pairs each query key with the preference that receives its value;
             * updatePreferencesWithDynamicLink reads the promo code key, but no Config here writes
             * it.
             */
            val values = listOf(
                QUERY_PARAM_REFERRAL to UserPreference.ReferralUid,
                QUERY_PARAM_TEMPLATE to UserPreference.DynamicLinkTemplateId,
                QUERY_PARAM_PROMO_CODE to UserPreference.DynamicLinkPromoCode
            )
        }
    }

    /**
     * Holds what generateLink needs: the context supplies the package name and strings, baseLink
     * becomes the short-link domain prefix, and params become query pairs on the long link, kept
     * in list order.
     */
    data class Config(
        val context: Context,
        val baseLink: String,
        val params: List<Pair<String, String>>
    ) {
        companion object {
            /**
             * Every generated link points to a target under this base, whichever domain prefix the
             * Config uses.
             */
            const val QUAREMEX_BASE_LINK = "https://links.example"
            private const val TEMPLATE_DYNAMIC_LINK_BASE = "https://t.links.example/"
            private const val REFERRAL_DYNAMIC_LINK_BASE = "https://i.links.example/"

            /**
             * With uid "u1" and templateId "t9" the params are templateId=t9 then invitedBy=u1. An
             * empty uid gives only templateId=t9, so the link carries no referrer.
             */
            fun templateConfig(context: Context, uid: String, templateId: String): Config {
                val params = mutableListOf<Pair<String, String>>().apply {
                    add(Params.QUERY_PARAM_TEMPLATE to templateId)
                    if (uid.isNotEmpty()) {
                        add(Params.QUERY_PARAM_REFERRAL to uid)
                    }
                }

                return Config(
                    context = context,
                    baseLink = TEMPLATE_DYNAMIC_LINK_BASE,
                    params = params
                )
            }

            /**
             * The uid is added even when it is empty, unlike in templateConfig.
             */
            fun referralConfig(context: Context, uid: String): Config {
                return Config(
                    context = context,
                    baseLink = REFERRAL_DYNAMIC_LINK_BASE,
                    params = listOf(
                        Params.QUERY_PARAM_REFERRAL to uid
                    )
                )
            }
        }
    }

    /**
     * Carries the result of generateLink: SUCCESS with uri set to the short link, or ERROR with
     * message set to a user-facing string.
     */
    enum class Status(var uri: Uri? = null, var message: String? = null) {
        SUCCESS,
        ERROR,
    }

    companion object {

        /**
         * Shared by every call to processBulkTemplateLinkGeneration, so only one bulk run walks
         * its template list at a time.
         */
        private val mutex = Mutex()

        private const val TAG = "DynamicLinkHelper"

        private const val IOS_PACKAGE = "YOUR_IOS_BUNDLE_ID"
        private const val IOS_APP_STORE_ID = "YOUR_APP_STORE_ID"
        private const val MIN_IOS_VERSION = "2.1"
        /**
         * Passed to Firebase as the minimum Android version code for the link's app target.
         */
        private const val MIN_ANDROID_VERSION = 51

        const val MEDIUM_UNKNOWN = "unknown"

        /**
         * Returns at once and calls onResponse later, from whichever of the success, failure or
         * cancel listeners fires. The performance trace stops in the complete listener, which runs
         * for each of those outcomes.
         */
        fun generateLink(
            config: Config,
            source: KClass<*>,
            campaign: String,
            medium: String,
            onResponse: (status: Status) -> Unit
        ) {
            val performance =
                FirebasePerformance.startTrace("DynamicLinkHelper.generateLink")
            // The params are appended in list order, giving a query such as
            // ?templateId=t9&invitedBy=u1. The short link opens to this long link.
            val fallbackLinkBuilder = Uri.parse(Config.QUAREMEX_BASE_LINK).buildUpon()

            config.params.forEach {
                fallbackLinkBuilder.appendQueryParameter(it.first, it.second)
            }

            val fallbackLink = fallbackLinkBuilder.build()

            // The Android target takes its package name from the context in the Config.
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(fallbackLink)
                .setDomainUriPrefix(config.baseLink)
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder(config.context.packageName)
                        .setMinimumVersion(MIN_ANDROID_VERSION)
                        .build()
                )
                .setIosParameters(
                    DynamicLink.IosParameters.Builder(IOS_PACKAGE)
                        .setAppStoreId(IOS_APP_STORE_ID)
                        .setMinimumVersion(MIN_IOS_VERSION)
                        .build()
                )
                .setGoogleAnalyticsParameters(
                    DynamicLink.GoogleAnalyticsParameters.Builder()
                        .setSource(source.java.name + ".168")
                        .setMedium(medium)
                        .setCampaign(campaign)
                        .build()
                )
                .buildShortDynamicLink()
                .addOnSuccessListener { taskSnapshot ->
                    onResponse(
                        Status.SUCCESS.apply {
                            uri = taskSnapshot.shortLink
                        }
                    )
                }
                .addOnFailureListener {
                    onResponse(
                        Status.ERROR.apply {
                            message = config.context.getString(R.string.fail_to_generate_link)
                        }
                    )
                }
                .addOnCanceledListener {
                    onResponse(
                        Status.ERROR.apply {
                            message = config.context.getString(R.string.sharing_cancelled)
                        }
                    )
                }
                .addOnCompleteListener { performance.stop() }
        }

        /**
         * The callback runs after the lookup completes, whether it succeeded, failed or found no
         * link. It runs only after any preference writes, so callers can read the stored values
         * inside it.
         */
        fun receiveLink(context: Context, intent: Intent, callback: () -> Unit) {
            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnCompleteListener { task: Task<PendingDynamicLinkData> ->
                    if (task.isSuccessful) {
                        // A successful task with a null result stores nothing.
                        task.result?.let { data ->
                            updatePreferencesWithDynamicLink(context, data)
                        }
                    }

                    callback.invoke()
                }
        }

        @VisibleForTesting
        internal fun updatePreferencesWithDynamicLink(
            context: Context,
            data: PendingDynamicLinkData
        ) {
            // Only parameters that are present get written. A link with invitedBy=u1 and no
            // templateId sets ReferralUid to u1 and leaves the template id preference unchanged. A
            // null link writes nothing.
            data.link?.let { link ->
                Params.values.forEach { pair ->
                    link.getQueryParameter(pair.first)?.let {
                        pair.second.setValue(context, it)
                    }
                }
            }
        }

        fun getReferralLink(context: Context, uid: String, onResponse: (uri: String?) -> Unit) {
            // uid "u1" gives the cache key "ref_u1". When a link is cached, onResponse runs
            // synchronously before the method returns.
            val id = "ref_" + uid

            val pref = getPref(context)
            val deepLink = pref.getString(id, null)

            if (deepLink != null) {
                onResponse(deepLink)
                return
            }

            val config = Config.referralConfig(context, uid)
            val campaign = context.getString(R.string.referral_campaign_name)

            generateLink(
                config,
                DynamicLinkHelper::class,
                campaign,
                "android"
            ) { status ->
                if (status == Status.SUCCESS) {
                    val link = status.uri!!.toString()

                    // Only successful links are cached, so after a failure the next call tries to
                    // build the link again.
                    pref.save(id, link)

                    onResponse(link)
                } else {
                    onResponse(null)
                }
            }
        }

        fun getTemplateDynamicLink(
            context: Context,
            templateId: String,
            uid: String,
            onResponse: (uri: String?) -> Unit
        ) {
            // get the existing link if available
            val deepLink = getTemplateDynamicLinkFromPref(context, templateId, uid)

            if (deepLink != null) {
                onResponse(deepLink)
                return
            }

            // Without a cached link, onResponse runs later on an IO dispatcher thread, so a caller
            // that updates views has to post back to the main thread itself.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val deepLinkAfterGeneration =
                        generateAndSaveTemplateDynamicLink(context, templateId, uid)

                    onResponse(deepLinkAfterGeneration)
                } catch (e: Exception) {
                    // An exception during generation is logged and reported as a null link, the
                    // same as a failed build.
                    Timber.w(e)

                    onResponse(null)
                }
            }
        }

        /**
         * templateId "t9" and uid "u1" give "tid_t9_u1". Reads and saves both build the key here,
         * which keeps them matching.
         */
        private fun createIdForTemplateDynamicLink(
            templateId: String, uid: String
        ) = "tid_" + templateId + "_" + uid

        private fun getTemplateDynamicLinkFromPref(context: Context, templateId: String, uid: String): String? {
            val id = createIdForTemplateDynamicLink(templateId, uid)
            return getPref(context).getString(id, null)
        }

        @VisibleForTesting
        internal fun saveTemplateDynamicLink(
            context: Context,
            templateId: String,
            uid: String,
            uri: String
        ) {
            getPref(context).save(
                createIdForTemplateDynamicLink(templateId, uid),
                uri
            )
        }

        @VisibleForTesting
        internal suspend fun generateAndSaveTemplateDynamicLink(
            context: Context,
            templateId: String,
            uid: String
        ): String? {
            // Suspends until the single generateLink callback resumes the coroutine with the URI
            // or with null.
            return suspendCoroutine { continuation ->
                val config = Config.templateConfig(context, uid, templateId)

                generateLink(
                    config,
                    DynamicLinkHelper::class,
                    "bulk_generation",
                    "android"
                ) { status ->
                    if (status == Status.SUCCESS) {
                        val uri = status.uri!!.toString()

                        // The link is saved before resuming, so it is already cached when the
                        // caller continues.
                        saveTemplateDynamicLink(context, templateId, uid, uri)
                        continuation.resume(uri)
                    } else {
                        // A failed or cancelled build resumes with null and saves nothing, so
                        // this template is generated again on a later call.
                        continuation.resume(null)
                    }
                }
            }
        }

        @Synchronized
        suspend fun processBulkTemplateLinkGeneration(
            context: Context,
            templates: List<String>,
            uid: String
        ) {
            // Templates are handled one after another, and each generation suspends until its link
            // is built, so a run has one Firebase request in flight at a time. Templates already
            // cached are skipped, and failed ones are left for a later run because nothing is
            // saved for them.
            mutex.withLock {
                templates.forEach { templateId ->
                    val existingDeepLink = getTemplateDynamicLinkFromPref(context, templateId, uid)

                    if (existingDeepLink == null) {
                        generateAndSaveTemplateDynamicLink(context, templateId, uid)
                    }
                }
            }
        }
    }
}
