/*
 * Gives an editor screen the repository's template, sub-template and error LiveData, and runs
 * repository calls on the IO dispatcher inside viewModelScope, so they are cancelled when the view
 * model is cleared. Loaders return nothing to the caller, so screens must observe the exposed
 * LiveData, except loadTemplate and handlePurchases, which report through callbacks. Failures are
 * logged as warnings and not rethrown, and only getSubTemplates falls back to cached data.
 */
package app.quaremex.androidbase1.viewmodels

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditorViewModel(val quaremexApp: QuaremexApp) : AndroidViewModel(quaremexApp) {
    val templateJson = quaremexApp.appRepository.templateJson
    val subTemplateJson = quaremexApp.appRepository.subTemplateJson
    val subTemplateLiveData = quaremexApp.appRepository.subTemplatesLiveData
    val errorLiveData = quaremexApp.appRepository.errorLiveData

    /**
     * The repository result is discarded here, so any outcome reaches the screen only through the
     * exposed LiveData.
     */
    fun getTemplateJson(jsonId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                quaremexApp.appRepository.getJsonById(jsonId)
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }
    }

    fun getSubTemplates() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                quaremexApp.appRepository.getSubTemplates()
            } catch (e: Exception) {
                // fall back to the cached sub-templates when loading fails
                quaremexApp.logger.w(e)
                quaremexApp.appRepository.getSubTemplatesFromCache()
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
                quaremexApp.appRepository.getSubTemplatesFromCache()
            }
        }
    }

    /**
     * Returns text for the UI right away: a localized login prompt for anonymous users, otherwise
     * an empty string while the like is logged in the background.
     */
    fun templateLiked(model: TemplateNetworkModel): String {
        if (quaremexApp.isAnonymous()) {
            return quaremexApp.applicationContext.getString(R.string.login_to_like)
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A missing user or user id is sent as an empty string instead of stopping the
                // call.
                val id = quaremexApp.userLiveData.value?.id ?: ""
                // A null template or template id throws a NullPointerException, which is caught
                // and logged, so nothing is sent.
                quaremexApp.appRepository.logTemplateLikedUnliked(
                    model.template!!.id!!,
                    id,
                    model.template!!.isLiked
                )
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }


        return ""
    }


    fun getSubTemplateJson(jsonId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // This is the same repository call as getTemplateJson, with its second argument
                // set to true.
                quaremexApp.appRepository.getJsonById(jsonId, true)
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }
    }

    fun templateShared(id: String, platform: String) {
        // An empty id returns before any coroutine starts, so nothing is logged.
        if (id == "") return

        viewModelScope.launch(Dispatchers.IO) {
            try {
                quaremexApp.appRepository.logTemplateShared(id, platform)
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }
    }

    fun templateViewed(id: String) {
        if (id == "") return

        viewModelScope.launch(Dispatchers.IO) {
            try {
                quaremexApp.appRepository.logTemplateView(id)
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }

    }

    fun loadTemplate(templateId: String, onTemplateLoaded: (TemplateNetworkModel?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val model = quaremexApp.appRepository.loadTemplate(templateId)
                // The callback is switched to the Main dispatcher. If loading throws an Exception,
                // it is never called.
                launch(Dispatchers.Main) { onTemplateLoaded(model) }
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            }
        }
    }

    fun handlePurchases(purchases: List<Purchase>, templateId: String, callback: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                for (purchase: Purchase in purchases) {
                    val user =
                        quaremexApp.appRepository.verifyTemplatePurchase(purchase, templateId)
                    // This is called once for each purchase, on the IO thread. For example, two
                    // purchases give two calls, and each is true only when the verified user has
                    // access to templateId.
                    callback(user != null && user.hasAccess(templateId))
                    // Only purchases not yet acknowledged are consumed, and only after
                    // verification has run.
                    if (!purchase.isAcknowledged) {
                        val consumeData =
                            "{\"uid\": \"" + (quaremexApp.currentUid ?: "") + "\"}"
                        quaremexApp.quaremexBilling.consumePurchase(
                            consumeData,
                            purchase.purchaseToken
                        )
                    }
                }
            } catch (e: Exception) {
                // An exception ends the loop, so later purchases in the list are neither verified
                // nor consumed.
                quaremexApp.logger.w(e)
            }
        }
    }
}
