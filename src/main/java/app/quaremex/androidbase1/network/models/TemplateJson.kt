/*
 * Room entity that stores a template's JSON as a string under its id. fromJson builds one from a
 * raw object by re-serializing that object's templateJson member. commitJson replaces the stored
 * string and then saves the entity without waiting.
 */
package app.quaremex.androidbase1.network.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.quaremex.androidbase1.space.quaremex.QuaremexApplication

import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

@Entity
data class TemplateJson(
    @PrimaryKey val id: String,
    var templateJson: String? = null
) {
    fun commitJson(newJson:String,app:QuaremexApplication){
        templateJson = newJson
        saveToDb(app)
    }

    fun saveToDb(app: QuaremexApplication) {
        // The insert runs on the IO dispatcher in GlobalScope, so the call returns before the
        // write finishes. Failures are only logged.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                app.appDatabase.templateJsonDao().insert(this@TemplateJson)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    companion object {
        fun fromJson(raw: JsonObject, gson: Gson): TemplateJson {
            return TemplateJson(
                raw.get("id").asString,
                gson.toJson(raw.get("templateJson").asJsonObject)
            )
        }
    }
}
