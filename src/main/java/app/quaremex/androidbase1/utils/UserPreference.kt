package app.quaremex.androidbase1.utils

import android.content.Context

/**
 * App preferences kept in getPref ("quaremex") under the entry name. The type of the default passed
 * to getValue picks how the value is read: Boolean, String, Long, Int or Float.
 */
enum class UserPreference {
    DBContentInitialized,
    DynamicLinkPromoCode,
    DynamicLinkTemplateId,
    FcmToken,
    FirstLaunchTime,
    IsDarkMode,
    IsDev,
    IsFirstTimeOnboard,
    IsFirstTimeWalkthrough,
    LastLoadedTemplateId,
    RatingDialogLastAction,
    RatingDialogLastShowTime,
    ReferralUid,
    UserPremiumMode;

    fun getValue(context: Context, default: Any): Any {
        val pref = getPref(context)
        return when (default) {
            is Boolean -> pref.getBoolean(name, default)
            is String -> pref.getString(name, default) ?: default
            is Long -> pref.getLong(name, default)
            is Int -> pref.getInt(name, default)
            is Float -> pref.getFloat(name, default)
            else -> throw IllegalArgumentException("Unsupported preference type: ${default::class.java}")
        }
    }

    fun setValue(context: Context, value: Any) {
        getPref(context).save(name, value)
    }
}
