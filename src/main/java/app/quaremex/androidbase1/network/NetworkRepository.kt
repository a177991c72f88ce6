/*
 * Wraps two HTTP services behind one shared repository. loginApi needs no token and serves login
 * plus the initial tags and templates. quaremexApi is built from the token that login returns and
 * serves user, tag, template, purchase and logging calls. Successful responses become User, Tag,
 * DataOrder or TemplateNetworkModel objects, while failed responses are posted to errorLiveData
 * and most methods log exceptions and return null. getInstance runs loginCheck, which logs in with
 * the auth uid, builds quaremexApi through initAuthenticationService and refetches the user;
 * several purchase and referral calls end by calling login again so the returned User reflects
 * server state.
 */
package app.quaremex.androidbase1.network

import androidx.lifecycle.MutableLiveData

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.TemplateJson
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.utils.apiParams
import app.quaremex.androidbase1.utils.extractInfoSafely
import app.quaremex.androidbase1.utils.analytics.Analytics

import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

/**
 * Single shared instance, created only through getInstanceRaw. Requests that need a token go
 * through quaremexApi, which stays null until a token is supplied, and those methods return null or
 * do nothing while it is null.
 */
class NetworkRepository private constructor(val quaremexApp: QuaremexApp, val gson: Gson) {

    /**
     * Built without a token from backendBase; reInitBackend replaces it when the base changes.
     */
    private var loginApi : LoginService
    /**
     * Set by initAuthenticationService and cleared by clearAuthenticationService; every token call
     * goes through a safe call on this field.
     */
    private var quaremexApi : QuaremexService? = null
    /**
     * Lets loginCheck skip a network login; only initAuthenticationService sets it true, and only
     * when the service factory returned non-null.
     */
    private var isLoggedIn : Boolean = false
    /**
     * Read by initAuthenticationService and by LoginService construction, so it must hold the
     * current base before either runs.
     */
    private var backendBase : String

    /**
     * postValue is used because these methods run in suspend code off the main thread; observers
     * receive either the server's error body or a text/text body holding a message.
     */
    val errorLiveData = MutableLiveData<ResponseBody?>()

    /**
     * backendBase must be assigned before initAuthenticationService, because that method reads the
     * field to build quaremexApi.
     */
    fun reInitBackend(backendBase: String, token : String?) {
        // When token is null, quaremexApi and isLoggedIn keep whatever they held, so token calls
        // still use the service built for the previous base.
        this.backendBase = backendBase
        if (token != null) {
            initAuthenticationService(token)
        }
        // loginApi is rebuilt last, after any new quaremexApi, from the same new base.
        this.loginApi = LoginService.getLoginService(quaremexApp, backendBase)
    }

    init {

        // backendBase and loginApi have no initializers, so both must be assigned here before any
        // method can use them.
        backendBase = quaremexApp.getBackendBase()
        loginApi = LoginService.getLoginService(quaremexApp, backendBase)
    }

    fun initAuthenticationService(token : String) {
        // If the factory returns null, quaremexApi is cleared but isLoggedIn keeps its previous
        // value and no success event is logged.
        quaremexApi = QuaremexService.getQuaremexService(token, quaremexApp, backendBase)

        if (quaremexApi != null) {
            isLoggedIn = true
            quaremexApp.analytics.log(Analytics.Event.QuaremexLocalLoginSuccess)
        }
    }

    /**
     * Checks only quaremexApi, not isLoggedIn.
     */
    fun isAlreadyInitialized() = quaremexApi != null

    /**
     * After this the next loginCheck sees isLoggedIn false and calls tryLogin again.
     */
    fun clearAuthenticationService() {
        quaremexApi = null
        isLoggedIn = false
    }

    /**
     * Fast path for requests that need a session: no network call once isLoggedIn is true,
     * otherwise one login attempt.
     */
    private suspend fun loginCheck(): Boolean {
        if (isLoggedIn) {
            return true
        }

        return tryLogin()
    }

