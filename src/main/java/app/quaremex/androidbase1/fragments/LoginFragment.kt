/*
 * A login screen: it inflates fragment_login, fills a RecyclerView with a fixed list of feature
 * rows, and wires a skip link and a Google sign-in button. Sign-in starts through
 * quaremexApp.initLogin with LOGIN_CODE. The reply arrives in onActivityResult, which hands it to
 * handleLoginResponse; on success it either invokes responseCallback or navigates to the
 * subscription screen. The activity-scoped FragmentActivityViewModel's anonymousLoginEvent leads
 * to the same success branch and shows a snackbar on failure. A single snackbar field is replaced
 * by each new message and dismissed in onDestroyView.
 */
package app.quaremex.androidbase1.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.models.LoginFeature
import app.quaremex.androidbase1.models.LoginFeatureViewHolder
import app.quaremex.androidbase1.models.LoginState
import app.quaremex.androidbase1.utils.dismissAndShowSnackbar
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.viewmodels.FragmentActivityViewModel
import app.quaremex.androidbase1.viewmodels.ViewModelFactory

import com.google.android.material.snackbar.Snackbar

/**
 * The three constructor values are held as plain properties rather than fragment arguments.
 * shouldSendResultInCallBack chooses, on every success path, between invoking responseCallback and
 * navigating. shouldHideBottomSkipPanel hides fl_login_skip once the view exists.
 */
