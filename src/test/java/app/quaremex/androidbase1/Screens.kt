package app.quaremex.androidbase1

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.KickoffActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Small helpers shared by the screen tests.

fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper (network answers arrive from other threads) until [done] holds. */
fun idleUntil(what: String, done: () -> Boolean) {
    repeat(300) {
        idle(100)
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Each test starts signed out (StandInApp): the app signs in anonymously. */
fun startSignedOut(): QuaremexApp {
    val app = RuntimeEnvironment.getApplication() as QuaremexApp
    idleUntil("the anonymous user") { app.isAnonymous() && app.userLiveData.value != null }
    return app
}

/** Answers the sign-in screen that [activity] (or one of its fragments) started, as the FirebaseUI stand-in does. */
fun answerSignIn(activity: Activity) {
    val request = shadowOf(activity).nextStartedActivityForResult
    val signIn = Robolectric.buildActivity(KickoffActivity::class.java, Intent(request.intent)).create().get()
    shadowOf(activity).receiveResult(request.intent, shadowOf(signIn).resultCode, shadowOf(signIn).resultIntent)
}

/** "Login with Google" on the login screen that [caller] opened (FragmentHolderActivity); its result goes back to [caller]. */
fun logInFrom(caller: Activity) {
    val request = shadowOf(caller).nextStartedActivityForResult
    val holder = Robolectric.buildActivity(FragmentHolderActivity::class.java, Intent(request.intent)).setup().get()
    holder.findViewById<View>(R.id.tv_login_google).performClick()
    answerSignIn(holder)
    val app = caller.application as QuaremexApp
    idleUntil("the logged-in user") { app.isLoggedIn() && app.userLiveData.value?.email != null }
    shadowOf(caller).receiveResult(request.intent, shadowOf(holder).resultCode, shadowOf(holder).resultIntent)
    idle()
}

fun logIn(caller: AppCompatActivity) {
    FragmentHolderActivity.withLoginFragment(1, activity = caller)
    logInFrom(caller)
}

fun RecyclerView.holderAt(position: Int): RecyclerView.ViewHolder {
    scrollToPosition(position)
    idleUntil("row $position") { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!
}

/** The destination fragment FragmentActivity's nav host shows. */
fun AppCompatActivity.shown(): Fragment? =
    (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).childFragmentManager.primaryNavigationFragment

val AppCompatActivity.navController get() = (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController

/** An app on the device that takes web links, mails and shares (Robolectric has none). */
fun installOtherApp(activity: Activity) {
    val pm = shadowOf(activity.packageManager)
    val other = ComponentName("other.app", "other.app.Main")
    pm.addActivityIfNotPresent(other)
    pm.addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT) })
    pm.addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
    pm.addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
}
