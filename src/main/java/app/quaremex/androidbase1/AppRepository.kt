package app.quaremex.androidbase1

import android.util.Log
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.network.NetworkRepository
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.ResponseWrapper
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.TemplateJson
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.utils.CacheHelper
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.TimeUnit
import kotlin.reflect.KSuspendFunction0
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(internal val quaremexApp: QuaremexApp, private val db: AppDatabase) {
    private suspend fun networkRepository(): NetworkRepository? =
        NetworkRepository.getInstance(quaremexApp, quaremexApp.gson)

    var selectedTemplate: TemplateNetworkModel? = null
    val filteredTemplateLiveData = MutableLiveData<List<TemplateNetworkModel>>()
    val selectedTagLiveData = MutableLiveData<Tag>()
    val templatesLiveData = MutableLiveData<List<TemplateNetworkModel>>()
    val tagsLiveData = MutableLiveData<List<Tag>>()
    val errorLiveData = MediatorLiveData<String>()
    val templateOrder = MutableLiveData<List<DataOrder>>()
    val tagsOrder = MutableLiveData<List<DataOrder>>()
    val templateJson = MutableLiveData<TemplateJson>()
    val subTemplateJson = MutableLiveData<TemplateJson>()
    val subTemplatesLiveData = MutableLiveData<List<TemplateNetworkModel>>()
    /**
     * Only unresolved addresses reach the user as a message; every other exception is just logged.
     */
    val coroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
        when (exception) {
            is UnresolvedAddressException -> {
                errorLiveData.postValue("Please check your internet connection")
            }
            else -> {
                Log.e(TAG, "Coroutine exception handler: ", exception)
            }
        }
    }

    /**
     * An init block cannot suspend, so the non-suspending getInstanceRaw is used here.
     */
    init {
        // Forward errors reported by the network layer
        NetworkRepository.getInstanceRaw(quaremexApp, quaremexApp.gson).let { repository ->
            errorLiveData.addSource(repository.errorLiveData) {
                errorLiveData.postValue(it)
            }
        }
    }

    suspend fun login(uid: String): User? =
        NetworkRepository.getInstanceRaw(quaremexApp, quaremexApp.gson).login(uid)?.let { user ->
            db.userDao().insert(user)
            // The user is saved locally before the app state is updated.
            quaremexApp.updateUser(user)
            user
        }

    suspend fun updateUser(user: User) {
        // Does nothing when no network repository is available.
        networkRepository()?.updateUser(user)
    }

    suspend fun getAppOrder() {
        withContext(Dispatchers.IO) {
            getTagsOrder()
        }
    }

    // Posts the cached order (or the result of onCacheMiss) and returns whether a valid cache entry exists
    private suspend fun getOrderCache(key: String, postValue: Boolean = true,
                              liveData: MutableLiveData<List<DataOrder>>,
                              onCacheMiss : KSuspendFunction0<List<DataOrder>>) = kotlin.run {
        if(!postValue) {
            CacheHelper.hasCache(quaremexApp, key)
        }
        val response = CacheHelper.readFromCacheJson(quaremexApp, key, ResponseWrapper(null),
            ResponseWrapper::class.java, quaremexApp.gson).response
        if(postValue) {
            if (response == null) {
                // A missing cache entry reads as ResponseWrapper(null), so the fallback loader
                // runs and its result is posted instead.
                liveData.postValue(onCacheMiss())
            } else {
                liveData.postValue(response)
            }
        }
        // True only when a cached order exists and has not expired, so a value posted from
        // onCacheMiss still yields false.
        response != null && !CacheHelper.isExpired(quaremexApp, key)
    }

    /**
     * Cache and LiveData change only when the network returns a list; a null result leaves the
     * stored "tag_order" untouched.
     */
    private suspend fun getTagsOrder(postValue: Boolean = true): List<DataOrder>? =
        networkRepository()?.getTagsOrder()?.also {
            CacheHelper.writeToCacheJson(quaremexApp, "tag_order", ResponseWrapper(it), quaremexApp.gson)
            if(postValue)tagsOrder.postValue(it)
        }

    private suspend fun fetchTags() =
        networkRepository()?.getTags()?.also { network ->
            db.tagDao().insert(*network.toTypedArray())
        }

    companion object {
        const val TAG = "AppRepository"

        /**
         * One hour is 3,600,000 ms, well within Int range.
         */
        val MIN_TEMPLATE_UPDATE_MILLIS: Int by lazy { TimeUnit.HOURS.toMillis(1).toInt() }
    }
}
