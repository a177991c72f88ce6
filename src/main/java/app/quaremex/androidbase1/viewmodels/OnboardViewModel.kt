/*
 * Hands onboarding screens the repository's shared error LiveData itself, not a copy, so any reset
 * elsewhere shows here too.
 */
package app.quaremex.androidbase1.viewmodels

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData

import app.quaremex.androidbase1.QuaremexApp

class OnboardViewModel(private val quaremexApp: QuaremexApp) : AndroidViewModel(quaremexApp) {

	val errorLiveData: MediatorLiveData<String> = quaremexApp.appRepository.errorLiveData

}