class LoginFragment(private val shouldHideBottomSkipPanel: Boolean = false,
                    private val shouldSendResultInCallBack: Boolean = false,
                    private val responseCallback: () -> Unit = {}) :
        Fragment() {
    companion object {
        /**
         * This request code is passed to initLogin and matched in onActivityResult; results with
         * any other code get only the superclass handling.
         */
        private const val LOGIN_CODE = 7845
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }


    // The view model is scoped to the activity, so anonymousLoginEvent is observed on the instance
    // that the activity and its other fragments get from the same provider.
    private lateinit var viewModel: FragmentActivityViewModel
    private lateinit var quaremexApp: QuaremexApp
    // The snackbar currently shown, or null. Each new message passes the previous value to
    // dismissAndShowSnackbar and stores the returned snackbar here.
    private var snackbar: Snackbar? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The application is cast to QuaremexApp, so the host activity must belong to that
        // application class.
        quaremexApp = activity!!.application as QuaremexApp
        viewModel = ViewModelProviders.of(activity!!, ViewModelFactory(quaremexApp))
                .get(FragmentActivityViewModel::class.java)

        if (shouldHideBottomSkipPanel)
            requireView().findViewById<FrameLayout>(R.id.fl_login_skip).gone()


        // The list is built only when a context is attached; otherwise it is empty and the
        // RecyclerView shows no rows. Three of the six rows set showChip with a chip text and
        // background colour.
        val features = context?.let {
            listOf(
                    LoginFeature(
                            icon = R.drawable.ic_speaker,
                            text = QuaremexConfiguration.getString(R.string.referral_program,
                                    it)
                    ),
                    LoginFeature(
                            icon = R.drawable.ic_like_reaction,
                            text = QuaremexConfiguration.getString(R.string.like_templates,
                                    it)
                    ),
                    LoginFeature(
                            icon = R.drawable.ic_save_floppy,
                            text = QuaremexConfiguration.getString(R.string.save_templates,
                                    it),
                            showChip = true,
                            chipText = QuaremexConfiguration.getString(R.string.coming_soon,
                                    it),
                            chipBackgroundColor = R.color.login_coming_soon_green
                    ),
                    LoginFeature(
                            icon = R.drawable.ic_crown,
                            text = QuaremexConfiguration.getString(R.string.pro_features,
                                    it)
                    ),
                    LoginFeature(
                            icon = R.drawable.ic_quaremex_points,
                            text = QuaremexConfiguration.getString(R.string.earn_quaremex_points_login,
                                    it),
                            showChip = true,
                            chipText = QuaremexConfiguration.getString(R.string.fifty_points,
                                    it),
                            chipBackgroundColor = R.color.login_points_color
                    ),
                    LoginFeature(
                            icon = R.drawable.ic_human_face,
                            text = QuaremexConfiguration.getString(R.string.influence_profile,
                                    it),
                            showChip = true,
                            chipText = QuaremexConfiguration.getString(R.string.coming_soon,
                                    it),
                            chipBackgroundColor = R.color.login_coming_soon_green
                    )
            )
        }?:listOf()

        // The adapter is attached to rv_login_features inside apply and detached again in
        // onDestroyView.
        BaseAdapter(context!!, features) { vg, vt ->
            LoginFeatureViewHolder.newInstance(context!!, R.layout.item_login_features, vg){ view, item ->


            }
        }.apply {
            requireView().findViewById<RecyclerView>(R.id.rv_login_features).adapter = this
        }
        // Skipping logs an analytics event and then leaves through the activity's back-press
        // handling.
        requireView().findViewById<TextView>(R.id.tv_login_skip).setOnClickListener {
            quaremexApp.analytics.log(Analytics.Event.LoginFragmentLoginSkip)
            activity?.onBackPressed()
        }

        requireView().findViewById<TextView>(R.id.tv_login_google).setOnClickListener {
            quaremexApp.analytics.log(Analytics.Event.LoginFragmentLoginGoogle)

            // An already signed-in user only gets a message. Otherwise the progress layout is
            // shown and this button disabled before the flow starts, and onActivityResult reverses
            // both once the result comes back.
            if (quaremexApp.isLoggedIn()) {
                snackbar = dismissAndShowSnackbar(snackbar,
                        requireView().findViewById<ScrollView>(R.id.login_parent_view),
                        QuaremexConfiguration.getString(R.string.already_logged_in,
                                requireView().findViewById<ScrollView>(R.id.login_parent_view).context))
            } else {
                toggleProgressLayout(false)
                quaremexApp.initLogin(this, LOGIN_CODE)
            }
        }

        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed. The
        // let block runs only when contentIfNotHandled yields a non-null state.
        viewModel.anonymousLoginEvent.observe(viewLifecycleOwner, Observer { event ->
            event?.contentIfNotHandled?.let {
                // States other than SUCCESS and FAIL fall through with no action.
                if (it == LoginState.SUCCESS) {
                    if (shouldSendResultInCallBack)
                        responseCallback.invoke()
                    else
                        onLoginSuccess()
                } else if (it == LoginState.FAIL) {
                    snackbar = dismissAndShowSnackbar(snackbar,
                            requireView().findViewById<ScrollView>(R.id.login_parent_view),
                            QuaremexConfiguration.getString(R.string.anonymous_login_failed,
                                    requireView().findViewById<ScrollView>(R.id.login_parent_view).context))
                }
            }

        })
        quaremexApp.analytics.log(Analytics.Event.LoginFragment)
    }

    // Clears the adapter reference and the snackbar so that neither is kept past this view.
    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<RecyclerView>(R.id.rv_login_features).adapter = null
        snackbar?.dismiss()
        snackbar = null
    }

    // Navigation runs only while the current destination is loginFragment, so a second success
    // after leaving this screen does nothing. Any exception, such as no NavController being found,
    // is logged as a warning instead of propagating.
    private fun onLoginSuccess() {
        try {
            if (findNavController().currentDestination?.id == R.id.loginFragment)
                // No arguments are passed, so both source and source_action arrive as "unknown".
                findNavController()
                        .navigate(LoginFragmentDirections.actionLogInFragmentToSubscriptionFragment())
        } catch (e: Exception) {
            quaremexApp.logger.w(e)
        }
    }

   override fun onResume() {
       super.onResume()
   }

    // With hide = true, progress_layout is hidden and the Google button enabled; with false, the
    // layout is shown and the button disabled. While the fragment isn't visible, the call changes
    // nothing.
    private fun toggleProgressLayout(hide: Boolean = true) {

        if (isVisible) {
            requireView().findViewById<FrameLayout>(R.id.progress_layout).visibility = if (hide)
                View.GONE
            else
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_login_google).isEnabled = hide
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_CODE) {
            // The result is applied only while the fragment is visible: the progress layout is
            // hidden and the result's message shown.
            quaremexApp.handleLoginResponse(resultCode, data) { isSuccess, message ->
                if (isVisible) {
                    toggleProgressLayout(true)
                    // A null message shows nothing and leaves the previous snackbar in place.
                    message?.let {
                        snackbar = dismissAndShowSnackbar(snackbar,
                                requireView().findViewById<ScrollView>(R.id.login_parent_view), it)
                    }
                    // isSuccess is nullable, so only an explicit true counts. Null or false leaves
                    // the user on this screen with just the message, if there is one.
                    if (isSuccess == true) {
                        quaremexApp.analytics.log(Analytics.Event.LoginFragmentLoginGoogleSuccess)

                        if (shouldSendResultInCallBack)
                            responseCallback.invoke()
                        else
                            onLoginSuccess()
                    }
                }
            }
        }
    }

}
