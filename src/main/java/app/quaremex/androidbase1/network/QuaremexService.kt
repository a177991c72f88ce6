package app.quaremex.androidbase1.network

import android.content.Context

import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.Tag

import com.google.gson.JsonObject

import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Backend calls made for a logged-in user; every request carries "Authorization: Bearer <token>",
 * the token the login answered. Errors come back as non-2xx answers with the message as plain text.
 */
interface QuaremexService {

    @FormUrlEncoded
    @POST("update-user")
    suspend fun updateUser(
        @Field("uid") uid: String,
        @Field("email") email: String,
        @Field("name") name: String,
        @Field("phoneNo") phoneNo: String,
        @Field("providerId") providerId: String,
        @Field("photoUrl") photoUrl: String,
        @Field("referredBy") referredBy: String?
    ): Response<JsonObject>

    @FormUrlEncoded
    @POST("fcm-token")
    suspend fun updateFCMToken(@Field("token") token: String): Response<JsonObject>

    /** Answers the updated user's fields, "subscription" among them. */
    @FormUrlEncoded
    @POST("set-premium")
    suspend fun setPremium(
        @Field("uid") uid: String,
        @Field("purchaseToken") purchaseToken: String,
        @Field("subscriptionId") subscriptionId: String
    ): Response<JsonObject>

    @FormUrlEncoded
    @POST("apply-promo")
    suspend fun applyPromo(@Field("promo") promo: String): Response<JsonObject>

    /** Redeems 10 points now; answers the updated user's fields. */
    @POST("redeem-referral-points")
    suspend fun redeemReferralPoints(): Response<JsonObject>

    /** Body {"user_id", "points", "start_time"}. */
    @POST("redeem-referral-points")
    suspend fun redeemReferralPoints(@Body body: RequestBody): Response<JsonObject>

    @GET("tags")
    suspend fun getTags(): Response<List<Tag>>

    /** A list holding the one tag. */
    @GET("tags/{id}")
    suspend fun getTagById(@Path("id") id: String): Response<List<Tag>>

    @GET("tags-order")
    suspend fun getTagsOrder(): Response<List<DataOrder>>

    @GET("templates-order")
    suspend fun getTemplatesOrder(): Response<List<DataOrder>>

    @GET("templates-order/{tagId}")
    suspend fun getTemplatesOrderByTag(@Path("tagId") id: String): Response<List<DataOrder>>

    /** JSON body with an "action": "get-template", "get-user" or "log-template-purchase". */
    @POST("quaremex")
    suspend fun postQuaremexEndpoint(@Body body: RequestBody): Response<JsonObject>

    /** {"id": jsonId, "templateJson": {..}} */
    @GET("template-json/{id}")
    suspend fun getTemplateJson(@Path("id") jsonId: String): Response<JsonObject>

    @POST("templates/{id}/view")
    suspend fun logTemplateViewed(@Path("id") id: String): Response<JsonObject>

    @FormUrlEncoded
    @POST("templates/{id}/share")
    suspend fun logTemplateShared(@Path("id") id: String, @Field("platform") platform: String): Response<JsonObject>

    @FormUrlEncoded
    @POST("templates/{id}/like")
    suspend fun logTemplateLiked(@Path("id") id: String, @Field("unlike") unlike: Boolean): Response<JsonObject>

    @GET("sub-templates")
    suspend fun getSubTemplates(): Response<List<DataOrder>>

    companion object {
        /** Null when backendBase is no valid http(s) URL ending with "/". */
        @Suppress("UNUSED_PARAMETER") // app: the callers pass the application; nothing here needs it
        fun getQuaremexService(token: String, app: Context, backendBase: String): QuaremexService? {
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
                }
                .build()

            return try {
                Retrofit.Builder()
                    .baseUrl(backendBase)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(QuaremexService::class.java)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
