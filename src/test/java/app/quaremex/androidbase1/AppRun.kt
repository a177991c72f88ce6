package app.quaremex.androidbase1

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * The README's start command (mvn -B test -Dtest=AppRun; left out of the normal test run): starts the backend
 * stand-in (StandInApp), launches the manifest's launcher activity and follows the screens the app opens by
 * itself. On onboarding it presses the buttons a person would press to reach the main screen (skip, skip, try
 * free). For each screen it prints the activity, its fragments and the visible texts, and writes
 * target/screens/NN-name.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    private val app get() = RuntimeEnvironment.getApplication()
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var shot = 0
    private lateinit var current: ActivityController<out Activity>

    @Test
    fun run() {
        // Frames every 16 ms as the looper's clock reaches them (the unpaused choreographer of native graphics
        // does not get through the splash's animations).
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowChoreographer.setPaused(true)
        println("Backend stand-in: ${StandInApp.backend.baseUrl}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        current = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup()
        wait(1)
        show()
        // The splash opens the next screen by itself.
        follow(60)
        if (current.get() is OnBoardActivity) {
            for (button in listOf(R.id.skipButton, R.id.skipButton, R.id.try_free_button)) {
                val view = current.get().findViewById<View>(button)
                println("-- press ${(view as? TextView)?.text ?: app.resources.getResourceEntryName(button)}")
                view.performClick()
                wait(2)
                if (!follow(1)) show()
            }
        }
        // The main screen once its feed had time to load
        wait(5)
        show()
        println("Screens written to ${screens.absolutePath}")
    }

    /** Waits up to [seconds] for a screen of this app to be started; opens and shows it. */
    private fun follow(seconds: Int): Boolean {
        repeat(seconds * 5) {
            val next = shadowOf(app).nextStartedActivity
            val target = next?.component?.takeIf { it.packageName == app.packageName }
            if (target != null) {
                val previous = current
                current = Robolectric.buildActivity(Class.forName(target.className).asSubclass(Activity::class.java), next).setup()
                // As the system does: a finishing screen goes once the next one is up.
                if (previous.get().isFinishing) previous.pause().stop().destroy()
                wait(3)
                show()
                return true
            }
            wait(0)
            if (it % 25 == 24) println("   (waiting ${(it + 1) / 5} s, auth state ${(app as QuaremexApp).authState})")
        }
        return false
    }

    private fun wait(seconds: Int) {
        repeat(maxOf(1, seconds * 5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(40)
        }
    }

    private fun show() {
        val activity = current.get()
        // Robolectric draws only when asked: drawing lets scrolls (the onboarding pager's) reach their end.
        repeat(2) {
            val decor = activity.window.decorView
            decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val fragments = visibleFragments(activity).joinToString(", ") { it.javaClass.simpleName }
        val name = activity.javaClass.simpleName + if (fragments.isEmpty()) "" else " / $fragments"
        println("== Screen ${++shot}: $name")
        val decor = activity.window.decorView
        texts(decor).forEach { println("   \"$it\"") }
        val file = File(screens, "%02d-%s.png".format(shot, name.replace(" / ", "-").replace(", ", "-")))
        try {
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   -> ${file.path}")
        } catch (e: Throwable) {
            println("   (no PNG: $e)")
        }
    }

    private fun visibleFragments(activity: Activity): List<Fragment> {
        val manager = (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager ?: return emptyList()
        fun walk(fragments: List<Fragment>): List<Fragment> = fragments.filter { it.isResumed && it.isVisible }.flatMap {
            if (it is NavHostFragment) walk(it.childFragmentManager.fragments) else listOf(it) + walk(it.childFragmentManager.fragments)
        }
        return walk(manager.fragments).filter { it.view != null }
    }

    private fun texts(view: View): List<String> {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }
        return listOfNotNull(own) + (children ?: emptyList())
    }
}
