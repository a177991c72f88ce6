/*
 * Builds the settings screen. Once the host activity exists, it wires each row and switch to the
 * application object, which it shares with the activity-scoped view model. A user observer and the
 * resume and activity-result callbacks all end in updateUiForCurrentUser, which keeps the login
 * label, email and backend switch in step with the current account. Switches write preferences
 * through UserPreference and trigger side effects such as recreating the activity or rebuilding
 * the backend. The single snackBar field carries the latest snackbar between clicks so that each
 * new message replaces the previous one.
 */
package app.quaremex.androidbase1.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.utils.CacheHelper
import app.quaremex.androidbase1.utils.ChatHelper
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.SupportTicketHelper
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.dismissAndShowSnackbar
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.openEmail
import app.quaremex.androidbase1.utils.visible
import app.quaremex.androidbase1.utils.intent.QuaremexIntentHelper
import app.quaremex.androidbase1.viewmodels.FragmentActivityViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory

import com.google.android.material.snackbar.Snackbar
import com.zopim.android.sdk.model.VisitorInfo

/**
 * Reads all views through requireView(), so every helper and listener assumes the fragment's view
 * exists. That holds from onActivityCreated until onDestroyView.
 */
class SettingsFragment : Fragment() {
    /**
     * Set in onActivityCreated. Any use before that throws, because the property is lateinit.
     */
    private lateinit var quaremexApp: QuaremexApp
    /**
     * Obtained with the activity as scope, so fragments of the same activity share this instance
     * and it outlives configuration changes.
     */
    private lateinit var viewModel: FragmentActivityViewModel

    /**
     * Holds the most recent snackbar so the next message can dismiss it first. It is cleared in
     * onDestroyView.
     */
    private var snackBar: Snackbar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The !! throws if the fragment is detached. This callback only runs while it is attached
        // to an activity.
        quaremexApp = activity!!.application as QuaremexApp
        viewModel =
            ViewModelProviders.of(activity!!, ViewModelFactory(quaremexApp))
                .get(FragmentActivityViewModel::class.java)

