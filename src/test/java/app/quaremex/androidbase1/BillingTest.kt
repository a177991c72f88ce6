/*
 * Tests the app's billing layer against the BillingClient on the test classpath, whose store holds
 * only what setTestPurchase registers. One test takes the application's billing manager through
 * connect, product and purchase queries, a purchase, acknowledgement and consumption; one checks
 * that each response code maps to its own exception class carrying that code, and that an unloaded
 * product can not be bought; one checks that app.quaremexBilling outlives the subscription screen
 * and a failed consume, then restores a purchase into premium mode. Paywall.await turns each
 * asynchronous call into a value the assertions read.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.utils.billing.BillingExceptionFactory
import app.quaremex.androidbase1.utils.billing.BillingOk
import app.quaremex.androidbase1.utils.billing.BillingServiceDisconnectedException
import app.quaremex.androidbase1.utils.billing.BillingUnavailableException
import app.quaremex.androidbase1.utils.billing.DeveloperErrorException
import app.quaremex.androidbase1.utils.billing.FatalErrorException
import app.quaremex.androidbase1.utils.billing.FeatureNotSupportedException
import app.quaremex.androidbase1.utils.billing.ItemAlreadyOwnedException
import app.quaremex.androidbase1.utils.billing.ItemNotOwnedException
import app.quaremex.androidbase1.utils.billing.ItemUnavailableException
import app.quaremex.androidbase1.utils.billing.ServiceTimeoutException
import app.quaremex.androidbase1.utils.billing.ServiceUnavailableException
import app.quaremex.androidbase1.utils.billing.UserCanceledException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class BillingTest {
    private val app get() = RuntimeEnvironment.getApplication() as QuaremexApp
    private val subs = BillingClient.SkuType.SUBS

    @Test
    fun billingManagerConnectsQueriesBuysAcknowledgesAndConsumes() {
        // The manager belongs to the application; the activity is needed only to launch the
        // purchase flow.
        val manager = app.quaremexBilling.billingManager
        val activity = Robolectric.buildActivity(FragmentHolderActivity::class.java).setup().get()
        // connect has to answer OK before any query is made.
        assertEquals(BillingResponseCode.OK, Paywall.await { manager.connect() })
        // The unpaid store knows no products and owns nothing.
        assertTrue(Paywall.await { manager.querySkuDetails(subs, listOf(Paywall.ANNUAL)) }.isEmpty())
        assertTrue(Paywall.await { manager.queryPurchases(subs) }.isEmpty())

        // Registers one subscription's details and a purchase with token-1; the queries and the
        // purchase flow below see them.
        BillingClient.setTestPurchase(subs, Paywall.skuDetails(), Paywall.purchase("token-1"))
        // Two SKUs are asked for but the store knows only the annual one, so single succeeds.
        val details = Paywall.await { manager.querySkuDetails(subs, listOf(Paywall.ANNUAL, "quaremex_monthly_offer")) }
        assertEquals("$59.99", details.single().price)
        val bought = Paywall.await { manager.launchBillingFlow(activity, Paywall.ANNUAL) }
        assertEquals(BillingResponseCode.OK, bought.responseCode)
        assertEquals("token-1", bought.purchases.single().purchaseToken)
        assertEquals(1, Paywall.await { manager.queryPurchasesHistory(subs) }?.size)

        // Acknowledging keeps the purchase and marks it acknowledged; consuming removes it, so
        // consuming token-1 a second time answers ITEM_NOT_OWNED.
        assertEquals(BillingResponseCode.OK, Paywall.await { manager.acknowledgePurchase("", "token-1") })
        assertTrue(Paywall.await { manager.queryPurchases(subs) }.single().isAcknowledged)
        assertEquals(BillingResponseCode.OK, Paywall.await { manager.consumePurchase("", "token-1") })
        assertTrue(Paywall.await { manager.queryPurchases(subs) }.isEmpty())
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, Paywall.await { manager.consumePurchase("", "token-1") })
    }

    @Test
    fun errorCodesMapToTheirBillingExceptions() {
        mapOf(
            BillingResponseCode.SERVICE_TIMEOUT to ServiceTimeoutException::class,
            BillingResponseCode.FEATURE_NOT_SUPPORTED to FeatureNotSupportedException::class,
            BillingResponseCode.SERVICE_DISCONNECTED to BillingServiceDisconnectedException::class,
            BillingResponseCode.OK to BillingOk::class,
            BillingResponseCode.USER_CANCELED to UserCanceledException::class,
            BillingResponseCode.SERVICE_UNAVAILABLE to ServiceUnavailableException::class,
            BillingResponseCode.BILLING_UNAVAILABLE to BillingUnavailableException::class,
            BillingResponseCode.ITEM_UNAVAILABLE to ItemUnavailableException::class,
            BillingResponseCode.DEVELOPER_ERROR to DeveloperErrorException::class,
            BillingResponseCode.ERROR to FatalErrorException::class,
            BillingResponseCode.ITEM_ALREADY_OWNED to ItemAlreadyOwnedException::class,
            BillingResponseCode.ITEM_NOT_OWNED to ItemNotOwnedException::class,
        ).forEach { (code, type) ->
            val exception = BillingExceptionFactory.createException(code)
            // The class is compared exactly, so a subclass or one shared class for several codes
            // would fail; errorCode keeps the code passed in.
            assertEquals(type, exception::class)
            assertEquals(code, exception.errorCode)
        }
        // A product whose details were never loaded can not be bought.
        val activity = Robolectric.buildActivity(FragmentHolderActivity::class.java).setup().get()
        // The failure surfaces as an exception out of Paywall.await rather than as a response
        // code, since assertThrows expects it thrown.
        assertThrows(ItemUnavailableException::class.java) {
            Paywall.await { app.quaremexBilling.billingManager.launchBillingFlow(activity, Paywall.ANNUAL) }
        }
    }

    @Test
    fun appBillingOutlivesAnActivityAndAFailedConsumeAndRestoresPurchases() {
        // The subscription screen is opened, logged in on and destroyed before the billing calls,
        // which go to the application's object and must still work afterwards.
        val controller = Paywall.openSubscription(app)
        Paywall.logIn(controller.get())
        controller.pause().stop().destroy()

        // Consuming a purchase the store does not own fails (ITEM_NOT_OWNED) and is only logged.
        app.quaremexBilling.consumePurchase("", "token-not-owned")
        // The consume above is not awaited and its failure is only logged, so restore still runs
        // on the same billing object; the purchase registered here is what restore finds.
        BillingClient.setTestPurchase(subs, Paywall.skuDetails(), Paywall.purchase("token-restored"))
        // Premium mode stays off until restore has read the registered purchase; waitFor then
        // polls for it.
        assertFalse(app.isPremiumMode())
        app.quaremexBilling.restore()
        waitFor("the restored premium") { app.isPremiumMode() }
    }
}
