package app.quaremex.androidbase1

import androidx.lifecycle.MutableLiveData
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.TemplateNetworkModel

class AppRepository {
    private val templatesLiveData = MutableLiveData<List<TemplateNetworkModel>>()
    private val filteredTemplateLiveData = MutableLiveData<List<TemplateNetworkModel>>()


    suspend fun getTemplatesByTagIds(id: String) {
        val templates = networkRepository()?.getTemplatesOrderByTagIds(id)
        // A null repository and an empty ordering both fall back to the plain tag lookup.
        if (templates.isNullOrEmpty()) {
            getTemplatesByTag(id)
        } else {
            val filteredOrder = fetchTemplatesByOrder(templates, 0, null, false)
            // postValue allows this to be posted from a background coroutine.
            filteredTemplateLiveData.postValue(filteredOrder)
        }
    }

    private suspend fun fetchTemplatesById(
        tagTemplatesById: List<String>,
        subTemplate: Int = 0
    ): List<TemplateNetworkModel> {
        val fetchedTemplates = mutableListOf<TemplateNetworkModel>()
        for (id in tagTemplatesById) {
            // Ids that yield null are skipped, so the result keeps id order but can be shorter
            // than the input.
            networkRepository()?.getTemplateById(id, subTemplate)?.also {
                fetchedTemplates.add(it)
            }
        }

        cacheTemplatesToDb(fetchedTemplates)
        return fetchedTemplates
    }


    suspend fun getTemplatesByOrder(order: List<DataOrder>) {
        fetchTemplatesByOrder(order, 0, templatesLiveData, true)
    }

}
