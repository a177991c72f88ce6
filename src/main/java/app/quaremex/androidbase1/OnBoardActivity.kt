/*
 * Runs a five-page onboarding flow in a ViewPager: three feature pages, a login page at position 3
 * and a pro page at position 4. Each page fragment is built from its position by a lambda handed
 * to OnBoardPagerAdapter. A page-change listener shows or hides the next arrow, skip button,
 * try-free button and indicator by position. The skip, next and try-free buttons move through the
 * pages. Leaving from the pro page clears the first-time-onboarding preference, starts
 * FragmentActivity and finishes. The page count 5 is repeated in the adapter size, the lambda's
 * branches and the next-arrow bound, so these must change together.
 */
package app.quaremex.androidbase1

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import app.quaremex.androidbase1.adapters.OnBoardPagerAdapter
import app.quaremex.androidbase1.fragments.LoginFragment
import app.quaremex.androidbase1.fragments.onboard.OnboardItemFragment
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.viewmodels.OnboardViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory
import kotlinx.android.synthetic.main.activity_on_board.*

class OnBoardActivity : AppCompatActivity() {

    // Assigned in onCreate by casting the application, which throws if the application is not a
    // QuaremexApp; later used for the view model factory and analytics.
    private lateinit var quaremexApp: QuaremexApp
    private lateinit var viewModel: OnboardViewModel

    data class OnBoardItem(val image: Int, val title: Int, val text: Int, val color: String, val isVideo: Boolean = false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        setContentView(R.layout.activity_on_board)
        /**
         * Hides the status bar while onboarding is shown.
         */
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        quaremexApp = application as QuaremexApp
        /**
         * Scoped to this activity, so it is kept across recreation; the factory receives the
         * application instance.
         */
        viewModel = ViewModelProviders.of(this, ViewModelFactory(quaremexApp))
            .get(OnboardViewModel::class.java)

        /**
         * The lambda creates a new fragment for each requested position; any position outside 0..4
         * falls to the else branch and throws, so size must match the branches.
         */
        val onBoardAdapter = OnBoardPagerAdapter(fm = supportFragmentManager, size = 5, getFragment = { position: Int ->
            when (position) {
                0 -> {
                    // Position 0 is the only page with hasVideo true and a raw resource; the other
                    // feature pages pass drawables with the same video layout.
                    OnboardItemFragment(
                        layoutId = R.layout.fragment_onboard_item_video,
                        title = getString(R.string.hundred_plus_templates),
                        message = getString(R.string.hundred_plus_templates_msg),
                        color = "#FF7273",
                        resource = R.raw.onboard,
                        hasVideo = true
                    )
                }
                1 -> {
                    OnboardItemFragment(
                        layoutId = R.layout.fragment_onboard_item_video,
                        title = getString(R.string.easy_editing),
                        message = getString(R.string.easy_editing_msg),
                        color = "#3353CB",
                        resource = R.drawable.onboarding_easy_editing,
                        hasVideo = false
                    )
                }
                2 -> {
                    OnboardItemFragment(
                        layoutId = R.layout.fragment_onboard_item_video,
                        title = getString(R.string.share_stories),
                        message = getString(R.string.share_stories_msg),
                        color = "#EF6E45",
                        resource = R.drawable.onboarding_share_stories,
                        hasVideo = false
                    )
                }
                3 -> { // login
                    // The login page does not navigate by itself: its response callback moves the
                    // pager to the pro page at 4.
                    LoginFragment(
                        shouldHideBottomSkipPanel = true,
                        shouldSendResultInCallBack = true,
                        responseCallback = {
                            onboard_pager.setCurrentItem(4, true)
                        }
                    )
                }
                4 -> { // pro
                    OnboardItemFragment(
                        layoutId = R.layout.fragment_onboard_item_video,
                        title = getString(R.string.go_pro),
                        message = getString(R.string.go_pro_msg),
                        color = "#B05417",
                        resource = R.drawable.onboarding_go_pro,
                        hasVideo = false,
                        isCtaEnabled = true,
                        ctaText = QuaremexConfiguration.getString(R.string.onboard_cta_text, this),
                        ctaCallback = {
                            UserPreference.IsFirstTimeOnboard.setValue(this@OnBoardActivity, false)
                            val subscriptionIntent = Intent(this@OnBoardActivity, FragmentActivity::class.java).apply {
                                // The extras name the fragment FragmentActivity should open and
                                // tag the action as the onboarding CTA; unlike the skip path, this
                                // activity is not finished here.
                                putExtra("default_fragment", R.id.subscriptionFragment)
                                putExtra("fragment_action_button", "onboard_cta")
                            }
                            this@OnBoardActivity.startActivityForResult(subscriptionIntent, -1)
                        }
                    )
                }
                else -> throw IllegalStateException("No Onboard Fragment for the index $position")
            }
        })
        onboard_pager.adapter = onBoardAdapter
        indicator.setViewPager(onboard_pager)
        onboard_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int)  {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Example: position 2 shows the arrow and the "skip" label; position 3 hides the arrow
            // but keeps skip; position 4 hides the arrow, skip and indicator and shows the
            // try-free button.
            override fun onPageSelected(position: Int) {
                if (position < 3) {
                    nextArrowButton.visible()
                } else {
                    nextArrowButton.gone()
                }
                if (position == 4) {
                    skipButton.gone()
                    try_free_button.visible()
                    skipButton.text = getString(R.string.try_quaremex_for_free)
                    indicator.gone()
                } else {
                    try_free_button.gone()
                    skipButton.text = getString(R.string.skip)
                    skipButton.visible()
                    indicator.visible()
                }
            }
        })

        skipButton.setOnClickListener {
            // From any feature page, skip jumps straight to login (3); from login it goes to pro
            // (4); from pro it exits onboarding.
            when (onboard_pager.currentItem) {
                in 0..2 -> {
                    onboard_pager.setCurrentItem(3, true) // LoginFragment
                }
                3 -> { // login with option to dismiss (to onboarding fragment)
                    onboard_pager.setCurrentItem(4, true)
                }
                else -> { // pro
                    // The preference is cleared before FragmentActivity starts, so completion is
                    // recorded even though finish() follows immediately.
                    UserPreference.IsFirstTimeOnboard.setValue(this, false)
                    this@OnBoardActivity.startActivityForResult(Intent(this, FragmentActivity::class.java), -1)
                    finish()
                }
            }
        }
        /**
         * Same exit as skipping from the pro page: clear the first-time flag, start
         * FragmentActivity, finish.
         */
        try_free_button.setOnClickListener {
            UserPreference.IsFirstTimeOnboard.setValue(this, false)
            this@OnBoardActivity.startActivityForResult(Intent(this, FragmentActivity::class.java), -1)
            finish()
        }
        nextArrowButton.setOnClickListener {
            // Example: on page 2, next is 3 and the pager animates to login; on page 4 next would
            // be 5, which is ignored, though the arrow is already hidden from page 3 on.
            val next = onboard_pager.currentItem + 1
            if (next < 5) {
                onboard_pager.setCurrentItem(next, true)
            }
        }

        /**
         * Logged on every onCreate, so an activity recreation logs the event again.
         */
        quaremexApp.analytics.log(Analytics.Event.OnboardActivity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the adapter, whose page lambda holds this activity, when the activity is
        // destroyed.
        onboard_pager.adapter = null
    }
}