        // The observer is bound to viewLifecycleOwner, so it is dropped with the view. When the
        // view becomes active, LiveData sends it the current user, which applies the initial
        // visibility.
        quaremexApp.userLiveData.observe(
            viewLifecycleOwner,
            object : Observer<User> {
                override fun onChanged(user: User?) {
                    // The dev rows appear only when isDev equals exactly 1. A null user falls to
                    // the else branch and hides them.
                    if (user?.isDev == 1) {
                        requireView().findViewById<LinearLayout>(R.id.settings_dev_mode).visible()
                        requireView().findViewById<LinearLayout>(R.id.settings_backend).visible()
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.settings_dev_mode).gone()
                        requireView().findViewById<LinearLayout>(R.id.settings_backend).gone()
                    }

                    // Live chat appears only for premium users. A null user or a null isPremium
                    // hides the row.
                    if (user?.isPremium == true) {
                        requireView().findViewById<LinearLayout>(R.id.live_chat).visible()
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.live_chat).gone()
                    }

                    // Refreshes the login row and email whenever the user object changes.
                    updateUiForCurrentUser()
                }
            }
        )

        requireView().findViewById<View>(R.id.referral_banner).setOnClickListener {
            findNavController().navigate(R.id.referralFragment)
        }

        context?.let {
            // The stored value is applied before the listener below is attached, so restoring the
            // switch does not fire the listener. Swapping these two steps would recreate the
            // activity in a loop.
            requireView().findViewById<Switch>(R.id.dark_mode_switch).isChecked = UserPreference.IsDarkMode.getValue(
                it,
                false
            ) as Boolean
        }

        requireView().findViewById<Switch>(R.id.dark_mode_switch).setOnCheckedChangeListener { buttonView , isChecked ->
            UserPreference.IsDarkMode.setValue(buttonView.context, isChecked)
            quaremexApp.analytics.log(Analytics.Event.DarkModeToggle.apply { addData("value", if (isChecked) 1 else 0) })
            // Recreates the activity so the new theme takes effect. This fragment is rebuilt with
            // it.
            activity?.recreate()
        }

        context?.let {
            // As with dark mode, the value is restored before the listener exists, so restoring
            // does not clear the cache.
            requireView().findViewById<Switch>(R.id.dev_mode_switch).isChecked = UserPreference.IsDev.getValue(
                it,
                false
            ) as Boolean
        }

        // Toggling dev mode clears all cached data and then refreshes the feed order, so later
        // data reflects the new mode.
        requireView().findViewById<Switch>(R.id.dev_mode_switch).setOnCheckedChangeListener { buttonView , isChecked ->
            UserPreference.IsDev.setValue(buttonView.context, isChecked)
            CacheHelper.clearAllCache(buttonView.context)
            quaremexApp.refreshFeedOrder()
        }

        // updateUiForCurrentUser sets this switch after this listener is attached. If that changes
        // the checked state, this listener runs as well.
        requireView().findViewById<Switch>(R.id.backend_mode_switch).setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                // When the switch is turned off, the backend base is reset before the rebuild, so
                // the rebuild uses the reset base. When it is turned on, the backend is rebuilt
                // with the current base.
                quaremexApp.resetBackendBase()
            }

            quaremexApp.reInitBackend()
            updateBackendTextUi()
        }

        requireView().findViewById<LinearLayout>(R.id.settings_clear_cache)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    quaremexApp.clearAppCache()

                    // Display snack bar that cache was cleared
                    snackBar = dismissAndShowSnackbar(
                        snackBar = snackBar,
                        view = requireView().findViewById<CoordinatorLayout>(R.id.parent_view),
                        message = QuaremexConfiguration.getString(
                            R.string.cache_clear_message,
                            requireView().findViewById<CoordinatorLayout>(R.id.parent_view).context
                        )
                    )
                }
            })

        requireView().findViewById<LinearLayout>(R.id.settings_backend)
            .setOnClickListener(BackendSettingsClickListener(this))

        requireView().findViewById<LinearLayout>(R.id.settings_report_bug)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    SupportTicketHelper.getInstance(quaremexApp)
                        .setIdentity(quaremexApp.currentUid)
                        .openHelpCenter(v.context)
                }
            })

        requireView().findViewById<LinearLayout>(R.id.settings_apply_designer)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    openEmail(
                            quaremexApp,
                            v.context,
                            "templates@app.example",
                        QuaremexConfiguration.getString(R.string.apply_designer_email_subject, v.context),
                        QuaremexConfiguration.getString(R.string.apply_designer_email_body, v.context)
                    )
                }
            })

        requireView().findViewById<LinearLayout>(R.id.settings_share_app)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The error argument is not read. A null link falls back to the fixed link
                    // below, so sharing still happens when generation fails.
                    viewModel.generateReferralLink({ link, error ->
                        val referralLink = link ?: "https://i.app.example/wMv3"

                        // The callback may run after the fragment is detached. In that case
                        // context is null and nothing is shared.
                        context?.let { context: Context ->
                            QuaremexIntentHelper.asSendAction(context = context)
                                .withExtraText(
                                    getString(R.string.referral_share_text, referralLink)
                                )
                                .asPlainText()
                                .listenError({ errorMessage ->
                                    // Display snack bar with error message
                                    snackBar = dismissAndShowSnackbar(
                                        snackBar = snackBar,
                                        view = requireView().findViewById<CoordinatorLayout>(R.id.parent_view),
                                        message = errorMessage

                                    )
                                })
                                .share()
                        }
                    }, "unknown", this@SettingsFragment::class)
                }
            })

        requireView().findViewById<LinearLayout>(R.id.settings_privacy)
            .setOnClickListener(PrivacyClickListener)

        requireView().findViewById<LinearLayout>(R.id.settings_tos)
            .setOnClickListener(TosClickListener)

        requireView().findViewById<LinearLayout>(R.id.settings_logout)
            .setOnClickListener(LogoutClickListener(this))

        requireView().findViewById<LinearLayout>(R.id.social_fb)
            .setOnClickListener(FacebookClickListener)

        requireView().findViewById<LinearLayout>(R.id.social_insta)
            .setOnClickListener(InstagramClickListener)

        requireView().findViewById<LinearLayout>(R.id.social_web)
            .setOnClickListener(WebClickListener)

        requireView().findViewById<LinearLayout>(R.id.live_chat)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    ChatHelper.getInstance()
                        .setVisitorInfo(getVisitorInfo())
                        .openChatActivity(v.context)
                }
            })

        requireView().findViewById<TextView>(R.id.app_version).text = "v0.512"

        quaremexApp.analytics.log(Analytics.Event.SettingsFragment)
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the account UI each time the screen returns to the foreground.
        updateUiForCurrentUser()
    }

    private fun updateBackendTextUi() {
        // Fills the backend label from the application's current base. It runs both after a
        // backend switch change and on each account refresh.
        val backend = quaremexApp.getBackendBase()
        requireView().findViewById<TextView>(R.id.current_backend).text = getString(R.string.backend_s, backend)
    }

    /**
     * Builds the chat visitor. The name defaults to the anonymous string and is replaced only when
     * the user is logged in, a user object is loaded and its name is not null. Email is added only
     * if present.
     */
    private fun getVisitorInfo(): VisitorInfo {
        val visitorInfo = VisitorInfo.Builder()

        var name = getString(R.string.anonymous)
        if (quaremexApp.isLoggedIn()) {
            quaremexApp.userLiveData.value?.let {
                if (it.name != null) {
                    name = it.name as String
                }

                if (it.email != null) {
                    visitorInfo.email(it.email)
                }
            }
        }

        return visitorInfo
            .name(name)
            .build()
    }

    /**
     * Shared by the user observer, onResume and onActivityResult. It needs the view to exist.
     */
    private fun updateUiForCurrentUser() {
        // Anonymous users see the login label and icon with the email hidden. All other users see
        // logout and the loaded user's email, which stays blank if no user is loaded yet.
        if (quaremexApp.isAnonymous()) {
            requireView().findViewById<TextView>(R.id.logout_text).setText(R.string.login)
            requireView().findViewById<ImageView>(R.id.logout_icon).setImageResource(R.drawable.ic_login)

            requireView().findViewById<TextView>(R.id.user_email).text = ""
            requireView().findViewById<TextView>(R.id.user_email).gone()
        } else {
            requireView().findViewById<TextView>(R.id.logout_text).setText(R.string.logout)
            requireView().findViewById<ImageView>(R.id.logout_icon).setImageResource(R.drawable.ic_logout)

            requireView().findViewById<TextView>(R.id.user_email).text = quaremexApp.userLiveData.value?.email ?: ""
            requireView().findViewById<TextView>(R.id.user_email).visible()
        }

        updateBackendTextUi()
        // Runs after the backend switch listener is attached, so a change in state here also
        // triggers that listener.
        requireView().findViewById<Switch>(R.id.backend_mode_switch).isChecked = quaremexApp.isCustomBackendEnabled()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The refresh runs for this request code whatever the resultCode, including a cancelled
        // result.
        if (requestCode == LOGIN_CODE) {
            updateUiForCurrentUser()
        }
    }

    override fun onDestroyView() {
        // Dismiss snack bar
        snackBar?.dismiss()
        // Drops the reference so no snackbar tied to the destroyed view is kept.
        snackBar = null

        super.onDestroyView()
    }

    companion object {
        /**
         * Only activity results carrying this request code trigger the account refresh in
         * onActivityResult.
         */
        const val LOGIN_CODE = 12125
    }
}