    private suspend fun tryLogin(): Boolean {
        // Without an auth uid there is nothing to log in with, so this returns false without a
        // request.
        val uid = quaremexApp.auth.uid ?: return false

        // login builds quaremexApi as a side effect, so a non-null user here also means later
        // token calls can run.
        val loggedIn = login(uid)

        return (loggedIn != null)
    }

    /**
     * The returned user comes from getUpdatedUser when that succeeds, otherwise from the login
     * response alone; a missing body or token throws and is caught, giving null.
     */
    suspend fun login(uid: String) : User? {

        try {
            val resp = loginApi.login(uid)

            //Handle not 200 response code
            if (resp.isSuccessful) {
                val userObj = User.fromLoginResponseJson(resp.body()!!, gson)
                // The token must be installed before getUpdatedUser, which posts through
                // quaremexApi and would return null otherwise.
                initAuthenticationService(userObj.token!!)
                // Refetch updated user
                return getUpdatedUser(userObj) ?: userObj
            }
            else {
                // A non-2xx login posts the raw error body and returns null; tryLogin then reports
                // false.
                errorLiveData.postValue(resp.errorBody())

                return null
            }
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
            return null
        }

    }

    suspend fun updateUser(user: User) {

        try {
            // Null fields are sent as empty strings except referredBy, which is passed as is; the
            // response is ignored.
            quaremexApi?.updateUser(user.uid ?: "", user.email ?: "", user.name ?: "", user.phoneNo ?: "", user.providerId ?: "", user.photoUrl ?: "", user.referredBy)
        } catch (e: Exception) {
            quaremexApp.logger.w(e)
        }

    }

    suspend fun updateFcmToken(token: String) {
        try {
            quaremexApi?.updateFCMToken(token)
        } catch (e: Exception) {
            quaremexApp.logger.w(e)
        }
    }

