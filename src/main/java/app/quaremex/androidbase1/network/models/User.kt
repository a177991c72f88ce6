package app.quaremex.androidbase1.network.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONArray

/**
 * The backend user, as the login and get-user answers give it, kept in the User table under its
 * Firebase uid.
 */
@Entity
data class User(
        @PrimaryKey var uid: String = "",
        var id: String = "",
        var token: String? = null,
        var tokenExpiry: Long = 0,
        var email: String? = null,
        var name: String? = null,
        var phoneNo: String? = null,
        var providerId: String? = null,
        var photoUrl: String? = null,
        var referredBy: String? = null,
        var totalPoints: Int = 0,
        @set:JvmName("setIsDev") var isDev: Int = 0,
        var isUpdateRequired: Boolean = false,
        var subscription: String? = null,
        var purchases: String? = null
) {

    /** True while the subscription's expiry time lies ahead. */
    val isPremium: Boolean
        get() = subscription?.let { Subscription.fromJson(Gson().fromJson(it, JsonObject::class.java), Gson()) }
                ?.let { it.expiryTime > System.currentTimeMillis() } ?: false

    /** Premium users have every template; others those whose id is in their purchases. */
    fun hasAccess(templateId: String): Boolean {
        if (isPremium) return true
        val bought = purchases?.let { JSONArray(it) } ?: return false
        return (0 until bought.length()).any { bought.optString(it) == templateId }
    }

    fun isTokenExpired(): Boolean = token == null || (tokenExpiry != 0L && tokenExpiry < System.currentTimeMillis())

    fun updateSubscription(obj: JsonObject, gson: Gson): User = copy(subscription = gson.toJson(obj))

    fun updatePurchases(arr: JsonArray): User = copy(purchases = arr.toString())

    companion object {
        /** The login answer holds the user object, its token and the token's expiry time. */
        fun fromLoginResponseJson(body: JsonObject, gson: Gson): User {
            val obj = body.getAsJsonObject("user") ?: body
            val user = buildUpdateFromJSON(User(), obj, gson)
            body.get("token")?.let { user.token = it.asString }
            body.get("tokenExpiry")?.let { user.tokenExpiry = it.asLong }
            return user
        }

        /** Takes the fields that the answer holds over the given user; the others stay. */
        fun buildUpdateFromJSON(user: User, obj: JsonObject, gson: Gson): User {
            val json = gson.toJsonTree(user).asJsonObject
            obj.entrySet().forEach { (key, value) ->
                when {
                    key == "subscription" && value.isJsonObject -> json.addProperty(key, gson.toJson(value))
                    key == "purchases" && value.isJsonArray -> json.addProperty(key, value.toString())
                    json.has(key) || key in FIELDS -> json.add(key, value)
                }
            }
            return gson.fromJson(json, User::class.java)
        }

        private val FIELDS = setOf("id", "token", "tokenExpiry", "email", "name", "phoneNo", "providerId", "photoUrl", "referredBy", "totalPoints", "isDev", "isUpdateRequired")
    }
}
