/*
 * Sends analytics events and lead forms to Firebase callable functions by name. Every payload gets
 * a user id from the app's current user LiveData, then the auth uid, and the text "None" when
 * neither is set. Each call is fire and forget: the returned task is neither awaited nor checked.
 */
package app.quaremex.androidbase1.utils.firebase

import android.os.Bundle

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.utils.toJson

import org.json.JSONObject

class FirebaseDatabaseHelper(private val quaremexApp: QuaremexApp) {

    fun log(event: JSONObject) {
        return logEvent(event)
    }

    /**
     * The project's toJson extension turns the Bundle into JSON, which then goes through the same
     * path as a JSON event.
     */
    fun log(event: Bundle) {
        val json = event.toJson()
        return logEvent(json)
    }

    /**
     * This changes the caller's object: it adds uid_auth and anon, then sends the object under the
     * "event" key.
     */
    private fun logEvent(data: JSONObject) {

        val uid = quaremexApp.userLiveData.value?.uid ?: quaremexApp.auth.uid
        data.put("uid_auth", uid ?: "None")
        data.put("anon", quaremexApp.isAnonymous())

        quaremexApp.firebaseFunctions
            .getHttpsCallable("logEvent")
            .call(hashMapOf("event" to data))
    }

    fun applyForInfluencer(instaHandle: String, email: String) {

        val data = JSONObject()
        data.put("instaHandle", instaHandle)
        data.put("email", email)

        submitInfluencerLead(data)
    }

    private fun submitInfluencerLead(data: JSONObject) {
        data.put("uid", getUid())
        quaremexApp.firebaseFunctions
            .getHttpsCallable("influencerRegistration")
            .call(hashMapOf("lead" to data))
    }

    /**
     * The payload is built inline rather than through submitInfluencerLead, but it uses the same
     * "lead" key and uid field.
     */
    fun getCustomizeTemplates(webHandle: String, email: String, message: String) {
        val data = JSONObject()
        data.put("webHandle", webHandle)
        data.put("email", email)
        data.put("message", message)
        data.put("uid", getUid())

        quaremexApp.firebaseFunctions
            .getHttpsCallable("businessCustomizeTemplates")
            .call(hashMapOf("lead" to data))

    }

    fun applyForBusinessApi(email: String) {
        val lead = JSONObject()
        lead.put("email", email)
        lead.put("uid", getUid())

        quaremexApp.firebaseFunctions
            .getHttpsCallable("businessApi")
            .call(hashMapOf("lead" to lead))
    }

    /**
     * Uses the same fallback order as logEvent, so user LiveData takes priority over the auth uid.
     */
    private fun getUid(): String {
        val uid = quaremexApp.userLiveData.value?.uid ?: quaremexApp.auth.uid
        return uid ?: "None"
    }
}
