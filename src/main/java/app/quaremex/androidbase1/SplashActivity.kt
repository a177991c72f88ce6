/*
 * Shows a themed splash screen with a logo animation, then waits until the app's auth state leaves
 * UnInitialized before choosing the next screen. onCreate first checks the launch intent for a
 * crash extra and, if one is present, hands off to CrashActivity. Otherwise it runs the fade and
 * progress animation, routes two SplashViewModel LiveData feeds into the progress text, and posts
 * a 3-second delayed check. That check, directly or through the 1-second polling in
 * waitIndefinitelyForAuthStateChange, leads to onAuthStateFulFilled and then nextScreen.
 * nextScreen opens OnBoardActivity or FragmentActivity and finishes this activity, and one shared
 * handler carries every delayed step.
 */
package app.quaremex.androidbase1

import android.animation.Animator
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.utils.DynamicLinkHelper
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.observeBooleanOnce
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.auth.AuthState
import app.quaremex.androidbase1.viewmodels.SplashViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class SplashActivity : AppCompatActivity() {

    private lateinit var viewModel: SplashViewModel
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity. It holds
     * the delayed auth checks, and onDestroy clears them.
     */
    private val handler = Handler()
    private lateinit var quaremexApp: QuaremexApp
    /**
     * Kept as a field so onStop can unregister animationCallback. It stays null if the drawable
     * could not be created.
     */
    private var animatedDrawable: AnimatedVectorDrawableCompat? = null
    private val animationCallback = object :
        Animatable2Compat.AnimationCallback() {
        // When the vector animation ends, logo_base_grad fades in over 100 ms while the animated
        // logo fades out over 500 ms after a 100 ms delay. The static logo therefore takes over
        // from the animated one.
        override fun onAnimationEnd(d: Drawable?) {
            findViewById<ImageView>(R.id.splash_animated_logo).animate()
                .alpha(0f).setStartDelay(100).setDuration(500)
                .setInterpolator(AccelerateDecelerateInterpolator()).start()
            findViewById<ImageView>(R.id.logo_base_grad)
                .animate()
                .alpha(1f).setDuration(100)
                .setInterpolator(AccelerateDecelerateInterpolator()).start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing preference counts as light mode, and the cast assumes the stored value is a
        // Boolean.
        val isDarkMode = UserPreference.IsDarkMode.getValue(this, false) as Boolean
        // The theme must be set before super.onCreate, which takes the window background from it,
        // and before setContentView so the layout inflates with the chosen style.
        setTheme(if (isDarkMode) R.style.QuaremexDark else R.style.QuaremexLight)
        super.onCreate(savedInstanceState)

        intent?.extras?.let {
            // If this extra is present, it is cast to Throwable for logging, and the crash screen
            // takes the place of the splash flow.
            val logAndStopApp = it.getSerializable(getString(R.string.app_crash_key))
            logAndStopApp?.let {
                val toast = Toast.makeText(this, R.string.global_error_message, Toast.LENGTH_LONG)
                toast.show()
                toast.show()
                (application as QuaremexApp).logger.e(it as Throwable)
                startActivity(Intent(this, CrashActivity::class.java))
                finish()
                return
            }
        }
        // Hides the status bar for the whole splash.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)
        quaremexApp = application as QuaremexApp
        // The background drawable follows the same dark-mode flag as the theme. If loading fails,
        // the failure is only logged and the splash continues.
        val resId = if (isDarkMode) R.drawable.ic_splash_dark else R.drawable.ic_splash_light
        try {
            findViewById<ConstraintLayout>(R.id.root).background =
                ContextCompat.getDrawable(this, resId)
        } catch (e: Exception) {
            Timber.w(e)
        }
        try {
            //start animation
            findViewById<ImageView>(R.id.logo_base_grad).alpha = 0f
            findViewById<ImageView>(R.id.splash_animated_logo).alpha = 0f
            findViewById<ProgressBar>(R.id.logo_progress).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.logo_progress).scaleX = 1f
            findViewById<ProgressBar>(R.id.logo_progress).scaleY = 1f

            val logoAnimation =
                AnimatedVectorDrawableCompat.create(this, R.drawable.avd_logo_anim)
            animatedDrawable = logoAnimation
            // If the vector drawable could not be created, none of these animations run and both
            // logos stay at alpha 0.
            logoAnimation?.let {
                findViewById<ImageView>(R.id.splash_animated_logo).setImageDrawable(it)
                // The bar shrinks to nothing from 500 ms to 1700 ms. In parallel the animated logo
                // fades in over 1200 ms, and only when that fade ends does the vector animation
                // start and the bar become GONE.
                findViewById<ProgressBar>(R.id.logo_progress).animate()
                    .scaleX(0f).scaleY(0f)
                    .setStartDelay(500).setDuration(1200)
                    .setInterpolator(AccelerateDecelerateInterpolator()).start()
                findViewById<ImageView>(R.id.splash_animated_logo).animate()
                    .alpha(1f).setDuration(1200).setListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            it.start()
                            findViewById<ProgressBar>(R.id.logo_progress)
                                .visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                        }

                    })
                    .setInterpolator(AccelerateDecelerateInterpolator()).start()
                // Registering here lets animationCallback swap the logos once the vector animation
                // has played.
                it.registerAnimationCallback(animationCallback)
            }
        } catch (exception: Exception) {
            Timber.w("Error while running splash animation " + exception.stackTrace)
        }
        viewModel = ViewModelProviders.of(this, ViewModelFactory(quaremexApp)).get(
            SplashViewModel::class.java
        )

        // Each error is shown once and then cleared by posting null. The null value reaches this
        // observer again but is skipped by the null check.
        viewModel.errorLiveData.observe(this, Observer<String> {
            if (it != null) {
                findViewById<TextView>(R.id.progress_text).text = it
                viewModel.errorLiveData.postValue(null)
            }
        })

        viewModel.progressLiveData.observe(this, Observer<String> {
            if (it != null) {
                findViewById<TextView>(R.id.progress_text).text = it
            }
        })

        // Runs 3000 ms after onCreate. If auth is already resolved, it moves on at once. If it is
        // unresolved and the device is online, it starts polling. If it is offline, it shows a
        // message and starts polling only when the connection callback receives true.
        handler.postDelayed({
            if (quaremexApp.authState == AuthState.UnInitialized) {
                if (quaremexApp.isInternetAvailable) {
                    // wait indefinitely until fulfilled
                    waitIndefinitelyForAuthStateChange()
                } else {
                    viewModel.progressLiveData.postValue("You are not connected to internet.")
                    quaremexApp.connectionLiveData.observeBooleanOnce(true) {
                        if (it) {
                            waitIndefinitelyForAuthStateChange()
                        }
                    }
                }
            } else {
                onAuthStateFulFilled()
            }
        }, 3000)

        quaremexApp.analytics.log(Analytics.Event.SplashActivity)
    }

    override fun onStop() {
        super.onStop()
        // After this the logo swap no longer runs for this drawable.
        animatedDrawable?.unregisterAnimationCallback(animationCallback)
    }

    /**
     * The runnable re-posts itself every 1000 ms while auth is UnInitialized, posting the wait
     * message each time. When online, the earliest move on is 3000 + 1000 = 4000 ms after
     * onCreate. There is no time limit, and only onDestroy removes the pending runnable.
     */
    fun waitIndefinitelyForAuthStateChange() {
        val runnable = object : Runnable {
            override fun run() {
                if (quaremexApp.authState == AuthState.UnInitialized) {
                    viewModel.progressLiveData.postValue("Please wait while we configure app.")
                    handler.postDelayed(this, 1000)
                } else {
                    onAuthStateFulFilled()
                }
            }
        }
        handler.postDelayed(runnable, 1000)
    }

    fun onAuthStateFulFilled() {
        // A missing value counts as a first launch. The value is read before receiveLink, so the
        // callback sees the flag as it was at this call.
        val isFirstTime =
            UserPreference.IsFirstTimeOnboard.getValue(this@SplashActivity, true) as Boolean
        DynamicLinkHelper.receiveLink(this@SplashActivity, intent) {
            if (isFirstTime) {
                quaremexApp.analytics.log(Analytics.Event.SplashFirst)
                // Stores the first launch time in epoch milliseconds, then starts the first-launch
                // fetch before opening onboarding.
                UserPreference.FirstLaunchTime.setValue(
                    this@SplashActivity,
                    System.currentTimeMillis()
                )
                viewModel.fetchDataForFirstTimeLaunch()
                nextScreen(true)
            } else {
                // Returning users wait for a non-null user from the app before leaving the splash.
                quaremexApp.userLiveData.observe(this, Observer<User> {
                    if (it != null) {
                        // The first user opens the next screen; later posts of it open nothing more.
                        quaremexApp.userLiveData.removeObservers(this)
                        viewModel.progressLiveData.postValue("Loading awesome templates...")
                        nextScreen(false)
                    }
                })
            }
        }
    }

    /**
     * A negative request code such as -1 makes startActivityForResult behave like startActivity,
     * with no result delivered back.
     */
    fun nextScreen(goToOnBoarding: Boolean = true) {
        if (goToOnBoarding) {
            val intent = Intent(this, OnBoardActivity::class.java)
            startActivityForResult(intent, -1)
        } else {
            // hasSavedProjects runs on the IO dispatcher. The profile fragment is preselected only
            // when there are saved projects and the user is logged in. Any exception is logged and
            // still opens FragmentActivity without the extra, so every path leaves the splash.
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                try {
                    val hasSavedProjects = viewModel.hasSavedProjects()
                    if (hasSavedProjects && quaremexApp.isLoggedIn()) {
                        val intent = Intent(this@SplashActivity, FragmentActivity::class.java)
                        intent.putExtra("default_fragment", R.id.profileFragment)
                        startActivityForResult(intent, -1)
                    } else {
                        val intent = Intent(this@SplashActivity, FragmentActivity::class.java)
                        startActivityForResult(intent, -1)
                    }
                } catch (exception: Exception) {
                    quaremexApp.logger.w(exception)
                    val intent = Intent(this@SplashActivity, FragmentActivity::class.java)
                    startActivityForResult(intent, -1)
                }
            }
        }
        // Called right after starting the next step. In the returning-user branch, the activity is
        // opened from the coroutine above.
        supportFinishAfterTransition()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, including the 3-second check
        // and the polling runnable, so nothing runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

}
