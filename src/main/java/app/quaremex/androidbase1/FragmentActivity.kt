/*
 * Hosts the app's navigation graph in a fragment container with a bottom navigation bar, and
 * applies the dark or light theme from a stored preference before the window is built. Tab taps
 * drive the NavController. A destination listener keeps the bar's visibility and selection in step
 * with wherever navigation lands. On each resume, intent extras can pick a destination and an
 * activity to return to on back. The request is then marked as handled. The profile tab sends
 * anonymous users to a login screen started for a result, and a successful login opens the
 * profile.
 */
package app.quaremex.androidbase1

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import app.quaremex.androidbase1.utils.CacheHelper
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.openFeedFragment
import app.quaremex.androidbase1.utils.openSubscriptionFragment
import app.quaremex.androidbase1.utils.visible
import com.google.android.material.bottomnavigation.BottomNavigationView

class FragmentActivity : AppCompatActivity() {
	private lateinit var quaremexApp: QuaremexApp
	private lateinit var navController: NavController
	private var backStackActivity: Class<out Activity>? = null
	/**
	 * Hides the bar on the login and tag template destinations. Setting selectedItemId to the
	 * destination id fires the item listener, and the listener's same-destination check stops it
	 * from navigating again.
	 */
	private val destinationChangedListener = NavController.OnDestinationChangedListener { _, destination, _ ->
	
		if (destination.id == R.id.loginFragment || destination.id == R.id.tagTemplateFragment)
			findViewById<BottomNavigationView>(R.id.bottom_navigation).gone()
		else
			findViewById<BottomNavigationView>(R.id.bottom_navigation).visible()
		
		findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = destination.id
	}
	
	companion object {
		const val FRAGMENT_TO_SHOW_DEFAULT = "default_fragment"
		const val FRAGMENT_OPEN_FROM_SOURCE = "fragment_open_source"
		const val FRAGMENT_OPEN_SOURCE_EDITOR = "editor"
		const val FRAGMENT_OPEN_SOURCE_NONE = "none"
		const val FRAGMENT_OPEN_ACTION_BUTTON = "fragment_action_button"
		const val FRAGMENT_NONE = -1
		/**
		 * Request code for the login started from the profile tab. onActivityResult matches on it.
		 */
		const val LOGIN_CODE = 42365
		const val BACKSTACK_ACTIVITY = "backstack_activity"
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		val isDarkMode = UserPreference.IsDarkMode.getValue(this, false) as Boolean
		
		// before super.onCreate, which takes the window background from the theme
		setTheme(if (isDarkMode) R.style.QuaremexDark else R.style.QuaremexLight)
		super.onCreate(savedInstanceState)
		
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
		
		window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
		
		setContentView(R.layout.activity_fragment)
		
		quaremexApp = application as QuaremexApp
		navController = findNavController(R.id.fragment_container)
		
		navController.addOnDestinationChangedListener(destinationChangedListener)
		
		findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener {
			// Prevent the same fragment from loading again
			if (navController.currentDestination?.id != it.itemId)
				when (it.itemId) {
					R.id.profileFragment -> {
						if (quaremexApp.isAnonymous()) {
							FragmentHolderActivity.withLoginFragment(FragmentActivity.LOGIN_CODE, activity = this)
							// Returning false leaves the previous tab highlighted while the login
							// screen runs.
							return@setOnNavigationItemSelectedListener false
						}
						
						navController.navigate(it.itemId)
					}
					else -> navController.navigate(it.itemId)
				}
			
			true
		}
		
		quaremexApp.refreshFeedOrder()
	}
	
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Replaces the stored intent so that onResume, which runs after this, reads the new extras
		// instead of the old ones.
		setIntent(intent)
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// The login started from the profile tab opens the profile once it succeeds.
		if (requestCode == LOGIN_CODE && resultCode == Activity.RESULT_OK)
			navController.navigate(R.id.profileFragment)
	}
	
	override fun onBackPressed() {
		// On the login destination, back selects the feed tab instead of leaving. It reaches the
		// feed through the same item listener as a tap.
		if (navController.currentDestination?.id == R.id.loginFragment) {
			findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.feedFragment
			return
		}
		
		if (backStackActivity == null) {
			super.onBackPressed()
		} else {
			// Back opens the activity taken from the BACKSTACK_ACTIVITY extra. Clearing both the
			// field and the extra keeps a later resume from restoring it.
			val i = Intent(this, backStackActivity)
			backStackActivity = null
			intent?.removeExtra(BACKSTACK_ACTIVITY)
			startActivity(i)
			
		}
	}
	
	override fun onResume() {
		super.onResume()
		
		intent?.extras?.let {
			val fragmentNumber =
				it.getInt(FRAGMENT_TO_SHOW_DEFAULT, R.id.feedFragment)
			
			// The activity is read before the FRAGMENT_NONE check, so it is remembered even when
			// no navigation is requested.
			it.getSerializable(BACKSTACK_ACTIVITY)?.let { activityClass -> backStackActivity = activityClass as Class<out Activity> }
			
			// FRAGMENT_NONE is written back at the end of this block. A second resume with the
			// same intent therefore does not navigate again.
			if (fragmentNumber == FRAGMENT_NONE) return@let // Do nothing.
			
			when (fragmentNumber) {
				R.id.feedFragment -> {
					val openingSource = it.getString(FRAGMENT_OPEN_FROM_SOURCE, FRAGMENT_OPEN_SOURCE_NONE)!!
					openFeedFragment(navController, openingSource)
				}
				
				R.id.subscriptionFragment -> {
					val action = it.getString(FRAGMENT_OPEN_ACTION_BUTTON, FRAGMENT_OPEN_SOURCE_NONE)!!
					// The subscription screen gets the simple class name of the activity to return
					// to, or FRAGMENT_OPEN_SOURCE_NONE.
					val source = backStackActivity?.simpleName ?: FRAGMENT_OPEN_SOURCE_NONE
					openSubscriptionFragment(navController, source, action)
				}
				R.id.loginFragment -> {
					navController.navigate(R.id.loginFragment)
				}
				
				else -> {
					// Any other id is treated as a tab, and the item listener performs the
					// navigation.
					findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId =
						fragmentNumber
				}
			}
			intent.putExtra(FRAGMENT_TO_SHOW_DEFAULT, FRAGMENT_NONE)
		}
		
		val user = quaremexApp.userLiveData.value
		
		// An expired token clears all caches and refetches the user.
		if (user != null && user.isTokenExpired()) {
			CacheHelper.clearAllCache(this)
			quaremexApp.refetchUser()
		}
		quaremexApp.refreshFeedOrder()
	}
	
	override fun onDestroy() {
		// Removes the listener added in onCreate. The listener looks up views of this activity.
		findNavController(R.id.fragment_container).removeOnDestinationChangedListener(destinationChangedListener)
		
		super.onDestroy()
	}
}
