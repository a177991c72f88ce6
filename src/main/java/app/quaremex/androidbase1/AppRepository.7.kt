package app.quaremex.androidbase1

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.network.models.Template
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.network.models.TemplateTagJoin

class AppRepository(private val quaremexApp: QuaremexApp) {

    private val db: AppDatabase

    private val templatesLiveData: MutableLiveData<MutableList<TemplateNetworkModel>>

    suspend fun logTemplateShared(id: String, platform: String) {
        // Shares are stored locally as a join to a per-user "<uid>_shared" tag.
        val sharedTagId = quaremexApp.auth.uid + "_shared"
        val sharedTagJoin = TemplateTagJoin(id, sharedTagId)
        db.templateTagJoinDao().insert(sharedTagJoin)
        // When networkRepository() returns null, only the local join and the analytics event are
        // recorded.
        networkRepository()?.logTemplateShared(id, platform)
        val bundle = Bundle()
        bundle.putString("item_id", id)
        bundle.putString("platform", platform)
        quaremexApp.logFirebaseEvents("template_shared", bundle)
    }

    private suspend fun getLikedTemplatesJoin(): List<TemplateTagJoin> {
        val id = quaremexApp.auth.uid + "_liked"
        return db.templateTagJoinDao().getJoinUsingTagId(id)
    }

    suspend fun getTemplatesForTagFromDb(tagId: String) =
        db.templateTagJoinDao().getTemplatesForTagDesc(tagId)

    suspend fun convertTemplateToTemplateModel(list: MutableList<Template>, hideArchive: Boolean): List<TemplateNetworkModel> {
        val returnValue = mutableListOf<TemplateNetworkModel>()
        val templatesToOmit = mutableListOf<TemplateNetworkModel>()
        val likedTemplateIdList = getLikedTemplatesJoin().map { it.templateId }
        val allTagsJoinList = db.templateTagJoinDao().getAll() ?: listOf()
        val allTagsList = db.tagDao().getTags() ?: listOf()
        val shouldFilterOutNoImageTemplate = quaremexApp.shouldFilterTemplates()
        val currentUid = quaremexApp.currentUid ?: "random_uid"
        val archiveId = "${currentUid}_${TemplateNetworkModel.SpecialTag.Archive.id}"

        list.forEach { template ->
            val templateModel = TemplateNetworkModel(template)
            val filteredJoinList = allTagsJoinList.filter { t -> t.templateId == templateModel.template.id }.toList()
            val filtered = allTagsList.filter { t ->
                filteredJoinList.any { f -> f.tagId == t.id }
            }
            templateModel.tagList.addAll(filtered)
            templateModel.tagJoin.addAll(filteredJoinList)
            templateModel.template.liked = likedTemplateIdList.contains(templateModel.template.id)

            // && binds tighter than ||, so hideArchive only gates the archive check; sub, hidden
            // and no-Android templates are always omitted.
            if (hideArchive && templateModel.containsTagId(archiveId) || templateModel.isSubTemplate || templateModel.isHidden || templateModel.isNoAndroid) {
                templatesToOmit.add(templateModel)
            } else if (shouldFilterOutNoImageTemplate && (templateModel.template.getImageAt().isEmpty() || templateModel.isDebug)) {// Filter no image templates
                templatesToOmit.add(templateModel)
            }
            returnValue.add(templateModel)
        }

        // Omitted models are still built and added above, then removed here by equality; the
        // remaining models keep the input order.
        return returnValue - templatesToOmit
    }

    suspend fun logTemplateLikedUnliked(templateId: String, userId: String, isLiked: Boolean=true, fromMain: Boolean=true) {
        val likeTagId = quaremexApp.auth.uid + "_liked"
        val likeTagJoin = TemplateTagJoin(templateId, likeTagId)
        val templateTagJoinDao = db.templateTagJoinDao()
        // When liked the joinList is 1, when dismiss it, the join is deleted.
        if (isLiked) templateTagJoinDao.insert(likeTagJoin)
        else templateTagJoinDao.delete(likeTagJoin)

        if(!fromMain) {
            val newTemplateList = mutableListOf<TemplateNetworkModel>()
            templatesLiveData.value?.let { newTemplateList.addAll(it) }
            for (i in newTemplateList.indices) {
                val model = newTemplateList[i]
                if (model.template.id == templateId) {
                    // Copy the template and the model so observers receive new instances rather
                    // than a mutated one already in the old list.
                    val templateCopy = model.template.copy().apply {
                        this.liked = isLiked
                        this.totalLikes += if (isLiked) 1 else -1
                        // Clamp so an unlike never takes the count below zero, e.g. 0 - 1 becomes
                        // 0.
                        if (this.totalLikes <= 0) this.totalLikes = 0
                    }
                    newTemplateList[i] = model.copy(template = templateCopy)
                    break
                }
            }
            // postValue lets this be called off the main thread; the value is applied later on the
            // main thread.
            templatesLiveData.postValue(newTemplateList)
        }
        // The second argument is true for an unlike.
        networkRepository()?.logTemplateLiked(templateId, !isLiked)
    }
}
