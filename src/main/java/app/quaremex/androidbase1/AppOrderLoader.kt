package app.quaremex.androidbase1

import app.quaremex.androidbase1.utils.UserPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppOrderLoader(private val repository : AppRepository) {
    /**
     * Tag and template orders load in two sibling coroutines. Only the template job is returned,
     * so joining it does not wait for tags.
     */
    suspend fun CoroutineScope.loadAppOrder(): Job {
        // This runs before either coroutine is launched.
        if (UserPreference.DBContentInitialized.getValue(repository.quaremexApp.applicationContext, false) as Boolean) {
            repository.initializeDatabaseContents()
        }
        launch {
            val tagCacheValid = repository.getOrderCache(
                    "tag_order",
                    true,
                    repository.tagsOrder,
                    repository::fetchTagsIdsFromDb
            )
            // A false result means the cache missed or expired, so the order is loaded again.
            if (!tagCacheValid) {
                repository.quaremexApp.logger.v("Quaremex Tag Cache miss/expired")
                repository.getTagsOrder(true)
            }

        }
        return launch {
            val templateCacheValid = repository.getOrderCache(
                    "template_order",
                    true,
                    repository.templateOrder,
                    repository::fetchTemplatesIdsFromDb
            )
            if (!templateCacheValid) {
                repository.quaremexApp.logger.v("Quaremex Template Cache miss/expired")
                repository.getTemplatesOrder(true)
            }
        }
    }
}
