package app.quaremex.androidbase1

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.adapters.CyclicAdapter
import app.quaremex.androidbase1.utils.withErrorPrecision
import com.android.billingclient.api.BillingClient
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class PaywallTest {
    private val app get() = RuntimeEnvironment.getApplication() as QuaremexApp

    /**
     * The card at position 0 is returned only once its secondary price starts with the SKU's
     * $59.99, which shows the SKU details have reached the list.
     */
    private fun annualCard(activity: Activity): View {
        val cards = activity.findViewById<RecyclerView>(R.id.rv_subscriptions)
        waitFor("the annual card with its SKU price") {
            cards.findViewHolderForAdapterPosition(0)?.itemView
                ?.findViewById<TextView>(R.id.tv_subscription_item_secondary_price)?.text?.startsWith("$59.99") == true
        }
        return cards.findViewHolderForAdapterPosition(0)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun cardsTakeSkuPricesAndTrialAndTheCarouselHighlightsABenefit() {
        // null as the purchase: SKU details are offered but nothing is bought.
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, Paywall.skuDetails(), null)
        val activity = Paywall.openSubscription(app).get()

        val card = annualCard(activity)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rv_subscriptions).adapter!!.itemCount)
        assertEquals("Annual Plan", card.text(R.id.tv_subscription_item_name))
        // From the single SKU price the card shows $5.00 as primary beside $59.99 annually as
        // secondary.
        assertEquals("$5.00", card.text(R.id.tv_subscription_item_primary_price))
        assertEquals("$10", card.text(R.id.tv_subscription_item_slashed_price))
        assertEquals("$59.99 annually", card.text(R.id.tv_subscription_item_secondary_price))
        // a fraction is kept or dropped alike on either side of zero
        assertEquals(-2.5, (-2.5).withErrorPrecision(), 0.0)
        // The P3D trial period reads as 3 Days Free Trial, and the trial card is shown.
        assertEquals("3 Days Free Trial", card.text(R.id.tv_trial_text))
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.cv_trial).visibility)

        val benefits = activity.findViewById<RecyclerView>(R.id.rv_subscription_features)
        assertTrue(benefits.adapter is CyclicAdapter<*>)
        // Each check first moves the main looper on by 100 ms so the carousel's timed highlight
        // advances; the wait ends when exactly one feature text is visible.
        waitFor("one highlighted benefit") {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Paywall.texts(benefits).count { it.id == R.id.tv_subscription_feature && it.visibility == View.VISIBLE } == 1
        }
    }

    @Test
    fun anonymousTapAsksLoginThenBuysAndTheServerMakesTheUserPremium() {
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, Paywall.skuDetails(), Paywall.purchase("token-annual"))
        val activity = Paywall.openSubscription(app).get()

        // A tap by an anonymous user raises a login dialog instead of the billing flow.
        annualCard(activity).performClick()
        waitFor("the login dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the looper lets the positive button's action start the login screen for a
        // result.
        shadowOf(Looper.getMainLooper()).idle()
        val toLogin = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FragmentHolderActivity::class.java.name, toLogin.intent.component?.className)

        // The login screen as the app opens it: Google sign-in, then it answers its caller.
        val holder = Robolectric.buildActivity(FragmentHolderActivity::class.java, toLogin.intent).setup().get()
        waitFor("the login fragment") { holder.findViewById<View>(R.id.tv_login_google) != null }
        holder.findViewById<View>(R.id.tv_login_google).performClick()
        // peek keeps the entry so Paywall.signIn can consume it; its intent is what receiveResult
        // matches the answer to.
        val signInStarted = shadowOf(holder).peekNextStartedActivityForResult()
        val (code, data) = Paywall.signIn(holder)
        shadowOf(holder).receiveResult(signInStarted.intent, code, data)
        waitFor("the logged-in user") { app.isLoggedIn() && holder.isFinishing }
        // The holder's own result is handed back to the paywall activity as the answer to its
        // login request.
        shadowOf(activity).receiveResult(toLogin.intent, shadowOf(holder).resultCode, shadowOf(holder).resultIntent)

        // The billing flow resumes after login; the purchase goes to the server and is acknowledged.
        waitFor("premium from the server") { app.isPremiumMode() }
        val owned = Paywall.await { app.quaremexBilling.billingManager.queryPurchases(BillingClient.SkuType.SUBS) }
        // Each check queries purchases afresh, until the stored one is acknowledged.
        waitFor("the acknowledgement") {
            Paywall.await { app.quaremexBilling.billingManager.queryPurchases(BillingClient.SkuType.SUBS) }.single().isAcknowledged
        }
        assertEquals("token-annual", owned.single().purchaseToken)
        // The subscription cards are hidden for a premium user.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_subscription_items_new).visibility)

        // A premium user tapping a card is told so, and no second flow starts.
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, Paywall.skuDetails(), null)
        annualCard(activity).performClick()
        waitFor("the premium message") { "You are a Pro user." in Paywall.snackbars(activity) }
        assertFalse("We wish you complete this purchase soon!" in Paywall.snackbars(activity))
    }

    @Test
    fun anUnpaidAnswerLeavesTheUserFree() {
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, Paywall.skuDetails(), null)
        val activity = Paywall.openSubscription(app).get()
        Paywall.logIn(activity)

        // A logged-in tap goes straight to billing, whose answer here carries no purchase.
        annualCard(activity).performClick()
        waitFor("the cancelled purchase message") {
            "We wish you complete this purchase soon!" in Paywall.snackbars(activity)
        }
        assertFalse(app.isPremiumMode())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_subscription_items_new).visibility)
    }

    @Test
    fun promoCodeAsksAnonymousUsersToLogInAndGoesToTheServerByButtonOrDone() {
        val activity = Paywall.openSubscription(app).get()
        val promo = activity.findViewById<EditText>(R.id.promo_code)
        promo.setText("WELCOME7")
        // Applying a code while anonymous raises the same login dialog; dismissing it sends
        // nothing.
        activity.findViewById<View>(R.id.promo_apply_btn).performClick()
        waitFor("the login dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()

        Paywall.logIn(activity)
        // A code the backend rejects shows its refusal in a snackbar.
        promo.setText("NOPE")
        activity.findViewById<View>(R.id.promo_apply_btn).performClick()
        waitFor("the server's refusal") { Paywall.snackbars(activity).any { "Invalid promo code" in it } }

        promo.setText("WELCOME7")
        // The keyboard's Done action submits like the button; success clears the field and shows
        // the pro message.
        promo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("premium from the promo code") { app.isPremiumMode() }
        waitFor("the pro message") {
            activity.findViewById<TextView>(R.id.tv_upgrade_message).text == app.getString(R.string.enjoy_quaremex_pro)
        }
        assertEquals("", promo.text.toString())
    }

    @Test
    fun leadDialogsCheckTheirFieldsAndSubmitLeadsToTheBackend() {
        val activity = Paywall.openSubscription(app).get()
        // Each helper acts on the latest dialog, so it follows whichever lead dialog the last card
        // opened.
        fun dialog() = ShadowDialog.getLatestDialog()
        fun field(id: Int, text: String) = dialog().findViewById<EditText>(id).setText(text)
        fun submit() = dialog().findViewById<View>(R.id.btn_positive).performClick()
        fun error(id: Int) = dialog().findViewById<TextInputLayout>(id).error?.toString()
        fun leads(name: String): List<JsonElement> = StandInApp.backend.functionCalls[name].orEmpty()
        // Counts calls whose lead carries the given email, so each lead can be checked apart from
        // the others.
        fun submitted(name: String, email: String) = leads(name).count {
            it.asJsonObject["lead"].asJsonObject["email"].asString == email
        }

        // Influencer dialog: the handle is checked before the email, and a later submit with a
        // handle clears its error.
        activity.findViewById<View>(R.id.subscription_influencer).performClick()
        submit()
        assertEquals("Instagram handle can not be empty!", error(R.id.text_layout_instaHandle))
        field(R.id.et_insta_handle, "@maker")
        field(R.id.et_email, "maker-at-example")
        submit()
        assertNull(error(R.id.text_layout_instaHandle))
        assertEquals("Email must be a valid email address.", error(R.id.text_layout_email))
        field(R.id.et_email, "maker@example.com")
        submit()
        // A valid submit closes the dialog and sends the handle and email once.
        assertFalse(dialog().isShowing)
        waitFor("the influencer lead") { submitted("influencerRegistration", "maker@example.com") == 1 }
        assertEquals("@maker", leads("influencerRegistration").last().asJsonObject["lead"].asJsonObject["instaHandle"].asString)
        assertTrue("Thanks! We will get in touch soon." in Paywall.snackbars(activity))

        // The business API dialog needs only the email.
        activity.findViewById<View>(R.id.ll_business_card).performClick()
        submit()
        assertEquals("Email can not be empty!", error(R.id.text_layout_email))
        field(R.id.et_email, "api@example.com")
        submit()
        waitFor("the business API lead") { submitted("businessApi", "api@example.com") == 1 }

        // The business templates dialog also requires a body, and a refused submit records no
        // call.
        activity.findViewById<View>(R.id.business_template_card).performClick()
        field(R.id.et_webhandle, "example.com")
        field(R.id.et_email, "templates@example.com")
        submit()
        assertEquals("Message can not be empty!", error(R.id.text_layout_body))
        assertEquals(0, submitted("businessCustomizeTemplates", "templates@example.com"))
        field(R.id.et_body, "Ten templates for our shop")
        submit()
        waitFor("the business templates lead") { submitted("businessCustomizeTemplates", "templates@example.com") == 1 }
    }

    @Test
    fun resumeShowsTheSnackbarExtraOnceAndRestoresPurchases() {
        val controller = Paywall.openSubscription(app) { putExtra("SNACKBAR_MESSAGE", "Project saved") }
        val activity = controller.get()
        // The extra is shown once and then removed from the intent.
        waitFor("the extra's snackbar") { "Project saved" in Paywall.snackbars(activity) }
        assertFalse(activity.intent.hasExtra("SNACKBAR_MESSAGE"))

        Paywall.logIn(activity)
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, Paywall.skuDetails(), Paywall.purchase("token-restore"))
        // Pause and resume query purchases again; the one now offered makes the user premium
        // without showing the extra a second time.
        controller.pause().resume()
        waitFor("the restored premium") { app.isPremiumMode() }
        assertTrue(Paywall.snackbars(activity).count { it == "Project saved" } <= 1)
    }
}
