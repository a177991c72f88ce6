/*
 * Click listeners for the settings screen: two classes keep the SettingsFragment to reach its
 * activity's QuaremexApp, and five stateless objects each open one fixed link through openLink
 * with the clicked view's context.
 */
package app.quaremex.androidbase1.fragments

import android.view.View
import android.widget.TextView

import app.quaremex.androidbase1.FragmentHolderActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.openLink
import app.quaremex.androidbase1.utils.quaremexFb
import app.quaremex.androidbase1.utils.quaremexInsta
import app.quaremex.androidbase1.utils.quaremexPrivacyPolicy
import app.quaremex.androidbase1.utils.quaremexTos
import app.quaremex.androidbase1.utils.quaremexWeb
import app.quaremex.androidbase1.utils.showUpdateBackendAlertDialog

/**
 * Edits the backend base (dev users only see the row); a saved base is used at once.
 */
class BackendSettingsClickListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // requireActivity needs the fragment to be attached to an activity, and the cast expects
        // the application class to be QuaremexApp.
        val quaremexApp = fragment.requireActivity().application as QuaremexApp
        // The callback re-initialises the backend first, so the label then reads the base now in
        // use.
        showUpdateBackendAlertDialog(v.context, quaremexApp.getBackendBase()) {
            quaremexApp.reInitBackend()
            // fragment.view is null once the fragment's view is gone, and then the label update is
            // skipped.
            fragment.view?.findViewById<TextView>(R.id.current_backend)?.text =
                fragment.getString(R.string.backend_s, quaremexApp.getBackendBase())
        }
    }
}

/**
 * Logs a signed-in user out; an anonymous user is sent to login instead, and the fragment's
 * onActivityResult takes the result under LOGIN_CODE.
 */
class LogoutClickListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val quaremexApp = fragment.requireActivity().application as QuaremexApp
        if (quaremexApp.isAnonymous()) {
            FragmentHolderActivity.withLoginFragment(SettingsFragment.LOGIN_CODE, fragment = fragment)
        } else {
            quaremexApp.logout()
        }
    }
}

/**
 * Each object below is one shared listener with no state, so a single instance can serve any
 * number of views.
 */
object PrivacyClickListener : View.OnClickListener {
    override fun onClick(v: View) = openLink(v.context, quaremexPrivacyPolicy)
}

object TosClickListener : View.OnClickListener {
    override fun onClick(v: View) = openLink(v.context, quaremexTos)
}

object FacebookClickListener : View.OnClickListener {
    override fun onClick(v: View) = openLink(v.context, quaremexFb)
}

object InstagramClickListener : View.OnClickListener {
    override fun onClick(v: View) = openLink(v.context, quaremexInsta)
}

object WebClickListener : View.OnClickListener {
    override fun onClick(v: View) = openLink(v.context, quaremexWeb)
}
