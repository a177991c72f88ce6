package app.quaremex.androidbase1.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import org.json.JSONObject

import timber.log.Timber

/**
 * Values the server may change: each one is read from the prefs "quaremex_config", where
 * updateConfigurations puts the remote-config values, and falls back to the default given here.
 * A value is stored under "<group key>_<ordinal>", so reordering entries orphans stored values.
 *
 * The entries here are JSON strings parsed by their readers (SubscriptionItem.getItems and
 * BuyTemplateDialog.Configuration.fromJSON).
 */
enum class QuaremexConfiguration(private val remoteKey: String, private val default: String) {
    QuaremexSubscriptionItems("subscription_items", defaultSubscriptionItemJson),
    TemplatePurchaseDialogItems("template_purchase_dialog_items", templatePurchaseDialogJson);

    fun get(context: Context): String = get(ITEMS_KEY, ordinal, context) as String

    /**
     * The type of the default is the type get() returns: String, Long (a time in ms; -1 never) or
     * JSONObject.
     */
    enum class Server(val remoteKey: String, val default: Any) {
        BackendBase("backend_base", "https://api.backend.example/api/v1/"),
        // "<a>_<b>", read by templateOrTagSortingParams
        TagSortingParams("tag_sorting_params", "2_3"),
        TemplateSortingParams("template_sorting_params", "3_5"),
        // sku id to subscription period in ms
        QuaremexSubscriptionSkuTimeMap("subscription_sku_time_map", getDefaultSubscriptionTimePeriod()),
        MinimumTimeToShowRatingAfterFirstLaunch("rating_min_time_after_first_launch", 3 * DAY_MS),
        MinimumTimeToShowRatingAgain("rating_min_time_again", 7 * DAY_MS),
        MinimumTimeToShowRatingAfterRated("rating_min_time_after_rated", -1L);

        companion object {
            const val key = "server"
        }
    }

    companion object {
        private const val ITEMS_KEY = "items"
        // remote-config keys "string_<resource name>" override string resources
        private const val STRING_PREFIX = "string_"

        fun getPref(context: Context): SharedPreferences =
            context.getSharedPreferences("quaremex_config", Context.MODE_PRIVATE)

        /**
         * The string resource, or the remote-config value stored for its name.
         */
        fun getString(@StringRes id: Int, context: Context): String =
            getPref(context).getString(STRING_PREFIX + context.resources.getResourceEntryName(id), null)
                ?: context.getString(id)

        @JvmName("getStringOf")
        fun Int.getString(context: Context): String = getString(this, context)

        /**
         * A stored value that can not be read as the type of its default gives the default.
         */
        fun get(key: String, ordinal: Int, context: Context): Any {
            val default: Any = when (key) {
                Server.key -> Server.values()[ordinal].default
                ITEMS_KEY -> values()[ordinal].default
                else -> throw IllegalArgumentException("Unknown configuration key: $key")
            }
            val stored = getPref(context).getString(key + "_" + ordinal, null) ?: return default
            return try {
                when (default) {
                    is JSONObject -> JSONObject(stored)
                    is Long -> stored.toLong()
                    else -> stored
                }
            } catch (e: Exception) {
                Timber.w(e)
                default
            }
        }

        /**
         * Takes every non-empty remote-config value of the entries above, and of the keys
         * "string_<resource name>", into the prefs. Values the remote config does not hold stay as
         * they are.
         */
        fun updateConfigurations(context: Context, remoteConfig: FirebaseRemoteConfig) {
            val editor = getPref(context).edit()
            val take = { remoteKey: String, prefKey: String ->
                val value = remoteConfig.getString(remoteKey)
                if (value.isNotEmpty()) editor.putString(prefKey, value)
            }
            Server.values().forEach { take(it.remoteKey, Server.key + "_" + it.ordinal) }
            values().forEach { take(it.remoteKey, ITEMS_KEY + "_" + it.ordinal) }
            remoteConfig.getKeysByPrefix(STRING_PREFIX).forEach { take(it, it) }
            editor.apply()
        }
    }
}

private const val DAY_MS = 24 * 60 * 60 * 1000L
