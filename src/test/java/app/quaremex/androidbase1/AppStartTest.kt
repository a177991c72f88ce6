/*
 * Runs the app's start-up paths under Robolectric with StandInApp as the application: anonymous
 * sign-in and loading of the backend user, the splash screen's choice between onboarding and the
 * profile tab, the onboarding pager's login and go-pro pages, and the main screen's routing by its
 * extras and by token expiry. Each test reads the running QuaremexApp through app and waits with
 * idleUntil for its authState and userLiveData before asserting, because the user is posted after
 * the auth state changes. Started activities are not run; their intents are read back from the
 * starting activity's shadow.
 */
package app.quaremex.androidbase1

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.viewpager.widget.ViewPager
import app.quaremex.androidbase1.fragments.LoginFragment
import app.quaremex.androidbase1.fragments.onboard.OnboardItemFragment
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.auth.AuthState
import com.firebase.ui.auth.KickoffActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class AppStartTest {
    /**
     * A getter rather than a stored value, so every read returns the application Robolectric
     * created for the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as QuaremexApp

    @Test
    fun appSignsInAnonymouslyAndLoadsTheBackendUser() {
        assertTrue(userLoaded(AuthState.Anonymous))
        val user = app.userLiveData.value!!
        // The posted backend user must carry the Firebase uid of the anonymous account and a token
        // that has not expired.
        assertEquals(FirebaseAuth.getInstance().uid, user.uid)
        assertTrue(!user.isTokenExpired())
        assertEquals(StandInApp.backend.baseUrl, app.getBackendBase())
    }

    @Test
    fun splashOpensOnboardingOnFirstRunAndSeedsTheDatabase() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash starts its next screen after asynchronous work, so the test waits until an
        // intent is queued; nextStartedActivity below then removes it from the queue.
        assertTrue(idleUntil { shadowOf(splash).peekNextStartedActivity() != null })
        assertEquals(OnBoardActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        // Database seeding finishes separately from the navigation; DBContentInitialized reads
        // false while unset, so the wait ends only once seeding has stored true.
        assertTrue(idleUntil { UserPreference.DBContentInitialized.getValue(app, false) as Boolean })
        assertTrue(runBlocking { app.db.tagDao().getTags() }!!.isNotEmpty())
    }

    @Test
    fun splashOpensTheProfileTabForALoggedInUserWithSavedProjects() {
        // With onboarding marked as seen, the splash has to choose among the logged-in
        // destinations instead of OnBoardActivity.
        UserPreference.IsFirstTimeOnboard.setValue(app, false)
        // A returning user signed in with Google
        Robolectric.buildActivity(KickoffActivity::class.java).create()
        assertTrue(userLoaded(AuthState.LoggedIn))
        runBlocking {
            // A template joined to the tag made from the current uid plus "_my_template" is what
            // makes this user count as having saved projects.
            app.db.templateDao().insert(Template("saved"))
            app.db.templateTagJoinDao().insert(TemplateTagJoin("saved", app.currentUid + "_my_template"))
        }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(idleUntil { shadowOf(splash).peekNextStartedActivity() != null })
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(FragmentActivity::class.java.name, next.component?.className)
        assertEquals(R.id.profileFragment, next.getIntExtra(FragmentActivity.FRAGMENT_TO_SHOW_DEFAULT, 0))
        assertEquals("Loading awesome templates...", splash.findViewById<TextView>(R.id.progress_text).text.toString())
        // A later post of the same user opens nothing more
        app.updateUser(app.userLiveData.value)
        // Posting the same user again must start nothing more; the wait with a never-true
        // condition lets the post be handled before the queue is checked.
        idleUntil(2) { false }
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun onboardingLoginMovesToGoProWhoseCtaOpensTheSubscription() {
        assertTrue(userLoaded(AuthState.Anonymous))
        val onboard = Robolectric.buildActivity(OnBoardActivity::class.java).setup().get()
        val pager = onboard.findViewById<ViewPager>(R.id.onboard_pager)
        // The pager holds five pages: skip moves to index 3, where the login page is resumed, and
        // a completed sign-in moves on to index 4, where the try-free button shows.
        assertEquals(5, pager.adapter!!.count)
        onboard.findViewById<View>(R.id.skipButton).performClick()
        idleUntil(1) { false }
        assertEquals(3, pager.currentItem)
        // Google sign-in from the login page, answered by the sign-in screen
        onboard.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().single { it.isResumed }
            .requireView().findViewById<View>(R.id.tv_login_google).performClick()
        // Only the visible page's fragment is resumed, so single finds the login page. The Google
        // button starts sign-in for a result; its intent is replayed into KickoffActivity and that
        // activity's result code and data are handed back, as the system would.
        val signIn = shadowOf(onboard).nextStartedActivityForResult
        val answer = shadowOf(Robolectric.buildActivity(KickoffActivity::class.java, Intent(signIn.intent)).create().get())
        shadowOf(onboard).receiveResult(signIn.intent, answer.resultCode, answer.resultIntent)
        idleUntil(1) { false }
        assertEquals(4, pager.currentItem)
        assertEquals(View.VISIBLE, onboard.findViewById<View>(R.id.try_free_button).visibility)
        onboard.supportFragmentManager.fragments.filterIsInstance<OnboardItemFragment>().single { it.isResumed }
            .requireView().findViewById<View>(R.id.ctaButton).performClick()
        val next = shadowOf(onboard).nextStartedActivity
        assertEquals(FragmentActivity::class.java.name, next.component?.className)
        assertEquals(R.id.subscriptionFragment, next.getIntExtra(FragmentActivity.FRAGMENT_TO_SHOW_DEFAULT, 0))
        assertEquals("onboard_cta", next.getStringExtra(FragmentActivity.FRAGMENT_OPEN_ACTION_BUTTON))
        // Finishing onboarding stores false; reading with true as the default makes an unset
        // preference fail this check.
        assertEquals(false, UserPreference.IsFirstTimeOnboard.getValue(app, true))
        assertTrue(userLoaded(AuthState.LoggedIn))
    }

    @Test
    fun mainScreenRoutesByItsExtrasAndSendsAnonymousProfileToLogin() {
        assertTrue(userLoaded(AuthState.Anonymous))
        val intent = Intent(app, FragmentActivity::class.java)
            .putExtra(FragmentActivity.FRAGMENT_TO_SHOW_DEFAULT, R.id.subscriptionFragment)
        val main = Robolectric.buildActivity(FragmentActivity::class.java, intent).setup().get()
        val nav = main.findNavController(R.id.fragment_container)
        val bottomBar = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(R.id.subscriptionFragment, nav.currentDestination?.id)
        nav.navigate(R.id.loginFragment)
        assertEquals(View.GONE, bottomBar.visibility)
        // Back from login lands on the feed, not on the subscription screen that was shown first.
        main.onBackPressed()
        assertEquals(R.id.feedFragment, nav.currentDestination?.id)
        assertEquals(View.VISIBLE, bottomBar.visibility)
        // An anonymous user choosing the profile tab is sent to FragmentHolderActivity for a
        // result while the feed stays current; only a RESULT_OK answer moves navigation to the
        // profile.
        bottomBar.selectedItemId = R.id.profileFragment
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(FragmentHolderActivity::class.java.name, login.intent.component?.className)
        assertEquals(R.id.feedFragment, nav.currentDestination?.id)
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        assertEquals(R.id.profileFragment, nav.currentDestination?.id)
    }

    @Test
    fun mainScreenRefetchesAUserWhoseTokenExpired() {
        assertTrue(userLoaded(AuthState.Anonymous))
        // A tokenExpiry of 1 makes the posted copy count as expired before the main screen opens.
        val expired = app.userLiveData.value!!.copy(tokenExpiry = 1)
        app.updateUser(expired)
        idleUntil(1) { false }
        val main = Robolectric.buildActivity(FragmentActivity::class.java, Intent(app, FragmentActivity::class.java)
            .putExtra(FragmentActivity.FRAGMENT_TO_SHOW_DEFAULT, R.id.feedFragment)).setup()
        // Opening the main screen has to fetch a new user: a different token that is no longer
        // expired.
        assertTrue(idleUntil { app.userLiveData.value?.let { it.token != expired.token && !it.isTokenExpired() } == true })

        // also on a later resume, once the first has handled the screen's extra
        val again = app.userLiveData.value!!.copy(tokenExpiry = 1)
        // The second expiry is caught on a later resume, after the first pass has already used up
        // the screen's extra.
        app.updateUser(again)
        idleUntil(1) { false }
        main.pause().resume()
        assertTrue(idleUntil { app.userLiveData.value?.let { it.token != again.token && !it.isTokenExpired() } == true })
    }

    /** The user is posted after the auth state is set: wait for both. */
    private fun userLoaded(state: AuthState) = idleUntil { app.authState == state && app.userLiveData.value != null }
}
