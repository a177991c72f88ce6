package app.quaremex.androidbase1

import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.network.NetworkRepository
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.utils.UserPreference
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The app repository performs the app's data actions (database and backend) off the ui thread.
 */
class AppRepository(private val quaremexApp:QuaremexApp) {

    private val db: AppDatabase = AppDatabase.getDatabase(quaremexApp)

    ////////////////////////////////////////////////////////////
    /////////////////       INITIALIZATION       //////////////
    ///////////////////////////////////////////////////////////

    fun reInitBackend(base:String, token:String?){
        // update the network repository with new configurations
        NetworkRepository.getInstanceRaw(quaremexApp,quaremexApp.gson).reInitBackend(base,token)
        // fetch the app order again from the new backend
        GlobalScope.launch { getAppOrder() }
    }


    ////////////////////////////////////////////////////////////
    /////////////////     DATABASE INITIALIZATION   ///////////
    ///////////////////////////////////////////////////////////


    /**
     * Initialize database contents, both templates and tags, and store whether both were obtained.
     */
    suspend fun initializeDatabaseContents(){
        val netRepoAsync = NetworkRepository.getInstanceRaw(quaremexApp,quaremexApp.gson)

        // do both operation asynchronously, and only then cache the items
        val tmplItemsAsync = GlobalScope.async { netRepoAsync.getTemplates() }
        val tagsItemsAsync = GlobalScope.async { netRepoAsync.getTags() }

        // Both requests are already running; awaiting in sequence does not serialize them.
        val tmplItems = tmplItemsAsync.await()
        val tagItems = tagsItemsAsync.await()

        cacheTemplatesToDb(tmplItems)
        // A null tag result skips the insert rather than failing, while the templates are still
        // cached.
        if (tagItems != null) db.tagDao().insert(*tagItems.toTypedArray())


        // True only when both templates and tags came back non-empty, so a partial fetch leaves
        // the flag false.
        val status = tmplItems.isNotEmpty() && !tagItems.isNullOrEmpty()
        UserPreference.DBContentInitialized.setValue(quaremexApp.applicationContext,status)
        return
    }


    ////////////////////////////////////////////////////////////
    /////////////////     SHARED METHODS            ///////////
    ///////////////////////////////////////////////////////////


    ////////////// GENERAL FUNCTIONS


    /**
     * Gets an instance of the network repository once the network connection is available.
     */
    suspend fun networkRepository():NetworkRepository?{
        val networkRepository = NetworkRepository.getInstanceRaw(quaremexApp,quaremexApp.gson)
        quaremexApp.network.waitForConnection {
            println("new user requested: $it")
            if (it == null) return@waitForConnection networkRepository
            if (!it.isTokenExpired()) return@waitForConnection networkRepository
            return@waitForConnection networkRepository
        }
        return networkRepository
    }

    fun CoroutineScope.go() {
    }

    ////////////////////////////////////////////////////////////
    /////////////////         USER MANAGEMENT      ///////////
    ///////////////////////////////////////////////////////////

    companion object {
        /**
         * The minimum interval between updating templates.
         */
        val MIN_TEMPLATE_UPDATE_MILLIS by lazy{1000*60*60*24}
    }

    /**
     * The only available method of registering users.
     * Only app IDs are uses for registering users.
     */
    private suspend fun registerUser():User?{
        // Without a uid there is nothing to register, so the backend is not contacted.
        val uid = quaremexApp.appSettings.getUid() ?: return null

        val network = networkRepository() ?: return null
        val user = network.register(uid)
        if (user != null) {
            updateUser(user)
        }
        return user
    }

    /**
     * Registers to the backend server if the given user is not registered yet.
     */
    suspend fun registerUser(user: User){
        // The result of the private registerUser is discarded; the caller gets no success signal.
        if(!user.isRegistered()) registerUser()
    }

    /**
     * Loads a user into the app state.
     * If the user is already cached in the database, it is verified for validity.
     * If the user is valid, then it is loaded directly.
     * Else, if the user is outdated or not cached, it runs [login] with the given uid.
     * @return `true` if the login/load was successful, `false` otherwise.
     */
    suspend fun loadUser(uid:String):Boolean{
        when(val obtainedUser = db.userDao().getUserByUid(uid)){
            null -> { // not cached
                // With no cached user, success depends entirely on the backend login.
                return login(uid) != null
            }
            else -> { // cached, proceed to load
                // The cached user enters the app state even when its token has expired; login
                // below replaces it.
                quaremexApp.updateUser(obtainedUser)
                when{ // first test whether the user is valid
                    obtainedUser.isTokenExpired() -> { // invalid token, update user
                        return login(uid) != null // request authentication, ensure that the result is not null
                    }
                    else -> {
                        return true // loading obtained user finished
                    }
                }
            }
        }
    }


    /**
     * Issues a login to the backend client, authenticating and applying all non-static
     * fields to the [User] object. A new token is assigned to the app.
     *
     * @param uid the user's id
     */
    suspend fun login(uid:String):User?{

        var user:User? = null

        val repository = networkRepository() ?: return null
        user = repository.authenticateUser(uid)

        if(user != null) {
            // The user is stored before the app state is updated, so the next loadUser finds it in
            // the cache.
            db.userDao().insert(user)
            updateUser(user)
        }

        return user
    }



    ////////////////////////////////////////////////////////////
    ///////////////////    ORDER BUSINESS     //////////////////
    ///////////////////////////////////////////////////////////


    /**
     * Gets the order of the app instance from the backend unless it is already known,
     * and notifies the listeners waiting for it.
     */
    suspend fun getAppOrder(){
        val network = networkRepository() ?: return

        // get the app order and do the processing inside the if statement only if it is null
        val order = quaremexApp.appOrder ?: network.getAppOrder()

        // Listeners run only when no order was known before this call, and they run before
        // appOrder is assigned below. The list is cleared in every case, so listeners added while
        // an order is already set are dropped without being called.
        if(quaremexApp.appOrder == null) for (react in quaremexApp.onOrderReceived) {
            react()
        }
        quaremexApp.onOrderReceived.clear()
        try {
            when {
                // A zero or negative order leaves appOrder null, so the next call asks the backend
                // again.
                order>0 -> {
                    // update order and remove to buy flag
                    quaremexApp.appOrder = order
                    // The to-buy flag is cleared once a positive order has been stored.
                    if (quaremexApp.remainingOrder) quaremexApp.remainingOrder = false
                }
                else -> {
                    // no positive order, nothing to update
                }
            }
        }
        catch (e: RefreshExpiredException) {
            // an expired refresh leaves the order unchanged
        }

        return
    }

    suspend fun verifyTemplatePurchase(purchase: Purchase,templateId:String):User?{
        val network = networkRepository() ?: return null


        // A failed verification returns before touching the database or the app state.
        val user = network.verifyTemplatePurchase(purchase,templateId) ?: return null



        db.userDao().insert(user)
        quaremexApp.updateUser(user)
        return user
    }



    ////////////////////////////////////////////////////////////
    /////////////////      TEMPLATE DATABASE       ////////////
    ///////////////////////////////////////////////////////////


    suspend fun loadTemplate(templateId:String):TemplateNetworkModel?{
        // A cached template is returned without a network call; the backend is only asked when the
        // cache has no entry.
        db.templateDao().getTemplates(listOf(templateId))?.firstOrNull()?.let{
            return@loadTemplate it.getModel(db)
        }
        val model = networkRepository()?.getTemplateById(templateId) ?: return null
        return model.template.getModel(db)
    }



}
