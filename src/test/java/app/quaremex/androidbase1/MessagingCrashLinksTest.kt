/*
 * Robolectric tests, run against StandInApp, of four app features: the messaging service that
 * stores and uploads its token and turns pushes into notifications, the uncaught-exception handler
 * that exits and schedules a restart into the splash, the crash screen's four options, and links
 * in both directions between templates, referrers and promo codes. Each test drives real
 * activities and services, then polls with idleUntil for work the app finishes asynchronously.
 * Private helpers build FCM messages, read the restart alarm, turn System.exit into a returned
 * status and open links through DynamicLinkHelper into the preferences the app reads.
 */
package app.quaremex.androidbase1

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.fragments.ReferralFragment
import app.quaremex.androidbase1.utils.DynamicLinkHelper
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.getPref
import app.quaremex.androidbase1.utils.auth.AuthState
import app.quaremex.androidbase1.viewmodels.FragmentActivityViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory
import com.firebase.ui.auth.KickoffActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPendingIntent
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class MessagingCrashLinksTest {
    /**
     * Read on each access rather than stored, so every test sees the application Robolectric
     * created for it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as QuaremexApp

    @Test
    fun messagingStoresAndUploadsTheTokenAndShowsNotifications() {
        // The token is uploaded for the current uid, so an anonymous user must exist first.
        assertTrue(userLoaded(AuthState.Anonymous))
        val service = Robolectric.buildService(QuaremexMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", UserPreference.FcmToken.getValue(app, ""))
        // The local store is written at once, while the upload finishes later, hence the poll on
        // the backend's record for this uid.
        assertTrue(idleUntil { StandInApp.backend.fcmToken(app.currentUid!!) == "fcm-token-1" })

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A data message carrying the quaremex key: its title becomes the notification's, and with
        // type url a tap opens the given link.
        service.onMessageReceived(message("quaremex" to "1", "title" to "New templates", "body" to "Have a look",
            "type" to "url", "link" to "https://links.example/new"))
        val data = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.default_notification_channel_id), data.channelId)
        assertEquals("New templates", data.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The saved intent of the content PendingIntent carries the link as its data Uri.
        assertEquals(Uri.parse("https://links.example/new"), shadowOf(data.contentIntent).savedIntent.data)

        // Keys with the gcm.n. prefix carry a notification payload rather than quaremex data, so
        // this exercises the other branch.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "World"))
        // single() still holds after a second message, so this notification takes the place of the
        // first.
        val shown = notifications.allNotifications.single()
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("World", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Without a link, a tap opens FragmentActivity.
        assertEquals(FragmentActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun crashRestartsAtTheSplashWhichOpensTheCrashScreen() {
        // The installed default handler is called directly; trapExit stops its System.exit and
        // returns the status it asked for.
        val exit = trapExit {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        }
        assertEquals(0, exit)
        // The handler leaves an alarm behind whose PendingIntent relaunches the app.
        val restart = scheduledRestart()
        assertTrue(restart.isImmutable)
        assertEquals(SplashActivity::class.java.name, restart.savedIntent.component?.className)

        // Started with the restart intent, the splash shows the global error toast, forwards to
        // CrashActivity and finishes itself.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, restart.savedIntent).setup().get()
        assertEquals(app.getString(R.string.global_error_message), ShadowToast.getTextOfLatestToast())
        assertEquals(CrashActivity::class.java.name, shadowOf(splash).nextStartedActivity?.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun crashInTheBackgroundGoesOnToTheRuntimesHandler() {
        // Once the app is marked as in the background, the handler passes the very same exception
        // object on, which StandInApp records as runtimeCrash.
        app.onMoveToBackground()
        val crash = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, StandInApp.runtimeCrash)
    }

    @Test
    fun crashScreenOptionsRestartUpdateContactAndReset() {
        // A browser and a mail app to answer the update and contact options
        val pm = shadowOf(app.packageManager)
        for ((name, filter) in listOf(
            "Browser" to IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") },
            "Mail" to IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })) {
            val component = ComponentName("example.$name", "example.$name.Main")
            pm.addActivityIfNotPresent(component)
            // Implicit intents started with startActivity only match filters that list
            // CATEGORY_DEFAULT, so each filter gets it before registration.
            pm.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // A stored preference before the screen opens gives the reset option something to clear.
        UserPreference.IsDarkMode.setValue(app, true)
        val crash = Robolectric.buildActivity(CrashActivity::class.java).setup().get()
        // The predicate never holds and the result is unused; the call is made for the queued work
        // it lets run before the list is read.
        idleUntil(1) { false }
        val options = crash.findViewById<RecyclerView>(R.id.rv_crash_options)
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // each press scrolls there and lets layout run before clicking.
        fun press(position: Int): Boolean {
            options.scrollToPosition(position)
            idleUntil(1) { false }
            return options.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }

        // Option 0, restart: it asks for exit status 0 and schedules the splash.
        assertEquals(0, trapExit { press(0) })
        assertEquals(SplashActivity::class.java.name, scheduledRestart().savedIntent.component?.className)

        press(1)
        // Option 1 opens the Play Store listing for the app's package id.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=app.quaremex.androidbase1"),
            shadowOf(crash).nextStartedActivity.data)

        press(2)
        // Option 2 starts a mailto SENDTO whose subject names the crash.
        val mail = shadowOf(crash).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val subject = mail.getStringExtra(Intent.EXTRA_SUBJECT)!!
        assertTrue(subject, subject.contains("My app has crashed"))

        // Option 3 resets: both preference stores, getPref's and QuaremexConfiguration's, end up
        // empty, then comes the same exit and restart.
        assertEquals(0, trapExit { press(3) })
        assertTrue(getPref(app).all.isEmpty())
        assertTrue(QuaremexConfiguration.getPref(app).all.isEmpty())
        assertEquals(SplashActivity::class.java.name, scheduledRestart().savedIntent.component?.className)
    }

    @Test
    fun incomingLinkBringsItsTemplateToTheFeedFrontAndItsPromoCodeIsAppliedAtLogin() {
        val template = Seed.PARTY
        // The deep link carries templateId, invitedBy and refc, and rides encoded in the link
        // parameter of a short-link host, which is the form the splash receives.
        val deepLink = Uri.parse("https://links.example").buildUpon().appendQueryParameter("templateId", template)
            .appendQueryParameter("invitedBy", "friend-uid").appendQueryParameter("refc", "WELCOME7").build()
        val link = Uri.parse("https://t.links.example/").buildUpon().appendQueryParameter("link", deepLink.toString()).build()
        UserPreference.IsFirstTimeOnboard.setValue(app, false)
        // a link opened in another app starts the splash
        assertEquals(SplashActivity::class.java.name, app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, link), 0).single().activityInfo.name)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        // The link is resolved asynchronously; peek leaves the started intent queued so it can be
        // taken to build the main activity.
        assertTrue(idleUntil { shadowOf(splash).peekNextStartedActivity() != null })
        assertEquals("friend-uid", UserPreference.ReferralUid.getValue(app, ""))

        val main = Robolectric.buildActivity(FragmentActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        assertTrue(idleUntil { !app.appRepository.templatesLiveData.value.isNullOrEmpty() })
        // The linked template is moved to the front of the feed.
        assertEquals(template, app.appRepository.templatesLiveData.value!!.first().template.id)

        // Kept while anonymous, applied once the user has logged in
        assertEquals("WELCOME7", UserPreference.DynamicLinkPromoCode.getValue(app, ""))
        app.initLogin(main)
        val signIn = shadowOf(main).nextStartedActivityForResult
        // The sign-in screen is built from a copy of the intent initLogin started and only
        // created; its result code and data are what handleLoginResponse gets.
        val answer = shadowOf(Robolectric.buildActivity(KickoffActivity::class.java, Intent(signIn.intent)).create().get())
        app.handleLoginResponse(answer.resultCode, answer.resultIntent) { _, _ -> }
        assertTrue(userLoaded(AuthState.LoggedIn))
        // Applying the promo code makes the user premium, after which the stored code is cleared
        // to empty.
        assertTrue(idleUntil { app.userLiveData.value?.isPremium == true })
        assertEquals("", UserPreference.DynamicLinkPromoCode.getValue(app, ""))
    }

    @Test
    fun outgoingLinksCarryTheTemplateAndReferrerAndTheFeedGeneratesThem() {
        // Creating the sign-in screen without a caller is enough to reach the logged-in state
        // awaited next.
        Robolectric.buildActivity(KickoffActivity::class.java).create()
        assertTrue(userLoaded(AuthState.LoggedIn))
        val uid = app.currentUid!!
        val main = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertTrue(idleUntil { !app.appRepository.templatesLiveData.value.isNullOrEmpty() })
        val template = app.appRepository.templatesLiveData.value!!.first().template.id
        // The feed's bulk generation stores each template's link for the user
        assertTrue(idleUntil { getPref(app).contains("tid_${template}_$uid") })
        var templateLink: String? = null
        DynamicLinkHelper.getTemplateDynamicLink(app, template, uid) { templateLink = it }
        // A link generated for this template and uid, when opened, yields both back.
        assertEquals(template to uid, opened(templateLink!!).let { it.first to it.second })

        var referralLink: String? = null
        // Generated through the activity's view model with platform android and the referral
        // fragment as source; only its uid is checked, since it names no template.
        ViewModelProviders.of(main, ViewModelFactory(app)).get(FragmentActivityViewModel::class.java)
            .generateReferralLink({ link, _ -> referralLink = link }, "android", ReferralFragment::class)
        assertTrue(idleUntil { referralLink != null })
        assertEquals(uid, opened(referralLink!!).second)
    }

    /** The template id and referral uid an opened link leaves where the app reads them. */
    private fun opened(link: String): Pair<String, String> {
        // Both values are cleared first, so whatever is read afterwards was written by this link.
        UserPreference.DynamicLinkTemplateId.setValue(app, "")
        UserPreference.ReferralUid.setValue(app, "")
        var done = false
        // receiveLink reports completion through its callback, and the values are read only after
        // it has run.
        DynamicLinkHelper.receiveLink(app, Intent(Intent.ACTION_VIEW, Uri.parse(link))) { done = true }
        assertTrue(idleUntil { done })
        return UserPreference.DynamicLinkTemplateId.getValue(app, "") as String to UserPreference.ReferralUid.getValue(app, "") as String
    }

    /**
     * The next alarm on the AlarmManager shadow; its PendingIntent's saved intent names the
     * activity the restart opens, and the call throws if no alarm was scheduled.
     */
    private fun scheduledRestart(): ShadowPendingIntent =
        shadowOf(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation)

    /**
     * Every entry becomes a string extra in the bundle RemoteMessage wraps, the form FCM delivers.
     */
    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { entries.forEach { putString(it.first, it.second) } })

    /** Runs [block] with System.exit turned into an exception; the exit status asked for, or null. */
    private fun trapExit(block: () -> Unit): Int? {
        // Stays null unless System.exit is asked for inside block.
        var status: Int? = null
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Both checkPermission overloads allow everything, so installing this manager
            // restricts nothing but exit.
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(code: Int) {
                status = code
                // Throwing stops the exit; the exception unwinds out of block to the catch below.
                throw SecurityException("exit $code")
            }
        })
        try {
            block()
        } catch (e: SecurityException) {
        } finally {
            // The previous manager is put back even if block throws something else, so later code
            // runs with normal exits.
            System.setSecurityManager(previous)
        }
        return status
    }

    /** The user is posted after the auth state is set: wait for both. */
    private fun userLoaded(state: AuthState) = idleUntil { app.authState == state && app.userLiveData.value != null }
}
