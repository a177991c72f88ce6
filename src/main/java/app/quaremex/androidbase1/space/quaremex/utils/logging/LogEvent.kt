/*
 * Lists the screens, user actions and app states reported as analytics events, each with the
 * string used as its event name, which PlatformLogger joins with an optional prefix and suffix.
 */
package app.quaremex.androidbase1.space.quaremex.utils.logging

enum class LogEvent(val event: String) {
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
    /**
     * The trailing underscore lets a caller's suffix complete the name.
     */
    SetDynamicViewProperty("set_property_")

}
