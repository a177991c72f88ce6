/*
 * Shows a network error body on the repository's error LiveData, swapping any body that contains
 * "html" for a fixed message, then clears the network error value.
 */
package app.quaremex.androidbase1

import androidx.lifecycle.Observer
import app.quaremex.androidbase1.network.NetworkRepository
import okhttp3.ResponseBody
import timber.log.Timber

class ErrorBodyObserver(private val networkRepository: NetworkRepository, private val repository: AppRepository) :
    Observer<ResponseBody?> {
    override fun onChanged(body: ResponseBody?) {
        if (body != null) {
            // A response body can only be read once
            val text = body.string()
            // The generic message goes to the user; the raw HTML text only goes to the log.
            if (text.contains("html")) {
                repository.errorLiveData.value = "Error reaching to our server. Check your internet connection."
                Timber.w("Network sending html in response to error. " + text)
            } else {
                repository.errorLiveData.value = text
            }
            // Posting null resets the source, and the null check above ignores that update.
            networkRepository.errorLiveData.postValue(null)
        }
    }
}
