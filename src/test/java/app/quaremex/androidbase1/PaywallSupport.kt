package app.quaremex.androidbase1

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.firebase.ui.auth.KickoffActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared steps of the paywall, billing and referral tests. */
internal object Paywall {
    const val ANNUAL = "quaremex_subscription_annual"

    /** Runs [block] as the app's billing callers do, on the main thread, and waits for its outcome. */
    fun <T> await(block: suspend () -> T): T {
        var outcome: Result<T>? = null
        // runCatching keeps an exception as well as a value, so outcome becomes non-null either
        // way and getOrThrow rethrows a failure on the test thread.
        GlobalScope.launch(Dispatchers.Main) { outcome = runCatching { block() } }
        waitFor("the billing call") { outcome != null }
        return outcome!!.getOrThrow()
    }

    /** FragmentActivity as EditorActivity's OpenSubscriptionFragAction opens it, once the app has its user. */
    fun openSubscription(app: QuaremexApp, extras: Intent.() -> Unit = {}): ActivityController<FragmentActivity> {
        val intent = Intent(app, FragmentActivity::class.java)
            .putExtra(FragmentActivity.FRAGMENT_TO_SHOW_DEFAULT, R.id.subscriptionFragment).apply(extras)
        val controller = Robolectric.buildActivity(FragmentActivity::class.java, intent).setup()
        waitFor("the anonymous user and the subscription screen") {
            // A non-null windowToken means the fragment's view is attached to a window.
            app.isAnonymous() && currentFragment(controller.get())?.view?.windowToken != null
        }
        return controller
    }

    /**
     * Null when the container holds no NavHostFragment or it has no primary fragment.
     */
    fun currentFragment(activity: androidx.fragment.app.FragmentActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? NavHostFragment)
            ?.childFragmentManager?.primaryNavigationFragment

    /** The app's own sign-in: initLogin, the sign-in screen's answer, handleLoginResponse; then the user loads. */
    fun logIn(activity: Activity) {
        val app = activity.application as QuaremexApp
        app.initLogin(activity)
        val (code, data) = signIn(activity)
        app.handleLoginResponse(code, data) { _, _ -> }
        // Waits for the user's token too, not only the logged-in flag.
        waitFor("the logged-in user") { app.isLoggedIn() && app.userLiveData.value?.token != null }
    }

    /** Runs the sign-in screen (the FirebaseUI stand-in) that [caller] started; its result code and data. */
    fun signIn(caller: Activity): Pair<Int, Intent?> {
        // nextStartedActivityForResult removes the entry, so each started sign-in can be answered
        // once.
        val started = shadowOf(caller).nextStartedActivityForResult
        val signIn = Robolectric.buildActivity(KickoffActivity::class.java, Intent(started.intent)).create().get()
        return shadowOf(signIn).resultCode to shadowOf(signIn).resultIntent
    }

    fun snackbars(activity: Activity): List<String> = texts(activity.window.decorView)
        .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { it.text.toString() }

    /**
     * Depth-first in child order; EditText and Button count too, since they are TextViews.
     */
    fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun skuDetails(sku: String = ANNUAL) = SkuDetails(
        JSONObject().put("productId", sku).put("type", BillingClient.SkuType.SUBS).put("price", "$59.99")
            .put("price_amount_micros", 59_990_000L).put("price_currency_code", "USD")
            .put("subscriptionPeriod", "P1Y").put("freeTrialPeriod", "P3D").toString()
    )

    fun purchase(token: String, sku: String = ANNUAL) = Purchase(
        JSONObject().put("productId", sku).put("purchaseToken", token).put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0).put("acknowledged", false).toString(), "test-signature"
    )
}
