package app.quaremex.androidbase1

import app.quaremex.androidbase1.network.NetworkRepository
import app.quaremex.androidbase1.network.models.Subscription
import app.quaremex.androidbase1.network.models.TemplateNetworkModel.SpecialTag
import app.quaremex.androidbase1.network.models.TemplateTagJoin
import app.quaremex.androidbase1.network.models.User
import app.quaremex.androidbase1.utils.CacheHelper
import app.quaremex.androidbase1.utils.UserPreference
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class RepositoryTest {
    private lateinit var app: QuaremexApp
    /**
     * Getters rather than vals, since app is assigned only in start() or in a test; user throws on
     * !! until userLiveData has a value, so read it only after a waitFor.
     */
    private val repo get() = app.appRepository
    private val db get() = app.db
    private val user get() = app.userLiveData.value!!
    /**
     * Every non-null message posted to errorLiveData, in order; JUnit makes a new instance per
     * test, so the list starts empty each time.
     */
    private val errors = mutableListOf<String>()

    private fun start() {
        app = startApp()
        repo.errorLiveData.observeForever { it?.let(errors::add) }
    }

    /** Logs a new backend user in (as the app logs its Firebase uid in), so no other test's state is on it. */
    private fun loginNewUser(): User {
        // A random uid is unknown to the shared backend, so no promo use, referral, like or
        // purchase from another test applies to it.
        val uid = "user-" + UUID.randomUUID()
        runBlocking { repo.login(uid) }
        // login returns before userLiveData may show the new user, so the main looper is run until
        // the uid appears.
        waitFor { app.userLiveData.value?.uid == uid }
        return user
    }

    /**
     * user.subscription holds JSON text, parsed here into a JsonObject and then into Subscription.
     */
    private fun subscription(user: User) = Subscription.fromJson(Gson().fromJson(user.subscription, JsonObject::class.java), Gson())

    /** The template as the server counts it now. */
    private fun onServer(id: String) = runBlocking { NetworkRepository.getInstanceRaw(app, app.gson).getTemplateById(id) }!!.template

    @Test
    fun loginSavesAndPostsTheUserAndSyncsProfileAndFcmToken() {
        UserPreference.FcmToken.setValue(RuntimeEnvironment.getApplication(), "fcm-token-1")
        start()
        val uid = app.auth.uid!!
        assertEquals(uid, user.uid)
        assertEquals("[]", user.purchases) // from get-user, through the token the login answered
        // The token kept in Room must match the one held by the in-memory user.
        assertEquals(user.token, runBlocking { db.userDao().getUserByUid(uid) }?.token)
        waitFor { StandInApp.backend.fcmToken(uid) == "fcm-token-1" }

        // The backend's login answers with a copy of the stored user, so a second login returning
        // "Ann" shows the update reached the server.
        runBlocking { repo.updateUser(user.copy(name = "Ann", email = "ann@example.com")) }
        assertEquals("Ann", runBlocking { repo.login(uid) }?.name)
    }

    @Test
    fun feedPostsTagsAndTemplatesInTheServersOrderAndKeepsThemInRoom() {
        start()
        runBlocking { repo.getAppOrder() }
        waitFor { repo.tagsOrder.value?.size == 3 && repo.templateOrder.value?.size == 3 }
        assertTrue(CacheHelper.hasCache(app, CacheHelper.TAG_ORDER_RESPONSE_CACHE))
        runBlocking {
            repo.getTagsByOrder(repo.tagsOrder.value!!)
            repo.getTemplatesByOrder(repo.templateOrder.value!!)
        }
        waitFor { repo.tagsLiveData.value != null && repo.templatesLiveData.value != null }

        // Tags are compared as a list because they must follow the server's order; templates are
        // compared as a set.
        assertEquals(listOf(Seed.BIRTHDAY_TAG, Seed.PARTY_TAG, Seed.QUOTES_TAG), repo.tagsLiveData.value!!.map { it.id })
        assertEquals(setOf(Seed.BIRTHDAY, Seed.PARTY, Seed.QUOTE), repo.templatesLiveData.value!!.map { it.template.id }.toSet())
        // The join rows follow the seed: BIRTHDAY and PARTY carry the party tag, QUOTE does not.
        assertEquals(setOf(Seed.BIRTHDAY, Seed.PARTY), runBlocking { db.templateTagJoinDao().getTemplatesForTag(Seed.PARTY_TAG) }.map { it.id }.toSet())
    }

    @Test
    fun missingOrOutdatedTagsAndTemplatesAreFetchedAgainById() {
        start()
        // startApp already loaded and cached the orders, so this only waits for them instead of
        // calling getAppOrder again.
        waitFor { repo.tagsOrder.value?.size == 3 && repo.templateOrder.value?.size == 3 }
        runBlocking {
            // One tag and one template are removed from Room, and one of each is rewritten with
            // updatedAt 1, unlike the order's value; all four must then come back from the server
            // by id.
            db.tagDao().delete(db.tagDao().getTagById(Seed.PARTY_TAG).single())
            db.tagDao().insert(db.tagDao().getTagById(Seed.QUOTES_TAG).single().copy(name = "stale", updatedAt = 1))
            db.templateDao().delete(db.templateDao().getTemplates(listOf(Seed.PARTY)).single())
            db.templateDao().insert(db.templateDao().getTemplates(listOf(Seed.QUOTE)).single().copy(name = "stale", updatedAt = 1))
            repo.getTagsByOrder(repo.tagsOrder.value!!)
            repo.getTemplatesByOrder(repo.templateOrder.value!!)
        }
        waitFor { repo.tagsLiveData.value != null && repo.templatesLiveData.value != null }

        assertEquals(listOf("birthday", "party", "quotes"), repo.tagsLiveData.value!!.map { it.name })
        assertEquals(setOf("BIRTHDAY_wishes", "PARTY_night", "DAILY_quote"), repo.templatesLiveData.value!!.map { it.template.name }.toSet())
        runBlocking {
            // The refetched rows are written back to Room, not only shown.
            assertEquals("party", db.tagDao().getTagById(Seed.PARTY_TAG).single().name)
            assertEquals("DAILY_quote", db.templateDao().getTemplates(listOf(Seed.QUOTE)).single().name)
        }
    }

    @Test
    fun feedLeavesOutHiddenNoAndroidAndLittleLikedTemplates() {
        start()
        waitFor { repo.templateOrder.value?.size == 3 }
        runBlocking {
            // Joining the special tags Hidden and NoAndroid to BIRTHDAY and PARTY, and giving
            // QUOTE 1 like, puts each of the three templates under one exclusion rule, so the feed
            // must be empty.
            db.templateTagJoinDao().insert(TemplateTagJoin(Seed.BIRTHDAY, SpecialTag.Hidden.id), TemplateTagJoin(Seed.PARTY, SpecialTag.NoAndroid.id))
            // under the minimum number of likes, for a user who is no developer
            db.templateDao().insert(db.templateDao().getTemplates(listOf(Seed.QUOTE)).single().copy(totalLikes = 1))
            repo.getTemplatesByOrder(repo.templateOrder.value!!)
        }
        waitFor { repo.templatesLiveData.value != null }
        assertEquals(emptyList<String>(), repo.templatesLiveData.value!!.map { it.template.id })
    }

    @Test
    fun templatesOfATagATemplateByIdItsJsonAndTheSubTemplates() {
        start()
        runBlocking { repo.getTemplatesByTagIds(Seed.PARTY_TAG) }
        waitFor { repo.filteredTemplateLiveData.value != null }
        assertEquals(setOf(Seed.BIRTHDAY, Seed.PARTY), repo.filteredTemplateLiveData.value!!.map { it.template.id }.toSet())

        // not in Room (e.g. new on the server and opened from a link): from the server, with its tags
        runBlocking {
            // Deleting QUOTE and its join rows leaves loadTemplate nothing in Room, so it must ask
            // the server.
            db.templateDao().delete(db.templateDao().getTemplates(listOf(Seed.QUOTE)).single())
            db.templateTagJoinDao().delete(*db.templateTagJoinDao().getJoin(Seed.QUOTE).toTypedArray())
        }
        val model = runBlocking { repo.loadTemplate(Seed.QUOTE) }!!
        // isPaid and the default sku come from the purchase data the seed gives QUOTE.
        assertTrue(model.isPaid)
        assertEquals("quaremex_template_daily_quote", model.getSku("default"))

        runBlocking { repo.getJsonById(model.template.jsonId) }
        waitFor { repo.templateJson.value != null }
        assertTrue(repo.templateJson.value!!.templateJson!!.contains("Make today count."))
        // The JSON document shown must be the same one stored in Room under its jsonId.
        assertEquals(repo.templateJson.value, runBlocking { db.templateJsonDao().getTemplateJsonById(model.template.jsonId!!) })

        runBlocking { repo.getSubTemplates() }
        waitFor { repo.subTemplatesLiveData.value != null }
        // Sub-templates are the seed templates carrying the sub-template tag: TITLE and CAPTION.
        assertEquals(setOf(Seed.TITLE, Seed.CAPTION), repo.subTemplatesLiveData.value!!.map { it.template.id }.toSet())
    }

    @Test
    fun subTemplatesComeFromRoomWhenTheServerRefuses() {
        start()
        runBlocking { repo.getSubTemplates() }
        waitFor { repo.subTemplatesLiveData.value?.size == 2 }
        // A token the backend never issued makes every authenticated call answer 401 with "Unknown
        // token" as plain text.
        NetworkRepository.getInstanceRaw(app, app.gson).initAuthenticationService("revoked-token")
        // Cleared so that the wait below passes only when the repository sets the list again, here
        // from Room.
        repo.subTemplatesLiveData.value = null

        runBlocking { repo.getSubTemplates() }
        waitFor { repo.subTemplatesLiveData.value != null && errors.isNotEmpty() }
        assertEquals(setOf(Seed.TITLE, Seed.CAPTION), repo.subTemplatesLiveData.value!!.map { it.template.id }.toSet())
        // The 401 body reaches errorLiveData as text, exactly once.
        assertEquals(listOf("Unknown token"), errors)
    }

    @Test
    fun viewsSharesAndLikesAreCountedAndJoinedToTheUsersTags() {
        start()
        // The Firebase uid is taken before loginNewUser, which logs in a new backend user without
        // changing app.auth.uid; the per-user join tags below are keyed by this uid.
        val uid = app.auth.uid!!
        loginNewUser()
        // The server counters persist across tests, so only the difference is checked.
        val before = onServer(Seed.PARTY)
        runBlocking {
            repo.logTemplateView(Seed.PARTY)
            repo.logTemplateShared(Seed.PARTY, "whatsapp")
            // The server counts one like per logged-in uid, so the fresh user from loginNewUser
            // makes this like add exactly 1.
            repo.logTemplateLikedUnliked(Seed.PARTY, user.id, isLiked = true)
        }
        val after = onServer(Seed.PARTY)
        assertEquals(before.totalViews + 1, after.totalViews)
        assertEquals(before.totalShares + 1, after.totalShares)
        assertEquals(before.totalLikes + 1, after.totalLikes)
        // Per-user tags have ids "<Firebase uid>_viewed", "_shared" and "_liked".
        fun joined(tag: String) = runBlocking { db.templateTagJoinDao().getJoinUsingTagId("${uid}_$tag") }.map { it.templateId }
        assertEquals(listOf(Seed.PARTY), joined("viewed"))
        assertEquals(listOf(Seed.PARTY), joined("shared"))
        assertEquals(listOf(Seed.PARTY), joined("liked"))

        // Unliking removes the uid from the server's like set, so totalLikes returns to its
        // earlier value, and the "liked" join row goes.
        runBlocking { repo.logTemplateLikedUnliked(Seed.PARTY, user.id, isLiked = false) }
        assertEquals(before.totalLikes, onServer(Seed.PARTY).totalLikes)
        assertEquals(emptyList<String>(), joined("liked"))
    }

    @Test
    fun promoCodeReferralPointsAndPremiumComeBackAsTheUpdatedUser() {
        start()
        val me = loginNewUser()
        runBlocking {
            // a friend signs up through my referral link: I get 10 points
            val friend = repo.login("friend-of-" + me.uid)!!
            repo.updateUser(friend.copy(referredBy = me.uid))
            repo.login(me.uid)
        }
        // Both conditions are needed: the friend's login also set userLiveData.
        waitFor { user.uid == me.uid && user.totalPoints == 10 }
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()

        runBlocking { repo.applyPromo("WELCOME7") }
        waitFor { user.isPremium }
        assertEquals("PROMO", subscription(user).kind)
        val promoEnd = subscription(user).expiryTime
        // A fresh user has no expiry yet, so WELCOME7 counts 7 days from now; 60 s of slack covers
        // the time between now and the server call.
        assertTrue(promoEnd - now in 7 * day - 60_000..7 * day + 60_000)

        runBlocking { repo.redeemReferralPoints() }
        waitFor { user.totalPoints == 0 }
        // The extension starts from the later of the request's start time and the current expiry,
        // here promoEnd; the test expects 10 points to give 3 days.
        assertEquals(promoEnd + 3 * day, subscription(user).expiryTime)

        runBlocking { repo.setPremium("purchase-token-1", "quaremex_subscription_annual") }
        waitFor { subscription(user).kind == "SUBSCRIPTION" }
        // The annual subscription extends from promoEnd + 3 days; 3 + 365 = 368 days past
        // promoEnd.
        assertEquals(promoEnd + 368 * day, subscription(user).expiryTime)
        // The updated subscription must also be saved to the user's Room row.
        assertEquals(user.subscription, runBlocking { db.userDao().getUserByUid(me.uid) }?.subscription)
    }

    @Test
    fun serverErrorsReachErrorLiveDataAsText() {
        start()
        loginNewUser()
        runBlocking { repo.applyPromo("QUAREMEX30") }
        waitFor { user.isPremium }
        val premium = user

        // The server checks the code before its use, so a repeat gives "Promo code already used"
        // and an unknown code gives "Invalid promo code".
        runBlocking { repo.applyPromo("QUAREMEX30") }
        waitFor { errors.size == 1 }
        runBlocking { repo.applyPromo("NO-SUCH-CODE") }
        waitFor { errors.size == 2 }
        assertEquals(listOf("Promo code already used", "Invalid promo code"), errors)
        // Failed calls must leave the user as it was after the first promo.
        assertEquals(premium, user)
    }

    @Test
    fun templatePurchaseIsVerifiedAndTheUserLoggedInAgain() {
        start()
        loginNewUser()
        // A fresh user starts with no purchases, so access comes only from the purchase below.
        assertFalse(user.hasAccess(Seed.QUOTE))
        val purchase = Purchase(
            """{"productId": "quaremex_template_daily_quote", "purchaseToken": "template-token-1", "purchaseTime": 1, "orderId": "order-1"}""",
            "signature"
        )
        val updated = runBlocking { repo.verifyTemplatePurchase(purchase, Seed.QUOTE) }!!
        assertTrue(updated.hasAccess(Seed.QUOTE))
        waitFor { user.hasAccess(Seed.QUOTE) }
        // The access must also be saved to the user's Room row.
        assertTrue(runBlocking { db.userDao().getUserByUid(user.uid) }!!.hasAccess(Seed.QUOTE))
    }

    @Test
    fun firstLaunchSeedsRoomFromTheInitialTagsAndTemplates() {
        // No startApp: this test does not wait for the login or the feed orders.
        app = RuntimeEnvironment.getApplication() as QuaremexApp // a fresh install, nothing loaded yet
        assertFalse(UserPreference.DBContentInitialized.getValue(app, false) as Boolean)

        runBlocking { repo.initializeDatabaseContents() }

        assertTrue(UserPreference.DBContentInitialized.getValue(app, false) as Boolean)
        runBlocking {
            assertEquals(5, db.tagDao().getTags().size)
            // init-templates leaves out sub-templates, so only the three feed templates are
            // seeded.
            assertEquals(setOf(Seed.BIRTHDAY, Seed.PARTY, Seed.QUOTE), db.templateDao().getTemplates().map { it.id }.toSet())
            assertEquals(setOf("quotes", "premium"), db.templateTagJoinDao().getTagsForTemplate(Seed.QUOTE).map { it.name }.toSet())
        }
    }

    @Test
    fun withoutATokenCallsDoNothingAndReturnNull() {
        // No wait for a login, so the NetworkRepository has no auth token yet.
        app = RuntimeEnvironment.getApplication() as QuaremexApp // not logged in yet
        val network = NetworkRepository.getInstanceRaw(app, app.gson)
        runBlocking {
            assertNull(network.getTemplatesOrder())
            assertNull(network.getTemplateJson("5f1d00000000000000000001"))
            assertNull(network.applyPromo(User(uid = "uid-1"), "WELCOME7"))
            assertEquals(emptyList<Any>(), network.getTags(listOf(Seed.PARTY_TAG)))
        }
        // Calls made without a token must post no error as well as return nothing.
        assertNull(network.errorLiveData.value)
    }
}
