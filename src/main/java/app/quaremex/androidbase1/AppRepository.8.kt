package app.quaremex.androidbase1

import app.quaremex.androidbase1.database.AppDatabase
import app.quaremex.androidbase1.network.models.DataOrder
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.TemplateNetworkModel

class AppRepository(
    private val quaremexApp: QuaremexApp,
    private val db: AppDatabase,
) {
    // Marks the signed-in user as premium on the server, then stores and publishes the returned user.
    suspend fun setPremium(purchaseToken: String, subscriptionId: String) {
        // A snapshot of the current user; when nobody is signed in, only a warning is logged and
        // no network call is made.
        val user = quaremexApp.userLiveData.value
        if (user == null) {
            quaremexApp.logger.w("Set premium Apprepository no login")
            return
        }
        // A null networkRepository() or a null reply skips both steps below, so the stored and
        // published user stay as they were.
        val user_ = networkRepository()?.setPremium(
            user, purchaseToken, subscriptionId
        )
        if (user_ != null) {
            // The returned user is written to the database before quaremexApp is updated.
            db.userDao().insert(user_)
            quaremexApp.updateUser(user_)
        }
    }

    // Redeems a promo code for the signed-in user, then stores and publishes the returned user.
    suspend fun applyPromo(promo: String) {
        val user = quaremexApp.userLiveData.value
        if (user == null) {
            quaremexApp.logger.w("Apply promo Apprepository no login")
            return
        }
        val user_ = networkRepository()?.redeemReferralPoints(user, promo, System.currentTimeMillis())
        if (user_ != null) {
            db.userDao().insert(user_)
            quaremexApp.updateUser(user_)
        }
    }

    // Redeems referral points for the signed-in user, then stores and publishes the returned user.
    suspend fun redeemReferralPoints(points: Int = 10, startTime: Long = System.currentTimeMillis()) {
        val user = quaremexApp.userLiveData.value
        if (user == null) {
            quaremexApp.logger.w("Redeem referral Apprepository no login")
            return
        }
        // The startTime default is read from the clock on each call that omits it; points defaults
        // to 10.
        val user_ = networkRepository()?.redeemReferralPoints(user, points, startTime)
        if (user_ != null) {
            db.userDao().insert(user_)
            quaremexApp.updateUser(user_)
        }
    }

    suspend fun updateFcmToken(token: String) {
        networkRepository()?.updateFcmToken(token)
    }

    // Reads cached templates from the database and wraps them as network models.
    internal suspend fun fetchTemplatesFromDb(
        subTemplate: Int = 0
    ): List<TemplateNetworkModel> {
        // A null result from the DAO is treated as an empty list.
        return db.templateDao().getTemplatesByPriority(subTemplate).let { dbTemplates ->
            (dbTemplates ?: listOf()).map { dbModel ->
                TemplateNetworkModel(dbModel)
            }
        }
    }

    suspend fun fetchTagsFromDb(): List<Tag> {
        return (db.tagDao().getTags() ?: listOf())
    }

    // Returns id and update time of each cached template.
    internal suspend fun fetchTemplatesIdsFromDb(): List<DataOrder> {
        // Uses sub-template 0, the same as fetchTemplatesFromDb's default.
        val dbTemplates = db.templateDao().getTemplatesByPriority(0)
        return (dbTemplates ?: listOf()).map { dbModel ->
            DataOrder(dbModel.id, dbModel.updatedAt)
        }
    }

    // Returns id and update time of each cached tag.
    internal suspend fun fetchTagsIdsFromDb(): List<DataOrder> {
        val dbTags = db.tagDao().getTags()
        return (dbTags ?: listOf()).map { dbModel ->
            DataOrder(dbModel.id, dbModel.updatedAt)
        }
    }
}
