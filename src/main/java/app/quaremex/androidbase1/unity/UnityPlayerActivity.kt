/*
 * Hosts a DLUnityView inside an AppCompat activity and forwards lifecycle callbacks, memory
 * warnings, configuration and focus changes, and input events to it. The view is created once in
 * onCreate from the application object. Every later callback uses a null-safe call, so while
 * mUnityPlayer is null each event falls back to default Activity handling. Key, touch and generic
 * motion events go to injectEvent first, except the first press of the back key, which goes to
 * onBackPressed.
 */
package app.quaremex.androidbase1.unity

import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.appcompat.app.AppCompatActivity

import app.quaremex.androidbase1.space.quaremex.QuaremexApplication

import timber.log.Timber

open class UnityPlayerActivity : AppCompatActivity() {
    /**
     * Only this class or a subclass can set it; a subclass that assigns it before calling
     * super.onCreate skips the creation below.
     */
    var mUnityPlayer: DLUnityView? = null
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(mUnityPlayer == null) {
            // The cast throws ClassCastException if the Application is any class other than
            // QuaremexApplication.
            val application = application as QuaremexApplication
            val unityPlayer = DLUnityView(application, this)

            mUnityPlayer = unityPlayer
            Timber.v("UnityPlayerActivity Initiating Unity, hardware acceleration: ${unityPlayer.isHardwareAccelerated}")
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Replacing the stored intent makes later getIntent calls return the newest intent instead
        // of the one that launched the activity.
        setIntent(intent)
    }

    override fun onDestroy() {
        // The view is quit before the activity's own teardown runs.
        mUnityPlayer?.quit()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        mUnityPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Any exception from resume is logged and swallowed, so the activity still finishes
            // resuming.
            mUnityPlayer?.resume()
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.w(e)
        }
    }

    override fun onStart() {
        super.onStart()
        mUnityPlayer?.start()
    }

    override fun onStop() {
        super.onStop()
        mUnityPlayer?.stop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mUnityPlayer?.lowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the RUNNING_CRITICAL level is forwarded; other trim levels reach the super call
        // alone.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer?.lowMemory()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mUnityPlayer?.configurationChanged(newConfig)
    }

    // Notify Unity of the focus change.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        mUnityPlayer?.windowFocusChanged(hasFocus)
    }

    // Force event injection by overriding dispatchKeyEvent().
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // ACTION_MULTIPLE events go straight to injectEvent, falling back to normal dispatch when
        // the view is null; other actions dispatch normally and reach onKeyDown or onKeyUp.
        if (event.action == KeyEvent.ACTION_MULTIPLE) return mUnityPlayer?.injectEvent(event) ?: super.dispatchKeyEvent(event)

        return super.dispatchKeyEvent(event)
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = mUnityPlayer?.injectEvent(event) ?: super.onKeyUp(keyCode, event)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A repeatCount of 0 limits onBackPressed to the first back press; auto-repeats of a held
        // back key fall through to injectEvent.
        if (KeyEvent.KEYCODE_BACK == keyCode && 0 == event.repeatCount) {
            onBackPressed()
            return true
        }

        return mUnityPlayer?.injectEvent(event) ?: super.onKeyDown(keyCode, event)
    }

    /**
     * injectEvent's result is returned as whether the touch was consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = mUnityPlayer?.injectEvent(event) ?: super.onTouchEvent(event)

    override fun onGenericMotionEvent(event: MotionEvent): Boolean = mUnityPlayer?.injectEvent(event) ?: super.onGenericMotionEvent(event)
}
