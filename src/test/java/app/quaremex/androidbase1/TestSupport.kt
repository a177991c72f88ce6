package app.quaremex.androidbase1

import android.os.Looper
import app.quaremex.androidbase1.utils.CacheHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs what is due on the paused main looper, without moving its clock, until [done] holds; background work runs
 * on real threads meanwhile.
 */
fun waitFor(what: String = "the condition", seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Runs the paused main looper up to [seconds]; true once [condition] holds. */
fun idleUntil(seconds: Int = 20, condition: () -> Boolean): Boolean {
    repeat(seconds * 4) {
        if (condition()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(50)
    }
    return condition()
}

/**
 * The app once started: its auth listener has signed in (anonymously) and logged the Firebase uid in
 * to the backend stand-in, and its start-up feed orders are loaded and cached.
 */
fun startApp(): QuaremexApp {
    val app = RuntimeEnvironment.getApplication() as QuaremexApp
    waitFor {
        app.auth.uid != null && app.userLiveData.value?.uid == app.auth.uid &&
            CacheHelper.readFromCache(app, "tag_order").isNotEmpty() &&
            CacheHelper.readFromCache(app, "template_order").isNotEmpty()
    }
    return app
}

/** The backend stand-in's seed ids (stubs/backend/seed.json). */
object Seed {
    const val BIRTHDAY_TAG = "5f1a00000000000000000001"
    const val PARTY_TAG = "5f1a00000000000000000002"
    const val QUOTES_TAG = "5f1a00000000000000000003"
    const val BIRTHDAY = "5f1c00000000000000000001"   // tags birthday, party
    const val PARTY = "5f1c00000000000000000002"      // tag party
    const val QUOTE = "5f1c00000000000000000003"      // tags quotes, premium; has a purchase sku
    const val TITLE = "5f1c00000000000000000011"      // sub-template
    const val CAPTION = "5f1c00000000000000000012"    // sub-template
}
