/*
 * Backs the splash screen. It relays repository errors into its own LiveData, exposes connectivity
 * and progress for observation, starts background database seeding, and checks for saved
 * templates.
 */
package app.quaremex.androidbase1.viewmodels

import android.app.Application

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.utils.ConnectivityLiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashViewModel(private val quaremexApp: QuaremexApp) : ViewModel() {

	enum class SplashLastPerformingFunction {
		NONE,
		FIREBASE_LOGIN,
		PROCESS_LOGIN,
		CONFIGURE_APP
	}


	val errorLiveData = MediatorLiveData<String>()
	val progressLiveData = MutableLiveData<String>() // holds the value of the progress message

	init {
		// Each non-null error is copied, then the shared source is reset. The null that postValue
		// later delivers re-enters here and is skipped, so an error is relayed once.
		errorLiveData.addSource(quaremexApp.appRepository.errorLiveData) { error ->
			if (error != null) {
				errorLiveData.value = error
				quaremexApp.appRepository.errorLiveData.postValue(null)  //Reset the LiveData after posting an Error once
			}
		}
	}


	val connectionLiveData = ConnectivityLiveData(quaremexApp)  //Initialize. Finds Internet Connectivity Status

	var onConfigured: (() -> Unit)? = null

	var lastPerformingFunction: SplashLastPerformingFunction = SplashLastPerformingFunction.NONE


	fun fetchDataForFirstTimeLaunch() {

		//Process launched in background
		GlobalScope.launch(Dispatchers.IO) {
			try {
				quaremexApp.appRepository.initializeDatabaseContents()
			} catch (e: Exception) {
				quaremexApp.logger.w(e)
			}
		}


	}



	suspend fun hasSavedProjects(): Boolean {
		return try {
			// With uid "abc" the tag is "abc_my_template". A null currentUid falls back to the
			// fixed prefix.
			val myTemplatesTagId = (quaremexApp.currentUid ?: "random_uid") + "_my_template"
			quaremexApp.appRepository.getTemplatesForTagFromDb(myTemplatesTagId).isNotEmpty()
		} catch (e: Exception) {
			quaremexApp.logger.w(e)
			// Any lookup failure counts as no saved projects.
			false
		}
	}

}
