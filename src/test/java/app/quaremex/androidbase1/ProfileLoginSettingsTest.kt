/*
 * Robolectric tests that drive FragmentActivity and FragmentHolderActivity through the profile,
 * login and settings screens, checking what the app shows, stores in its database and starts.
 * Before each test, signedOut calls startSignedOut and keeps the app it returns. A test then opens
 * a screen either directly or through the default_fragment extra, clicks views and asserts on the
 * result. Activity results are passed along by hand: a login request started for result is
 * replayed into its own activity by loginScreen, and that activity's result code and intent are
 * handed back through receiveResult. Asynchronous work is awaited with idle and idleUntil, whose
 * label names the condition being polled.
 */
package app.quaremex.androidbase1

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.adapters.ExoPlayerAdapter
import app.quaremex.androidbase1.adapters.TagsAdapter
import app.quaremex.androidbase1.fragments.LoginFragment
import app.quaremex.androidbase1.fragments.ProfileFragment
import app.quaremex.androidbase1.fragments.SettingsFragment
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.superadapterconfig.GenericAdapter
import app.quaremex.androidbase1.viewmodels.FragmentActivityViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory
import app.quaremex.backend.Backend
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonObject
import com.zopim.android.sdk.prechat.ZopimChatActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class, qualifiers = "w360dp-h740dp")
class ProfileLoginSettingsTest {
    /**
     * Set before every test by signedOut; the helpers and assertions read the current uid,
     * database, user data and preferences from it.
     */
    private lateinit var app: QuaremexApp

    @Before
    fun signedOut() {
        app = startSignedOut()
    }

    /**
     * Builds FragmentActivity with the destination id in the default_fragment extra and runs it
     * through setup, so the returned controller's activity is already resumed and showing that
     * destination.
     */
    private fun launch(fragment: Int) = Robolectric.buildActivity(FragmentActivity::class.java,
        Intent(app, FragmentActivity::class.java).putExtra("default_fragment", fragment)).setup()

