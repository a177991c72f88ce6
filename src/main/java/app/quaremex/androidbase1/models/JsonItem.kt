/*
 * Parses JSON text for subclasses; invalid input is logged and leaves parsedJson an empty object.
 */
package app.quaremex.androidbase1.models

import org.json.JSONObject

import timber.log.Timber

open class JsonItem(
    json: String
) {

    protected var parsedJson = JSONObject()

    init {
        try {
            parsedJson = JSONObject(json)
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

}
