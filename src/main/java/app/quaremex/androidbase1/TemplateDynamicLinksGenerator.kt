/*
 * Generates dynamic links for the given template ids in one bulk call, using the app context and
 * uid.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.utils.DynamicLinkHelper
import timber.log.Timber

class TemplateDynamicLinksGenerator(private val uid: String, private val repository: AppRepository, val templateIds : List<String>) {
    suspend fun generate() {
        try {
            DynamicLinkHelper.processBulkTemplateLinkGeneration(
                    repository.quaremexApp.applicationContext, templateIds, uid)
        }catch(e: Exception){
            // Exceptions are logged and not rethrown, so generate returns normally.
            Timber.w(e)
        }
    }
}
