/*
 * Builds each supported view model with the shared QuaremexApp passed to its constructor, for
 * ViewModelProvider to use.
 */
package app.quaremex.androidbase1.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.quaremex.androidbase1.QuaremexApp

class ViewModelFactory(val app: QuaremexApp) : ViewModelProvider.Factory {
	@Suppress("UNCHECKED_CAST")
	override fun <T : ViewModel?> create(modelClass: Class<T>): T = with(modelClass) {
		// Branches are tried in order. A requested class matches the first listed type it is
		// assignable from, and any other class throws.
		val viewModel: ViewModel = when {
			isAssignableFrom(SplashViewModel::class.java) -> {
				SplashViewModel(app)
			}
			isAssignableFrom(EditorViewModel::class.java) -> {
				EditorViewModel(app)
			}
			isAssignableFrom(OnboardViewModel::class.java) -> {
				OnboardViewModel(app)
			}
			isAssignableFrom(FragmentActivityViewModel::class.java) -> {
				FragmentActivityViewModel(app)
			}
			else -> throw IllegalArgumentException("ViewModel Not Found")
		}
		// This unchecked cast holds because the chosen branch built an instance assignable to
		// modelClass.
		viewModel as T
	}
}
