/*
 * Sends each analytics event to both Firebase Analytics and the Facebook app events logger, under
 * the same name and with the same parameters. An event comes either as a constant of the Event
 * enum, whose parameter Bundle is built up with addData, or as a raw name with a map that is
 * turned into a Bundle. One shared instance is made through getInstance, which holds both loggers
 * for every later log call.
 */
package app.quaremex.androidbase1.utils.analytics

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

class Analytics private constructor(
    firebaseAnalytics: FirebaseAnalytics,
    facebookLogger: AppEventsLogger
) {

    /**
     * Both loggers receive every event, in the order Firebase first, then Facebook.
     */
    private val firebaseAnalytics: FirebaseAnalytics = firebaseAnalytics
    private val facebookLogger: AppEventsLogger  = facebookLogger


    fun log(event: Event){
        // event.data stays null until addData has been called on this constant, and in that case
        // null is passed to both loggers.
        firebaseAnalytics.logEvent(event.event, event.data)
        facebookLogger.logEvent(event.event, event.data)
    }

    /**
     * Builds a new Bundle on each call, so nothing carries over between calls, unlike the enum
     * path.
     */
    fun log(event: String, data: HashMap<String, Any>){

        val bundle = Bundle()
        for (key in data.keys){
            val value = data.get(key)
            // Only Int keeps its type; any other value, such as a Long or Boolean, is stored as
            // its toString, e.g. "count" to 3 gives putInt("count", 3) while 3L gives
            // putString("count", "3").
            when(value){
                is Int -> bundle.putInt(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }

        firebaseAnalytics.logEvent(event, bundle)
        facebookLogger.logEvent(event, bundle)
    }


    /**
     * Each constant is a single shared object, so data set through addData stays on that constant
     * and goes out with every later log of it; a repeated key overwrites the earlier value.
     */
    enum class Event(val event: String, var data: Bundle? = null) {
        ProfileFragment("profile_fragment"),
        FeedFragment("feed_fragment"),
        SubscriptionFragment("subscription_fragment"),
        ReferFragment("refer_fragment"),
        SettingsFragment("settings_fragment"),
        EditorActivity("editor_activity"),
        TagTemplateActivity("tag_template_activity"),
        SplashActivity("splash_activity"),
        OnboardActivity("onboard_activity"),
        ReferralShareButton("referral_share_button"),
        RedeemPoints("redeem_points"),
        ApplyPromoCode("apply_promo_code"),
        SubscriptionActive("subscription_active"),
        SubscriptionRemoved("subscription_removed"),
        QuaremexLocalLoginSuccess("quaremex_local_login_success"),
        GlobalUnknownCrash("global_unknown_crash"),
        DarkModeToggle("dark_mode"),
        SubscriptionLoginDialogShown("subscription_frag_login_dialog_shown"),
        SubscriptionLoginDialogAccept("subscription_frag_login_dialog_accept"),
        SubscriptionLoginDialogCancel("subscription_frag_login_dialog_cancel"),
        SubscriptionLoginSuccess("subscription_frag_login_dialog_success"),
        SubscriptionLoginFailed("subscription_frag_login_dialog_failed"),
        SubscriptionAlreadyPremium("subscription_frag_already_premium"),
        SubscriptionLaunchedBillingFlow("subscription_frag_billing_launch"),
        SubscriptionAnnualClicked("subscription_frag_annual_clicked"),
        SubscriptionMonthlyClicked("subscription_frag_monthly_clicked"),
        SubscriptionItemClicked("subscription_frag_item_clicked"),
        LoginFragment("login_fragment"),
        LoginFragmentLoginSkip("login_fragment_skip"),
        LoginFragmentLoginGoogle("login_fragment_login_google"),
        LoginFragmentLoginGoogleSuccess("login_fragment_login_google_success"),
        TagTemplateFragment("tag_template_fragment"),
        TagTemplateFragmentBackButton("tag_template_fragment_back_button"),
        TagTemplateFragmentTagClicked("tag_template_fragment_tag_clicked"),
        TagTemplateFragmentTemplateClicked("tag_template_fragment_template_clicked"),
        SubscriptionPurchased("subscription_purchased"),
        RatingAngryEmoji("rating_angry_emoji"),
        RatingCryingEmoji("rating_crying_emoji"),
        RatingLoveEmoji("rating_love_emoji"),
        RatingButtonCancel("rating_button_cancel"),
        RatingButtonRateUs("rating_button_rate_us"),
        RatingButtonLater("rating_button_later"),
        RatingButtonReportBug("rating_button_report_bug"),
        RatingButtonContactUs("rating_button_contact_us"),
        RatingDismiss("rating_closed_from_cross"),
        SubscriptionRestored("subscription_restored"),
        SplashFirst("splast_first"),
        TemplatePurchaseShown("template_purchase_shown"),
        TemplatePurchaseClosed("template_purchase_closed"),
        TemplatePurchaseSubscriptionClicked("template_purchase_subscription_clicked"),
        TemplatePurchaseUnlockClicked("template_purchase_unlock_clicked"),
        TemplatePurchaseUnlockBillingLaunch("template_purchase_unlock_billing_launch"),
        TemplatePurchaseUnlockPurchased("template_purchase_unlock_success"),
        TemplatePurchaseUnlockFailed("template_purchase_unlock_fail"),
        TemplatePurchaseRewardClicked("template_purchase_reward_clicked"),
        TemplatePurchaseRewardShown("template_purchase_reward_showed"),
        TemplatePurchaseRewardSuccess("template_purchase_reward_success"),
        TemplatePurchaseRewardFailed("template_purchase_reward_fail");

        /**
         * Returns the same constant so calls can chain, e.g. RedeemPoints.addData("points",
         * 50).addData("source", "feed") before passing it to log.
         */
        fun addData(key: String, value: Any): Event {
            // Creates the Bundle on the first addData only; later calls add to the existing one.
            data = data ?: Bundle()

            data?.let {
                when(value){
                    is Int -> it.putInt(key, value)
                    else -> it.putString(key, value.toString())
                }

            }

            return this
        }
    }


    companion object {

        /**
         * lateinit, so reading it before the first getInstance would throw; the isInitialized
         * checks below guard against that.
         */
        private lateinit var INSTANCE: Analytics

        @Synchronized
        fun getInstance(firebaseAnalytics : FirebaseAnalytics, facebookLogger : AppEventsLogger): Analytics{
            if(!::INSTANCE.isInitialized){
                synchronized(Analytics::class){
                    if(!::INSTANCE.isInitialized){
                        INSTANCE = Analytics(firebaseAnalytics, facebookLogger)
                    }
                }
            }

            return INSTANCE
        }
    }

}
