/*
 * Subscription data read from JSON with Gson, with expiryTime filled from the expiryTimeMillis
 * key.
 */
package app.quaremex.androidbase1.network.models

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class Subscription(
    @SerializedName("expiryTimeMillis")
    var expiryTime:Long=0,
    var kind:String?="SELF"){

    companion object{
        /**
         * If Gson throws while parsing, this returns a default Subscription with expiryTime 0 and
         * kind SELF.
         */
        fun fromJson(obj:JsonObject, gson: Gson): Subscription {
            return try {
                gson.fromJson(obj,Subscription::class.java)
            }catch (e:Exception){
                Subscription()
            }
        }
    }
}
