/*
 * Gives the activity's fragments one place to read the repository's LiveData streams and to start
 * repository work on background threads. Most streams are the repository's own objects, so data
 * posted by either side reaches the same observers. Calls made through viewModelScope are
 * cancelled when the view model is cleared. The premium, promo and redeem calls use GlobalScope,
 * so they keep running after that. An anonymous-login listener is registered at construction and
 * removed in onCleared, and it turns each login result into an event.
 */
package app.quaremex.androidbase1.viewmodels

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.models.LoginState
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.utils.DynamicLinkHelper
import app.quaremex.androidbase1.utils.Event
import app.quaremex.androidbase1.utils.analytics.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

class FragmentActivityViewModel(private val quaremexApp: QuaremexApp) : AndroidViewModel(quaremexApp) {

    /**
     * Each of these holds a reference to the repository's LiveData, so repository calls below
     * report their results here rather than by return value.
     */
    val templatesLiveData: MutableLiveData<List<TemplateNetworkModel>> = quaremexApp.appRepository.templatesLiveData
    val tagsLiveData: MutableLiveData<List<Tag>> = quaremexApp.appRepository.tagsLiveData
    val tagsOrderLiveData: MutableLiveData<List<DataOrder>> = quaremexApp.appRepository.tagsOrder
    val errorLiveData: MediatorLiveData<String> =  quaremexApp.appRepository.errorLiveData
    val templateOrderLiveData: MutableLiveData<List<DataOrder>> = quaremexApp.appRepository.templateOrder
    /**
     * Only list owned by this view model; getTemplatesForTagFromDb empties it and then refills it.
     */
    val templatesLiveDataForProfileScreen: MutableLiveData<List<TemplateNetworkModel>> = MutableLiveData(listOf())

    private val _anonymousLoginEvent: MutableLiveData<Event<LoginState>> = MutableLiveData(Event(LoginState.NOT_INITIALIZED))
    val anonymousLoginEvent: LiveData<Event<LoginState>> = _anonymousLoginEvent
    /**
     * Kept in a field so the very same lambda instance is added in init and removed in onCleared;
     * a new lambda would not match on removal. postValue lets the app invoke it from any thread.
     */
    private val anonymousLoginEnded: (Boolean) -> Unit = {
        _anonymousLoginEvent.postValue(Event(if (it) LoginState.SUCCESS else LoginState.FAIL))
    }

    init {
        quaremexApp.anonymousLoginListeners.add(anonymousLoginEnded)
    }

    /**
     * Without this removal the app-level listener list would keep this cleared view model alive
     * and keep posting to it.
     */
    override fun onCleared() {
        quaremexApp.anonymousLoginListeners.remove(anonymousLoginEnded)
    }

    val filteredTemplateLiveData = quaremexApp.appRepository.filteredTemplateLiveData
    val selectedTagLiveData: MutableLiveData<Tag?> = quaremexApp.appRepository.selectedTagLiveData

    /**
     * Every path calls onResponse exactly once: a localized message when not logged in, a generic
     * message when the uid is null, otherwise the helper's link, where a null or blank link also
     * counts as failure.
     */
    fun generateReferralLink(onResponse: (link: String?, error: String?) -> Unit, medium: String, source: KClass<*>) {
        if (!quaremexApp.isLoggedIn()) {
            onResponse.invoke(null, quaremexApp.getString(R.string.generate_referral_link_login_msg))
            return
        }
        val uid = quaremexApp.currentUid
        if (uid == null) {
            quaremexApp.logger.w("Generating referral link with null uid")
            onResponse.invoke(null, "Unable to generate referral link. Please try again later.")
            return
        }
        DynamicLinkHelper.getReferralLink(quaremexApp, uid) {
            if (it.isNullOrBlank()) {
                onResponse.invoke(null,  "Unable to generate referral link. Please try again later.")
            } else {
                onResponse.invoke(it, null)
            }
        }
    }

    /**
     * GlobalScope keeps the request running even if the screen closes; failures go to the
     * repository's exception handler.
     */
    fun setPremium(purchaseToken: String, subscriptionId: String) {
        GlobalScope.launch(Dispatchers.IO + quaremexApp.appRepository.coroutineExceptionHandler) {
            quaremexApp.appRepository.setPremium(purchaseToken, subscriptionId)
        }
    }

