/*
 * Robolectric tests for the referral screen reached from the subscription screen, redeeming
 * points, the rating dialog and ProgressDialog. Screens are opened and users logged in through
 * Paywall's helpers, and asynchronous results are polled with waitFor. Intents the app starts are
 * read from the activity's shadow, and packages are registered with the shadow package manager so
 * that share, store and mail intents resolve. referFriend calls StandInApp's backend over HTTP
 * directly to credit a referrer, as a friend's sign-up would.
 */
package app.quaremex.androidbase1

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.fragments.ReferralFragment
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.dialog.ProgressDialog
import app.quaremex.androidbase1.utils.dialog.rating.RatingDialogController
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
class ReferralRatingTest {
    /**
     * A getter, so each use reads the application Robolectric has set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as QuaremexApp

    /** Registers an app that takes [filter], so the share and open intents resolve. */
    private fun install(pkg: String, filter: IntentFilter) {
        val component = ComponentName(pkg, "$pkg.Main")
        // Adding both the activity and its filter is what lets intents matching the filter resolve
        // to this package.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
    }

    /** The subscription screen's referral card, as the app reaches the referral screen. */
    private fun openReferral(): Activity {
        val activity = Paywall.openSubscription(app).get()
        activity.findViewById<View>(R.id.refer_card_blue).performClick()
        // Waits until the ReferralFragment's view is attached to a window, not merely created, so
        // its cards can take clicks.
        waitFor("the referral screen") {
            (Paywall.currentFragment(activity) as? ReferralFragment)?.view?.windowToken != null
        }
        return activity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda stores the first
        // non-null one in next instead of reading it a second time.
        waitFor("a started activity") { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun referralSharesAskForLoginThenShareTheReferralLink() {
        // A chooser handler under the android package lets ACTION_CHOOSER resolve, and WhatsApp
        // gets a text/plain SEND filter; Instagram is left uninstalled for the error case below.
        install("android", IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        install("com.whatsapp", IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain") })
        val activity = openReferral()
        assertEquals("Redeem points", activity.text(R.id.redeem_point_placeholder))

        // Signed out, a share tap shows the login message and starts FragmentHolderActivity for
        // result.
        activity.findViewById<View>(R.id.share_whatsapp).performClick()
        waitFor("the login message") { "Log in to get your referral link." in Paywall.snackbars(activity) }
        val toLogin = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FragmentHolderActivity::class.java.name, toLogin.intent.component?.className)

        Paywall.logIn(activity)
        // Handing the login result back to the activity lets the pending share go on, and it
        // starts a chooser.
        shadowOf(activity).receiveResult(toLogin.intent, Activity.RESULT_OK, Intent())
        val chooser = nextStarted(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text is the join message plus a link; it is matched by pattern because the
        // link's path varies.
        assertTrue(text, text.matches(Regex("Join me on Quaremex: https://i\\.links\\.example/\\S+")))

        activity.findViewById<View>(R.id.share_whatsapp).performClick()
        // With WhatsApp installed, this share goes straight to that package with the same text as
        // the chooser.
        val whatsapp = nextStarted(activity)
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertEquals(text, whatsapp.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<View>(R.id.share_instagram).performClick()
        waitFor("the missing app's error") {
            "Unable to find the app with package: com.instagram.android" in Paywall.snackbars(activity)
        }

        // The 3-day card shares through the chooser too.
        activity.findViewById<View>(R.id.referral_3_day_card).performClick()
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(activity).action)
    }

    /** A friend signs up through this user's link: the server credits the referrer. */
    private fun referFriend(referrerUid: String) {
        val client = OkHttpClient()
        val base = StandInApp.backend.baseUrl
        // nanoTime gives a new friend uid on each call, so repeated calls don't reuse a user.
        val friend = "friend-" + System.nanoTime()
        val login = client.newCall(
            Request.Builder().url(base + "login").post(FormBody.Builder().add("uid", friend).build()).build()
        ).execute()
        // The login response's JSON body carries the token that update-user needs as its bearer
        // credential.
        val token = JSONObject(login.body()!!.string()).getString("token")
        client.newCall(
            Request.Builder().url(base + "update-user").header("Authorization", "Bearer $token")
                .post(FormBody.Builder().add("uid", friend).add("referredBy", referrerUid).build()).build()
        ).execute().close()
    }

    @Test
    fun redeemingNeedsLoginAndTenPointsAndRefusesPremiumUsers() {
        val activity = openReferral()
        val reward = activity.findViewById<View>(R.id.my_reward_card)
        // Signed out, the reward card starts the login screen for result.
        reward.performClick()
        assertEquals(
            FragmentHolderActivity::class.java.name,
            shadowOf(activity).nextStartedActivityForResult.intent.component?.className
        )

        Paywall.logIn(activity)
        reward.performClick()
        // Freshly logged in with no points, redeeming shows the not-enough-points message.
        waitFor("the too-few-points message") {
            "You don't have enough points to redeem." in Paywall.snackbars(activity)
        }

        referFriend(app.currentUid!!)
        // refetchUser reloads the user so the credited points reach the screen, which then reads
        // Redeem 10 points.
        app.refetchUser()
        waitFor("ten points") { activity.text(R.id.redeem_point_placeholder) == "Redeem 10 points" }
        reward.performClick()
        waitFor("premium from the points") { app.isPremiumMode() }
        waitFor("the outcome") { "You are a Pro user." in Paywall.snackbars(activity) }
        // Redeeming spends all ten points, leaving a total of 0.
        assertEquals(0, app.userLiveData.value!!.totalPoints)

        reward.performClick()
        waitFor("the refusal") { "You are already a premium member." in Paywall.snackbars(activity) }
    }

    /**
     * Only a dialog that is still showing counts; a dismissed latest dialog gives null.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Taps emoji [emoji] in the shown rating dialog, then its option [option]. */
    private fun rate(emoji: Int, option: Int) {
        val dialog = shownDialog()!!
        dialog.findViewById<View>(emoji).performClick()
        val options = dialog.findViewById<RecyclerView>(R.id.rv_options)
        waitFor("the options") { options.findViewHolderForAdapterPosition(option) != null }
        options.findViewHolderForAdapterPosition(option)!!.itemView.performClick()
        // Picking an option dismisses the dialog at once.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun ratingDialogShowsWhenTimeAllowsAndEachButtonRecordsAndOpens() {
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        // A store handler for https VIEW intents and a mail handler for mailto SENDTO intents, so
        // the rating buttons' intents resolve.
        install("com.android.vending", IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        install("com.mail", IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        // First launch is set four days back.
        UserPreference.FirstLaunchTime.setValue(app, System.currentTimeMillis() - 4 * day)

        // The subscription screen offers it once the user turns premium (here by a promo code).
        val activity = Paywall.openSubscription(app).get()
        Paywall.logIn(activity)
        activity.findViewById<EditText>(R.id.promo_code).setText("WELCOME7")
        // IME_ACTION_DONE submits the promo code the way the keyboard's done key would.
        activity.findViewById<EditText>(R.id.promo_code).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("the rating dialog") { shownDialog()?.findViewById<View>(R.id.rv_options) != null }
        rate(R.id.emoji_love, 1)
        // Love with option 1 records LOVE_RATE_US and opens the app's store page.
        assertEquals("LOVE_RATE_US", UserPreference.RatingDialogLastAction.getValue(app, ""))
        assertEquals(
            "https://play.google.com/store/apps/details?id=app.quaremex.androidbase1",
            nextStarted(activity).dataString
        )

        // Once rated it does not come back.
        val rated = ShadowDialog.getLatestDialog()
        RatingDialogController.create(activity, app).show()
        // After a rating, show adds no dialog, so the latest dialog is still the rated one.
        assertSame(rated, ShadowDialog.getLatestDialog())

        // Otherwise it comes back after a week.
        UserPreference.RatingDialogLastAction.setValue(app, "NONE_CANCEL")
        // Six days since the last show is too soon, while eight days is enough.
        UserPreference.RatingDialogLastShowTime.setValue(app, System.currentTimeMillis() - 6 * day)
        RatingDialogController.create(activity, app).show()
        assertNull(shownDialog())
        UserPreference.RatingDialogLastShowTime.setValue(app, System.currentTimeMillis() - 8 * day)
        RatingDialogController.create(activity, app).show()
        rate(R.id.emoji_angry, 2)
        assertEquals("ANGRY_SEND_EMAIL", UserPreference.RatingDialogLastAction.getValue(app, ""))
        assertEquals(Intent.ACTION_SENDTO, nextStarted(activity).action)

        // The show time is moved back again so the interval check passes for this round too.
        UserPreference.RatingDialogLastShowTime.setValue(app, System.currentTimeMillis() - 8 * day)
        RatingDialogController.create(activity, app).show()
        rate(R.id.emoji_crying, 1)
        assertEquals("CRYING_REPORT_BUG", UserPreference.RatingDialogLastAction.getValue(app, ""))
        val help = nextStarted(activity)
        // The user turned premium, so the subject says so.
        assertEquals("[Pro] " + app.getString(R.string.report_bug_email_subject), help.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun progressDialogCompletesItsStepsInOrder() {
        val activity = Robolectric.buildActivity(FragmentHolderActivity::class.java).setup().get()
        val done = mutableListOf<String>()
        var completedDialog: android.app.AlertDialog? = null
        // The steps are given out of key order; sortedMapOf sorts them by key, so they run 0, 2,
        // 3: json, image, video.
        val dialog = ProgressDialog(
            activity, R.string.saving_project,
            sortedMapOf(
                2 to ProgressDialog.ProgressState("image") { done += "image" },
                0 to ProgressDialog.ProgressState("json") { done += "json" },
                3 to ProgressDialog.ProgressState("video") { done += "video" },
            )
        ) { completedDialog = it }
        val steps = mutableListOf<Int>()
        // onIncrement records each value it receives; for the three increments the test expects 2,
        // 3 and then 0.
        dialog.onIncrement = { steps += it }
        dialog.show()

        // Three increments, one per step, complete the dialog, which then calls the completion
        // lambda with itself.
        repeat(3) { dialog.incrementState() }
        waitFor("the completed steps") { completedDialog != null }
        assertEquals(listOf("json", "image", "video"), done)
        assertEquals(listOf(2, 3, 0), steps)
        val rows = shownDialog()!!.findViewById<RecyclerView>(R.id.rv_progress)
        // Each of the three rows must end with its complete icon visible.
        waitFor("the completed rows") {
            (0..2).all { rows.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.complete_icon)?.visibility == View.VISIBLE }
        }
    }
}