    /**
     * The root view of the fragment currently shown; the !! fails the test with a null pointer if
     * no fragment is shown.
     */
    private fun FragmentActivity.view() = shown()!!.requireView()
    private fun FragmentActivity.text(id: Int) = view().findViewById<TextView>(id).text.toString()
    /**
     * Selecting the bottom navigation item switches tabs the way a user tap would, and idle lets
     * the fragment change run before the caller inspects the screen.
     */
    private fun FragmentActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        idle()
    }

    /** The login screen FragmentHolderActivity shows for [request]. */
    private fun loginScreen(request: Intent) =
        Robolectric.buildActivity(FragmentHolderActivity::class.java, Intent(request)).setup().get()

    /**
     * Takes the first snackbar text found under the window's decor view; the ?. calls make it
     * return null when no snackbar exists, so an equality assertion fails instead of throwing.
     */
    private fun snackbarText(activity: Activity) =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun profileShowsUserAndTheirTemplatesByTag() {
        // Built without a default_fragment extra, so the template list checked next is the one
        // FragmentActivity shows on its own.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        logIn(activity)
        // a template liked in the feed
        val feed = activity.view().findViewById<RecyclerView>(R.id.template_recycler_view)
        idleUntil("the feed") { (feed.adapter?.itemCount ?: 0) == 3 }
        // Finds the party template by id in the adapter's current list instead of assuming a
        // position, because the click must land on that card's like bar.
        val party = (feed.adapter as GenericAdapter).currentList.indexOfFirst { (it as TemplateNetworkModel).template.id == FeedTest.PARTY }
        feed.holderAt(party).itemView.findViewById<View>(R.id.like_bar).performClick()
        // The like is checked in the database: likedJoins lists the template ids joined to the
        // current user's uid + _liked tag.
        idleUntil("the liked join") { likedJoins() == listOf(FeedTest.PARTY) }

        activity.tab(R.id.profileFragment)
        assertTrue(activity.shown() is ProfileFragment)
        assertEquals("Google User", activity.text(R.id.profile_name))
        assertEquals(app.getString(R.string.upgrade_to_pro), activity.text(R.id.upgrade_text))
        assertEquals(View.GONE, activity.view().findViewById<View>(R.id.vip_badge).visibility)
        val strip = activity.view().findViewById<RecyclerView>(R.id.tag_recycler_view)
        // The order matters below: index 2 in this list is Liked, the tag the next click selects.
        assertEquals(listOf("My Templates", "Templates", "Liked", "Used", "Archive"), (strip.adapter as TagsAdapter).items.map { it.name })

        // the liked tag shows the liked template, and stays selected over a pause
        val grid = activity.view().findViewById<RecyclerView>(R.id.template_recycler_view)
        fun shownTemplates() = (grid.adapter as ExoPlayerAdapter).items.map { it.template.id }
        strip.holderAt(2).itemView.performClick()
        idleUntil("the liked template") { shownTemplates() == listOf(FeedTest.PARTY) }
        // Pausing and resuming must keep the Liked tag selected, so the same single-template
        // condition is polled again afterwards.
        controller.pause().resume()
        idleUntil("the liked template again") { shownTemplates() == listOf(FeedTest.PARTY) }

        grid.holderAt(0).itemView.performClick()
        // Tapping a grid card starts an activity with the template id in the INTENT_TEMPLATE
        // extra; nextStartedActivity also removes that intent from the queue.
        assertEquals(FeedTest.PARTY, shadowOf(activity).nextStartedActivity.getStringExtra("INTENT_TEMPLATE"))
        // Tapping the like bar of an already liked card removes its join, so the liked list
        // becomes empty.
        grid.holderAt(0).itemView.findViewById<View>(R.id.like_bar).performClick()
        idleUntil("the unlike") { likedJoins().isEmpty() }

        // a pro user gets the badge; the button opens the subscription screen
        ViewModelProviders.of(activity, ViewModelFactory(app)).get(FragmentActivityViewModel::class.java).applyPromo("WELCOME7")
        idleUntil("the pro header") { activity.view().findViewById<View>(R.id.vip_badge).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.pro_user), activity.text(R.id.upgrade_text))
        activity.view().findViewById<View>(R.id.upgade_btn).performClick()
        idle()
        assertEquals(R.id.subscriptionFragment, activity.navController.currentDestination?.id)
    }

    @Test
    fun profileGridPlaysTheTopTemplateOfEachColumnAndAFailedVideoCanBeTriedAgain() {
        val activity = launch(R.id.feedFragment).get()
        logIn(activity)
        idleUntil("the feed") { (activity.view().findViewById<RecyclerView>(R.id.template_recycler_view).adapter?.itemCount ?: 0) == 3 }
        // the user's templates: two served ones and an older one whose video the server has lost
        val media = StandInApp.backend.baseUrl.replace("api/v1/", "media/")
        val lost = Template("lost", name = "Lost", previewImg = JsonObject().apply { addProperty("720", media + "t_party.png") },
            previewVideo = JsonObject().apply { addProperty("720", media + "lost.mp4") })
        // The lost template gets its own row in the templates table, and all three ids are joined
        // to the uid + _my_template tag, so the profile grid lists exactly three cards.
        runBlocking {
            app.db.templateDao().insert(lost)
            for (id in listOf(FeedTest.BIRTHDAY, FeedTest.PARTY, lost.id))
                app.db.templateTagJoinDao().insert(TemplateTagJoin(id, app.currentUid + "_my_template"))
        }
        activity.tab(R.id.profileFragment)
        val grid = activity.view().findViewById<RecyclerView>(R.id.template_recycler_view)
        idleUntil("my templates") { grid.adapter?.itemCount == 3 }
        // The player on a card's PlayerView, or null while the card has no view holder or its view
        // has no player attached.
        fun player(position: Int) = grid.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<PlayerView>(R.id.player_view)?.player

        // scrolling stops with both columns' top templates fully shown: both play (the stand-in answers one request at
        // a time: held, it keeps their short videos loading, which would otherwise soon end and each play the next one)
        synchronized(StandInApp.backend) {
            // Scrolling down 5 pixels and smoothly back up 5 leaves the grid at its top but ends
            // with a scroll that settles, so both top cards are fully shown when it stops.
            grid.scrollBy(0, 5)
            grid.smoothScrollBy(0, -5)
            idleUntil("two videos") { player(0) != null && player(1) != null }
        }

        // a video that can't be downloaded leaves its card as it was, and a new tap tries again
        val card = grid.holderAt(2).itemView
        card.findViewById<View>(R.id.template_play).performClick()
        // The progress bar going away marks the end of the failed download; the play button must
        // then be visible again so the user can retry.
        idleUntil("the failed download") { card.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.template_play).visibility)
        card.findViewById<View>(R.id.template_play).performClick()
        // Checked right after the second tap without idling, so the player must be attached as
        // soon as the tap is handled.
        assertNotNull(player(2))
    }

    /**
     * Template ids joined to the current user's uid + _liked tag; runBlocking lets the test call
     * the DAO and wait for the list on its own thread.
     */
    private fun likedJoins() = runBlocking { app.db.templateTagJoinDao().getJoinUsingTagId(app.currentUid + "_liked") }.map { it.templateId }

    @Test
    fun loginWithGoogleUpgradesAnonymousUserAndAnswersTheCaller() {
        // Saved before login: upgrading the anonymous user must keep this uid instead of creating
        // another user.
        val anonymousUid = app.currentUid
        val activity = launch(R.id.feedFragment).get()
        activity.tab(R.id.profileFragment)
        // While signed out, opening the profile starts the login screen for result instead; the
        // request is read here and its intent is replayed by loginScreen.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FragmentActivity.LOGIN_CODE, request.requestCode)

        val login = loginScreen(request.intent)
        assertEquals(6, login.findViewById<RecyclerView>(R.id.rv_login_features).adapter!!.itemCount)
        login.findViewById<View>(R.id.tv_login_google).performClick()
        answerSignIn(login)
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        idleUntil("the logged-in user") { app.isLoggedIn() && app.userLiveData.value?.email != null }
        assertEquals(anonymousUid, app.currentUid)
        assertEquals("google.user@example.com", app.userLiveData.value?.email)

        // The login screen was built as a separate activity, so its result code and intent are
        // delivered to the caller by hand; the caller should then show the profile.
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        idle()
        assertTrue(activity.shown() is ProfileFragment)
    }

    @Test
    fun loginInNavGraphMovesToSubscription() {
        // Opened as a destination in FragmentActivity's nav graph rather than in
        // FragmentHolderActivity, so a successful sign-in moves on to the subscription destination
        // instead of finishing an activity.
        val activity = launch(R.id.loginFragment).get()
        assertTrue(activity.shown() is LoginFragment)
        activity.view().findViewById<View>(R.id.tv_login_google).performClick()
        answerSignIn(activity)
        idle()
        assertEquals(R.id.subscriptionFragment, activity.navController.currentDestination?.id)

        // back on the login page, a second tap says so (the login's own snackbar may still show) and leaves the page usable
        activity.navController.popBackStack()
        idle()
        activity.view().findViewById<View>(R.id.tv_login_google).performClick()
        // findViewsWithText searches the whole decor view for the message, so the second snackbar
        // is found even while the first snackbar_text view still holds the login's earlier text.
        idleUntil("the snackbar") {
            ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, app.getString(R.string.already_logged_in), View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
        }
        // After the refused second tap, the progress layout is hidden and the Google button stays
        // enabled.
        assertEquals(View.GONE, activity.view().findViewById<View>(R.id.progress_layout).visibility)
        assertTrue(activity.view().findViewById<View>(R.id.tv_login_google).isEnabled)
    }

    @Test
    fun googleAccountOfAnotherUserSignsInWithItsCredential() {
        val settings = launch(R.id.settingsFragment).get()
        logIn(settings)
        // The Google account's uid, kept to compare against the uid after the second sign-in.
        val googleUid = app.currentUid
        app.logout()
        // logout must leave a fresh anonymous user whose uid differs from the Google one; the
        // polled condition checks all three parts.
        idleUntil("a new anonymous user") { app.isAnonymous() && app.userLiveData.value != null && app.currentUid != googleUid }

        // Asks FragmentHolderActivity to start the login screen for request code 1 from the
        // settings activity; the started intent is then read from the settings shadow.
        FragmentHolderActivity.withLoginFragment(1, settings)
        val login = loginScreen(shadowOf(settings).nextStartedActivityForResult.intent)
        login.findViewById<View>(R.id.tv_login_google).performClick()
        answerSignIn(login)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Success means currentUid is googleUid again, not the anonymous uid created by the
        // logout.
        idleUntil("the Google account's user") { app.isLoggedIn() && app.currentUid == googleUid }
    }

    @Test
    fun cancelledSignInShowsMessageAndSkipGoesBack() {
        val settings = launch(R.id.settingsFragment).get()
        FragmentHolderActivity.withLoginFragment(1, settings)
        val login = loginScreen(shadowOf(settings).nextStartedActivityForResult.intent)
        login.findViewById<View>(R.id.tv_login_google).performClick()
        // The Google sign-in request the login screen started is answered with RESULT_CANCELED and
        // no data.
        val signIn = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(app.getString(R.string.login_cancelled), snackbarText(login))
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress_layout).visibility)
        // A cancelled sign-in leaves the login screen open with the progress layout hidden, so the
        // user can try again or skip.
        assertFalse(login.isFinishing)

        login.findViewById<View>(R.id.tv_login_skip).performClick()
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).resultCode)
    }

    @Test
    fun anonymousSignInEndingOnLoginScreenAnswersTheCaller() {
        val settings = launch(R.id.settingsFragment).get()
        FragmentHolderActivity.withLoginFragment(1, settings)
        val login = loginScreen(shadowOf(settings).nextStartedActivityForResult.intent)

        // Signing out of FirebaseAuth directly while the login screen is open; the screen is
        // expected to finish with RESULT_OK without any button being tapped.
        FirebaseAuth.getInstance().signOut()
        idleUntil("the login screen's answer") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
    }

    @Test
    fun settingsRowsFollowTheUser() {
        val activity = launch(R.id.settingsFragment).get()
        installOtherApp(activity)
        assertTrue(activity.shown() is SettingsFragment)
        // While signed out, the logout row reads Login, and the developer mode and live chat rows
        // are hidden.
        assertEquals(app.getString(R.string.login), activity.text(R.id.logout_text))
        assertEquals(View.GONE, activity.view().findViewById<View>(R.id.settings_dev_mode).visibility)
        assertEquals(View.GONE, activity.view().findViewById<View>(R.id.live_chat).visibility)

        // Clicks a row, waits until it has started an activity, then returns that intent; peek
        // leaves the intent queued, while nextStartedActivity removes it so the next tap sees only
        // its own.
        fun tap(id: Int): Intent? {
            activity.view().findViewById<View>(id).performClick()
            idleUntil("what row ${activity.resources.getResourceEntryName(id)} opens") { shadowOf(activity).peekNextStartedActivity() != null }
            return shadowOf(activity).nextStartedActivity
        }
        // Privacy, terms and the three social rows each open an ACTION_VIEW intent.
        for (id in listOf(R.id.settings_privacy, R.id.settings_tos, R.id.social_fb, R.id.social_insta, R.id.social_web))
            assertEquals(Intent.ACTION_VIEW, tap(id)!!.action)
        assertEquals("mailto", tap(R.id.settings_apply_designer)!!.data?.scheme)
        // The bug report text must include the current uid.
        assertTrue(tap(R.id.settings_report_bug)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.currentUid!!))
        // The share row starts a chooser; the shared text is the EXTRA_TEXT of the intent wrapped
        // in its EXTRA_INTENT.
        fun shared() = tap(R.id.settings_share_app)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Signed out, the shared text is the referral share string formatted with a fixed link
        // that carries no user.
        assertEquals(app.getString(R.string.referral_share_text, "https://i.app.example/wMv3"), shared())

        activity.view().findViewById<View>(R.id.settings_clear_cache).performClick()
        idle()
        assertEquals(app.getString(R.string.cache_clear_message), snackbarText(activity))

        // the login row logs in; then it logs out, and sharing carries the user's referral link
        activity.view().findViewById<View>(R.id.settings_logout).performClick()
        logInFrom(activity)
        assertEquals(app.getString(R.string.logout), activity.text(R.id.logout_text))
        assertEquals("google.user@example.com", activity.text(R.id.user_email))
        // After login the link carries invitedBy with the uid; %3D is the URL-encoded equals sign.
        assertTrue(shared().contains("invitedBy%3D" + app.currentUid))

        activity.view().findViewById<View>(R.id.referral_banner).performClick()
        idle()
        assertEquals(R.id.referralFragment, activity.navController.currentDestination?.id)
        activity.navController.popBackStack()
        idle()

        activity.view().findViewById<View>(R.id.settings_logout).performClick()
        // Logging out leaves an anonymous user again, and the row goes back to reading Login.
        idleUntil("the anonymous user") { app.isAnonymous() && app.userLiveData.value != null }
        assertEquals(app.getString(R.string.login), activity.text(R.id.logout_text))
    }

    @Test
    fun developerAndPremiumRows() {
        val activity = launch(R.id.settingsFragment).get()
        logIn(activity)
        // Marks the user as a developer on the backend; refetchUser below reloads the user so the
        // app can see the flag.
        StandInApp.backend.setDeveloper(app.currentUid!!)
        ViewModelProviders.of(activity, ViewModelFactory(app)).get(FragmentActivityViewModel::class.java).applyPromo("WELCOME7")
        idleUntil("the premium user") { app.isPremiumMode() }
        app.refetchUser()
        idleUntil("the developer rows") { activity.view().findViewById<View>(R.id.settings_dev_mode).visibility == View.VISIBLE }

        // developer mode is saved and the feed order refreshed
        val order = app.appRepository.templateOrder.value
        activity.view().findViewById<Switch>(R.id.dev_mode_switch).isChecked = true
        // Checked without idling, so the preference is written as the switch changes.
        assertEquals(true, UserPreference.IsDev.getValue(app, false))
        idleUntil("the refreshed order") { app.appRepository.templateOrder.value !== order }

        // the backend row sets another base
        val other = Backend().start(0)
        // The finally block stops the second backend even when an assertion inside fails.
        try {
            activity.view().findViewById<View>(R.id.settings_backend).performClick()
            // The backend row opens an AlertDialog; its text field takes the new base and the
            // positive button applies it.
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            dialog.findViewById<EditText>(R.id.et_backend).setText(other.baseUrl)
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(other.baseUrl, app.getBackendBase())
            assertEquals(app.getString(R.string.backend_s, other.baseUrl), activity.text(R.id.current_backend))
        } finally {
            other.stop()
        }

        // By this point the live chat row is visible, and tapping it starts ZopimChatActivity.
        assertEquals(View.VISIBLE, activity.view().findViewById<View>(R.id.live_chat).visibility)
        activity.view().findViewById<View>(R.id.live_chat).performClick()
        assertEquals(ZopimChatActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun darkModeIsSavedAndRecreatesTheScreenDark() {
        val controller = launch(R.id.settingsFragment)
        controller.get().view().findViewById<Switch>(R.id.dark_mode_switch).isChecked = true
        idle()
        assertEquals(true, UserPreference.IsDarkMode.getValue(app, false))
        // The activity is read from the controller again after idle, because the check is that the
        // screen came back dark with the switch still on.
        val recreated = controller.get()
        assertTrue(recreated.view().findViewById<Switch>(R.id.dark_mode_switch).isChecked)
        // Resolves windowBackground in a theme; resolveRefs set to true follows references, so
        // data holds the final color value.
        fun background(theme: android.content.res.Resources.Theme) =
            TypedValue().also { theme.resolveAttribute(android.R.attr.windowBackground, it, true) }.data
        // The cast needs the window background to be a ColorDrawable; its color must match
        // QuaremexDark's background and differ from QuaremexLight's.
        val window = (recreated.window.decorView.background as ColorDrawable).color
        assertEquals(background(ContextThemeWrapper(app, R.style.QuaremexDark).theme), window)
        assertNotEquals(background(ContextThemeWrapper(app, R.style.QuaremexLight).theme), window)
    }
}
