/*
 * Shows one fragment chosen by a string extra, and only the login screen is recognised, for
 * callers that start it for a result. withLoginFragment launches it from an activity or a
 * fragment. The login fragment's callback sets RESULT_OK and finishes, and the caller reads that
 * result in onActivityResult.
 */
package app.quaremex.androidbase1

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.quaremex.androidbase1.fragments.LoginFragment

class FragmentHolderActivity : AppCompatActivity() {
	private lateinit var quaremexApp: QuaremexApp
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_fragment_holder)
		quaremexApp = application as QuaremexApp
		
		fragmentToExtract(intent)?.let { supportFragmentManager.beginTransaction().replace(R.id.fragment_container, it).commit() }
	}
	
	private fun fragmentToExtract(intent: Intent): Fragment? {
		// A missing or unrecognised extra yields null, so onCreate adds no fragment.
		if (!intent.hasExtra(FRAGMENT_TO_INFLATE))
			return null
		
		return when (intent.getStringExtra(FRAGMENT_TO_INFLATE)) {
			LOGIN_FRAG -> LoginFragment(false, shouldSendResultInCallBack = true, responseCallback = { setResult(Activity.RESULT_OK, Intent()); finish() })
			else -> null
		}
	}
	
	companion object {
		private const val FRAGMENT_TO_INFLATE = "fragment"
		private const val LOGIN_FRAG = "loginFragment"
		
		/**
		 * The activity is used when given, and the fragment only when it is null. If both are
		 * null, nothing starts.
		 */
		fun withLoginFragment(requestCode: Int, activity: AppCompatActivity? = null, fragment: Fragment? = null) {
			activity?.let {
				val i = Intent(it, FragmentHolderActivity::class.java)
				i.putExtra(FRAGMENT_TO_INFLATE, LOGIN_FRAG)
				it.startActivityForResult(i, requestCode)
			} ?: fragment?.let {
				val i = Intent(it.context, FragmentHolderActivity::class.java)
				i.putExtra(FRAGMENT_TO_INFLATE, LOGIN_FRAG)
				it.startActivityForResult(i, requestCode)
			}
		}
	}
}
