package app.quaremex.androidbase1.network

import android.content.Context

import app.quaremex.androidbase1.network.models.Tag

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Backend calls made before there is a token: the login by Firebase uid, which answers the token
 * and the user, and the tags and templates that seed the database on the first launch.
 */
interface LoginService {

    /** 200 with {"token", "tokenExpiry", "user": {..}}; the uid's user is made on first login. */
    @FormUrlEncoded
    @POST("login")
    suspend fun login(@Field("uid") uid: String): Response<JsonObject>

    @GET("init-tags")
    suspend fun getInitTags(): Response<List<Tag>>

    /** Templates as in list answers: "templateJson" is an array of {id}, "tags" of {id, updatedAt}. */
    @GET("init-templates")
    suspend fun getInitTemplates(): Response<JsonArray>

    companion object {
        /** backendBase must end with "/", e.g. "https://api.backend.example/api/v1/". */
        @Suppress("UNUSED_PARAMETER") // app: the callers pass the application; nothing here needs it
        fun getLoginService(app: Context, backendBase: String): LoginService =
            Retrofit.Builder()
                .baseUrl(backendBase)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LoginService::class.java)
    }
}