    suspend fun setPremium(user: User, purchaseToken: String, subscriptionId: String) : User? {

        // Checked before the request because uid is passed with !! below.
        if (user.uid == null) return null

        try {
            // Returns null without a request when quaremexApi has not been built.
            val resp = quaremexApi?.setPremium(user.uid!!, purchaseToken, subscriptionId) ?: return null

            return processResponseUser(user, resp)
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    suspend fun applyPromo(user: User, promo: String): User? {
        try {
            val resp = quaremexApi?.applyPromo(promo) ?: return null

            return processResponseUser(user, resp)
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    suspend fun redeemReferralPoints(user: User): User? {
        try {
            val resp = quaremexApi?.redeemReferralPoints() ?: return null

            return processResponseUser(user, resp)
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    /**
     * Sends user_id, points and start_time as a JSON body; on success the server reply is not
     * parsed into a user, but login is called again so the result carries fresh server state.
     */
    suspend fun redeemReferralPoints(user: User, points: Any, startTime: Long) : User? {
        try {
            val reqBody = JSONObject()
            reqBody.put("user_id", user.id)
            reqBody.put("points", points)
            reqBody.put("start_time", startTime)
            val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), reqBody.toString())
            val resp = quaremexApi?.redeemReferralPoints(requestBody) ?: return null

            if (!resp.isSuccessful) {
                // A non-2xx status posts a fixed message instead of the server's error body.
                errorLiveData.postValue(ResponseBody.create(MediaType.get("text/text"), "Error while processing request from server."))
                return null
            }

            val respObj = resp.body()
            // A 2xx body can still carry an "error" key; its string is posted and the call returns
            // null, and a non-string value throws, is logged and still returns null.
            if (respObj != null && respObj.has("error")) {

                try {
                    val respMsg = respObj.get("error").asString
                    errorLiveData.postValue(ResponseBody.create(MediaType.get("text/text"), respMsg))
                } catch (e : Exception) {
                    quaremexApp.logger.w(e)
                }

                return null
            }

            // A user without uid cannot be re-logged in, so null is returned even though the
            // server accepted the redemption.
            val uid = user.uid ?: return null
            return login(uid)
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    suspend fun getInitTags() : List<Tag>? {

        try {
            // Uses loginApi, so this works before any token exists.
            return processTagsResponse(loginApi.getInitTags())
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    suspend fun getTags() : List<Tag>? {
        try {

            // Attempts a login first when needed, so this call can build quaremexApi itself.
            if (!loginCheck())
                return null

            val resp = quaremexApi?.getTags() ?: return null

            return processTagsResponse(resp)
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    /**
     * One request per id. A failed id posts its error and the loop continues, so the result can be
     * partial. An exception stops the loop but still returns the tags gathered so far. While
     * quaremexApi is null every id is skipped and the list is empty.
     */
    suspend fun getTags(ids: List<String>) : List<Tag> {
        val tags: MutableList<Tag> = mutableListOf()

        try {
            for (id in ids) {
                val resp = quaremexApi?.getTagById(id) ?: continue

                val list = resp.body()
                if (resp.isSuccessful && list != null) {
                    tags.addAll(list)
                } else {
                    errorLiveData.postValue(resp.errorBody())
                }
            }

            return tags

        } catch (e: Exception) {
            quaremexApp.logger.w(e)
        }

        return tags
    }

    suspend fun getTagsOrder() : List<DataOrder>? {
        try {

            // A null quaremexApi returns null without posting an error, unlike a failed response.
            val resp = quaremexApi?.getTagsOrder() ?: return null

            return if (resp.isSuccessful) {
                resp.body()
            } else {
                errorLiveData.postValue(resp.errorBody())
                null
            }

        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    suspend fun getInitTemplates() : List<TemplateNetworkModel>? {

        try {
            return processTemplateRawResponse(loginApi.getInitTemplates())
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    suspend fun getTemplatesOrder() : List<DataOrder>? {
        // There is no try here, so network or parsing exceptions reach the caller instead of being
        // logged.
        val resp = quaremexApi?.getTemplatesOrder() ?: return null

        return if (resp.isSuccessful) {
            resp.body()
        } else {
            errorLiveData.postValue(resp.errorBody())
            null
        }
    }

    suspend fun getTemplateById(id: String, subTemplate: Int = 0) : TemplateNetworkModel? {
        try {

            val jsonBody = apiParams {
                put("action", "get-template")
                put("template_id", id)
                put("populateTemplateJson", true)
                put("populate", true)
            }.toJsonRequestBody()
            val resp = quaremexApi?.postQuaremexEndpoint(jsonBody) ?: return null

            // showError is false, so failed or error-bearing responses return null without posting
            // to errorLiveData.
            val respObj = handleResponseBodyForError(resp, false) ?: return null

            // subTemplate, 0 by default, is passed through to fromObj to pick what is built from
            // the response.
            return TemplateNetworkModel.fromObj(respObj, gson, subTemplate)
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null

    }

    suspend fun getTemplatesOrderByTagIds(id: String) : List<DataOrder>? {
        try {

            val resp = quaremexApi?.getTemplatesOrderByTag(id) ?: return null

            return if (resp.isSuccessful) {
                resp.body()
            } else {
                errorLiveData.postValue(resp.errorBody())
                null
            }

        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    suspend fun getTemplateJson(jsonId: String) : TemplateJson? {
        try {

            val resp = quaremexApi?.getTemplateJson(jsonId) ?: return null

            val respObj = resp.body()
            return if (resp.isSuccessful && respObj != null) {
                // Parsed with a fresh Gson instance rather than the shared gson.
                TemplateJson.fromJson(respObj, Gson())
            } else {
                errorLiveData.postValue(resp.errorBody())
                null
            }

        }
        catch (e: Exception) {
            // Any exception, including no connection, posts this fixed message before logging.
            errorLiveData.postValue(ResponseBody.create(MediaType.get("text/text"), "Loading template failed. Check your internet connection."))
            quaremexApp.logger.w(e)
        }

        return null
    }

    suspend fun logTemplateView(id: String) {
        try {
            // The response is ignored; only exceptions are logged.
            quaremexApi?.logTemplateViewed(id)
        } catch (e: Exception) {
            quaremexApp.logger.w(e)
        }
    }

    suspend fun logTemplateShared(id: String, platform: String) {
        try {
            quaremexApi?.logTemplateShared(id, platform)
        } catch (e: Exception) {
            quaremexApp.logger.w(e)
        }
    }

    suspend fun logTemplateLiked(id: String, unlike: Boolean = false) {
        try {
            quaremexApi?.logTemplateLiked(id, unlike)
        } catch (e: Exception) {
            quaremexApp.logger.w(e)
        }
    }

    suspend fun getSubTemplates() : List<DataOrder>? {
        try {
            val resp = quaremexApi?.getSubTemplates() ?: return null
            return if (resp.isSuccessful) {
                resp.body()
            } else {
                errorLiveData.postValue(resp.errorBody())
                null
            }
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    /**
     * Parsing errors post a generic message, while HTTP failures post the server's error body;
     * both return null.
     */
    private fun processTemplateRawResponse(templates: Response<JsonArray>) : List<TemplateNetworkModel>? {
        if (templates.isSuccessful) {
            try {
                return TemplateNetworkModel.fromJsonArray(templates.body())
            } catch (e : Exception) {
                quaremexApp.logger.w(e)
                errorLiveData.postValue(ResponseBody.create(MediaType.get("text/text"), "Error parsing data"))
            }
        } else {
            errorLiveData.postValue(templates.errorBody())
        }
        return null
    }

    /**
     * A 2xx response may still give a null body, which is returned unchanged.
     */
    private fun processTagsResponse(tags: Response<List<Tag>>) : List<Tag>? {

        if (tags.isSuccessful) {
            return tags.body()
        } else {
            errorLiveData.postValue(tags.errorBody())
        }

        return null
    }

    private fun processResponseUser(user : User, result: Response<JsonObject>): User? {
        return try {
            processResponse(result) {
                User.buildUpdateFromJSON(user, it, gson)
            }
        } catch (e: Exception) {
            quaremexApp.logger.w(e)
            null
        }
    }

    /**
     * The "err" key is checked before the status, so a 2xx body such as {"err":"expired"} posts
     * "expired" and returns null without calling func.
     */
    private fun <T> processResponse(result : Response<JsonObject>, func: (JsonObject) -> T) : T? {

        val respObj = result.body()
        if (respObj != null && respObj.has("err")) {

            val respMsg = extractInfoSafely(respObj.get("err"), "")
            errorLiveData.postValue(ResponseBody.create(MediaType.get("text/text"), respMsg))

            return null
        }

        if (result.isSuccessful) {
            // Reached only when the status is 2xx; a null body here throws, and
            // processResponseUser catches it.
            return func(result.body()!!)
        } else {
            errorLiveData.postValue(result.errorBody())
        }

        return null
    }

    suspend fun verifyTemplatePurchase(purchase : Purchase, templateId: String) : User? {
        try {
            val jsonBody = apiParams {
                put("action", "log-template-purchase")
                put("template_id", templateId)
                put("skuId", purchase.sku)
                put("purchaseToken", purchase.purchaseToken)
                put("purchaseTimeMillis", purchase.purchaseTime)
                put("purchaseState", purchase.purchaseState)
                put("orderId", purchase.orderId)
                // The payload is a JSON string holding the current uid, or an empty uid when none
                // is known.
                put("developerPayload", "{\"uid\": \"${quaremexApp.currentUid ?: ""}\"}")
                put("kind", "in-app")
            }.toJsonRequestBody()

            val resp = quaremexApi?.postQuaremexEndpoint(jsonBody) ?: return null

            // respObj serves only as a success gate; its content is not read.
            val respObj = handleResponseBodyForError(resp) ?: return null

            // Log in again to fetch the updated current user
            val uid = quaremexApp.currentUid ?: return null
            // Logging in again refreshes the token and refetches subscription and purchases for
            // the returned user.
            return login(uid)
        } catch (e : Exception) {
            quaremexApp.logger.w(e)
        }
        return null
    }

    /**
     * Only subscription and purchases are replaced; all other fields stay as in the given user,
     * which is returned unchanged when the response lacks a "user" object.
     */
    suspend fun getUpdatedUser(user: User) : User? {
        try {
            val jsonBody = apiParams {
                put("action", "get-user")
            }.toJsonRequestBody()
            val resp = quaremexApi?.postQuaremexEndpoint(jsonBody) ?: return null

            val respObj = handleResponseBodyForError(resp) ?: return null

            var modifiedUser = user

            if (respObj.has("user") && respObj.get("user") is JsonObject) {
                val userObj = respObj.getAsJsonObject("user")

                if (userObj.has("subscription") && userObj.get("subscription") is JsonObject) {
                    modifiedUser = modifiedUser.updateSubscription(userObj.get("subscription").asJsonObject, gson)
                }

                if (userObj.has("purchases") && userObj.get("purchases") is JsonArray) {
                    modifiedUser = modifiedUser.updatePurchases(userObj.get("purchases").asJsonArray)
                }
            }

            return modifiedUser
        } catch (e: Exception) {
            quaremexApp.logger.w(e)
        }

        return null
    }

    /**
     * Three outcomes: non-2xx returns null, a body with an "error" key returns null, otherwise the
     * body is returned; messages are posted only when showError is true.
     */
    fun handleResponseBodyForError(result: Response<JsonObject>, showError: Boolean = true) : JsonObject? {
        if (!result.isSuccessful) {
            if (showError)
                errorLiveData.postValue(ResponseBody.create(MediaType.get("text/text"), "Error while processing request from server."))
            return null
        }

        // A 2xx response with no body returns null without posting anything.
        val respObj = result.body() ?: return null
        if (respObj.has("error")) {

            try {
                // asString throws for a non-string value; the catch logs it and the call still
                // returns null.
                val respMsg = respObj.get("error").asString
                if (showError)
                    errorLiveData.postValue(ResponseBody.create(MediaType.get("text/text"), respMsg))
            } catch (e : Exception) {
                quaremexApp.logger.w(e)
            }

            return null
        }

        return respObj
    }

    companion object {
        private const val TAG = "NetworkRepository"

        /**
         * Volatile so a thread reading outside the lock sees a fully published instance.
         */
        @Volatile
        internal var INSTANCE: NetworkRepository? = null

        /**
         * Returns null when loginCheck fails, but the instance stays created and can still be
         * fetched through getInstanceRaw.
         */
        @Synchronized
        suspend fun getInstance(quaremexApp: QuaremexApp, gson: Gson) : NetworkRepository? {

            val instance = getInstanceRaw(quaremexApp, gson)

            return if (instance.loginCheck()) {
                instance
            } else {
                null
            }
        }

        /**
         * Double-checked locking creates one instance; arguments given after the first creation
         * are ignored.
         */
        fun getInstanceRaw(quaremexApp: QuaremexApp, gson: Gson) : NetworkRepository {

            if (INSTANCE == null) {
                synchronized(NetworkRepository::class) {
                    if (INSTANCE == null) {
                        INSTANCE =
                                NetworkRepository(
                                        quaremexApp,
                                        gson
                                )
                    }
                }
            }

            // Non-null here because the block above assigns it whenever it was null.
            return INSTANCE!!
        }
    }
}