    fun applyPromo(promo:String) {
        quaremexApp.analytics.log(Analytics.Event.ApplyPromoCode)
        GlobalScope.launch(Dispatchers.IO + quaremexApp.appRepository.coroutineExceptionHandler) {
            quaremexApp.appRepository.applyPromo(promo)
        }
    }

    fun redeemReferralPoints() {
        quaremexApp.analytics.log(Analytics.Event.RedeemPoints)
        GlobalScope.launch(Dispatchers.IO + quaremexApp.appRepository.coroutineExceptionHandler) {
            quaremexApp.appRepository.redeemReferralPoints()
        }
    }

    /**
     * The Throwable branch also catches errors that are not Exceptions, so a failure is logged
     * instead of reaching the scope.
     */
    fun getTagsByOrder(order: List<DataOrder> ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                quaremexApp.appRepository.getTagsByOrder(order)
            } catch (e : Exception) {
                quaremexApp.logger.w(e)
            } catch (e : Throwable) {
                quaremexApp.logger.w(e)
            }
        }
    }

    fun getTemplatesByOrder(order: List<DataOrder>) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                quaremexApp.appRepository.getTemplatesByOrder(order)
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }
    }

    /**
     * postValue lets callers on any thread set the tag; observers see it later on the main thread.
     */
    fun setSelectedTag(tag: Tag?) {
        quaremexApp.appRepository.selectedTagLiveData.postValue(tag)
    }

    /**
     * Returns a message for the caller to show, or an empty string when the like request was
     * started. The template's current isLiked flag is sent as it stands, and the user id falls
     * back to an empty string when userLiveData has no value.
     */
    fun templateLiked(model: TemplateNetworkModel) : String{
        if (quaremexApp.isAnonymous()) {
            return quaremexApp.applicationContext.getString(R.string.login_to_like)
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                quaremexApp.appRepository.logTemplateLikedUnliked(
                    model.template.id,
                    quaremexApp.userLiveData.value?.id ?: "",
                    model.template.isLiked
                )
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }
        return ""
    }

    /**
     * Ids are the uid plus a suffix, e.g. uid "u1" gives "u1_my_template", "u1_viewed",
     * "u1_liked", "u1_shared" and then the archive id; without a uid the literal "random_uid" is
     * used as the prefix.
     */
    fun generateProfileScreenTags() : List<Tag> {
        val data: MutableList<Tag> = mutableListOf()
        val uid = quaremexApp.currentUid ?: "random_uid"
        data.add(Tag(uid+"_my_template", name = "My Templates"))
        data.add(Tag(uid+"_viewed", name = "Templates"))
        data.add(Tag(uid+"_liked", name = "Liked"))
        data.add(Tag(uid+"_shared", name = "Used"))
        data.add(Tag(getUserArchiveTagId(), name = "Archive"))
        return data
    }

    /**
     * Must build the same id as the last profile tag, because getTemplatesForTagFromDb compares
     * against it to spot the archive tag.
     */
    private fun getUserArchiveTagId() : String{
        val uid = quaremexApp.currentUid ?: "random_uid"
        return uid+"_"+TemplateNetworkModel.SpecialTag.Archive.id
    }

    fun getTemplatesForTagFromDb(tagId: String) {
        // Cleared first so the previous tag's templates are not shown while the new ones load.
        templatesLiveDataForProfileScreen.postValue(listOf())
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val templates = quaremexApp.appRepository.getTemplatesForTagFromDb(tagId)
                // Passes false only for the archive tag, true for all the other tags.
                convertTemplateToTemplateModel(templates, tagId != getUserArchiveTagId())
            } catch  (e:java.lang.Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }
    }

    private fun convertTemplateToTemplateModel(
        templates: List<Template>,
        doNotAddArchiveTag: Boolean
    ) {
        // Runs as its own viewModelScope coroutine, so it is also cancelled when the view model is
        // cleared.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val templateModels = quaremexApp.appRepository.convertTemplateToTemplateModel(templates, doNotAddArchiveTag)
                templatesLiveDataForProfileScreen.postValue(templateModels)
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }
    }

    fun getTemplatesByTag(tag: Tag) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The filtered list is emptied before the fetch, so old results vanish even if the
                // repository call then fails.
                filteredTemplateLiveData.postValue(listOf())
                quaremexApp.appRepository.getTemplatesByTagIds(tag.id)
            } catch (e: Exception) {
                quaremexApp.logger.w(e)
            } catch (e: Throwable) {
                quaremexApp.logger.w(e)
            }
        }
    }

    companion object {
        const val TAG = "FragmentActivityViewModel"
    }
}
