/*
 * Robolectric tests that drive FragmentActivity through the feed grid and the tag screen, checking
 * what the screens list, which intents and dialogs they start, how many video players run, and how
 * likes and shares reach the server and device. Each test starts from the signed-out app that
 * signedOut stores in app, launches the activity through launch, and usually calls openFeed so
 * assertions run only once the template list has stopped being replaced. Assertions read adapter
 * lists, intents captured by shadowOf(activity), the latest dialogs, navController's current
 * destination, Room join rows, and like counts that serverLikes reads back from
 * StandInApp.backend.
 */
package app.quaremex.androidbase1

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.adapters.ExoPlayerAdapter
import app.quaremex.androidbase1.adapters.TagsAdapter
import app.quaremex.androidbase1.fragments.FeedFragment
import app.quaremex.androidbase1.fragments.ProfileFragment
import app.quaremex.androidbase1.fragments.TagTemplateFragment
import app.quaremex.androidbase1.network.models.Tag
import app.quaremex.androidbase1.network.models.TemplateNetworkModel
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.superadapterconfig.GenericAdapter
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class, qualifiers = "w360dp-h740dp")
class FeedTest {
    private lateinit var app: QuaremexApp

    @Before
    fun signedOut() {
        app = startSignedOut()
    }

    /**
     * setup() takes the activity through create, start and resume, so callers get a resumed
     * ActivityController; tests that later pause or destroy the screen keep the controller rather
     * than calling get() at once.
     */
    private fun launch(extras: Intent.() -> Unit = {}) = Robolectric.buildActivity(FragmentActivity::class.java,
        Intent(app, FragmentActivity::class.java).apply(extras)).setup()

    /**
     * Looks up the list inside the fragment that shown() returns; the !! throws if no fragment is
     * shown, so every helper built on it needs a screen up first.
     */
    private fun FragmentActivity.rv(id: Int) = shown()!!.requireView().findViewById<RecyclerView>(id)
    /**
     * Every item is cast to Tag, and order is kept, so comparing with SEED_TAGS checks both
     * content and order.
     */
    private fun FragmentActivity.tags() = (rv(R.id.tag_recycler_view).adapter as GenericAdapter).currentList.map { (it as Tag).name }
    private fun FragmentActivity.templates() = (rv(R.id.template_recycler_view).adapter as GenericAdapter).currentList.map { it as TemplateNetworkModel }

    /** Waits for the served tags and templates, and for the refreshes the app starts with to end. */
    private fun FragmentActivity.openFeed(): FragmentActivity {
        // A list's identity is compared below, so this first wait makes sure a real list of three
        // served templates exists before stability is measured.
        idleUntil("the served tags and templates") { shown() is FeedFragment && tags() == SEED_TAGS && templates().size == 3 }
        fun list() = (rv(R.id.template_recycler_view).adapter as GenericAdapter).currentList
        var last = list()
        var unchanged = 0
        // Each pass idles, sleeps 50 ms of real time, and counts passes in which the adapter still
        // holds the very same list object (===); any newly submitted list, even an equal one,
        // resets the count. Four unchanged passes in a row return, so a list replaced on pass 3
        // returns at the earliest on pass 7, and 100 passes without that fail.
        repeat(100) {
            idle(250)
            Thread.sleep(50)
            if (list() === last) unchanged++ else { last = list(); unchanged = 0 }
            if (unchanged == 4) return this
        }
        throw AssertionError("the feed's templates keep changing")
    }

    /**
     * Counts only attached child cards whose PlayerView currently holds a player, so the size is
     * the number of cards that have one.
     */
    private fun players(rv: RecyclerView) = (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<PlayerView>(R.id.player_view).player }

    @Test
    @Config(qualifiers = "w360dp-h500dp") // short enough for the grid to scroll a row off
    fun feedListsServedTagsAndTemplatesAndOpensThem() {
        val activity = launch { putExtra("default_fragment", R.id.feedFragment) }.get().openFeed()
        assertEquals(setOf(BIRTHDAY, PARTY, QUOTES), activity.templates().map { it.template.id }.toSet())
        // each card names its template's tags once
        activity.templates().forEach { assertEquals(it.tagList.distinct(), it.tagList) }
        // a card's share count reads the same where the decimal separator is a comma
        val shared = activity.templates()[0].let { it.copy(template = it.template.copy(totalShares = 10500)) }
        val locale = Locale.getDefault()
        // The default locale is restored in finally so a failed assertion cannot leave German
        // formatting for later tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("10k+ shares", shared.templateDescription.substringAfterLast(" · "))
        } finally {
            Locale.setDefault(locale)
        }

        // a template opens the editor with its id and the feed as origin
        val grid = activity.rv(R.id.template_recycler_view)
        val first = activity.templates()[0].template.id
        grid.holderAt(0).itemView.performClick()
        // nextStartedActivity removes the intent it returns, so later checks see only activities
        // started after this click.
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, editor.component?.className)
        assertEquals(first, editor.getStringExtra("INTENT_TEMPLATE"))
        assertEquals(232323, editor.getIntExtra("orig", 0))

        // a card scrolled just off the screen and back comes from RecyclerView's cache, unbound, and still opens
        val card = grid.holderAt(0)
        // Scrolling by the card's bottom plus one pixel moves it just fully out of view, and
        // scrolling back by the same amount brings it back.
        val off = card.itemView.bottom + 1
        grid.scrollBy(0, off)
        assertFalse(card.itemView.isAttachedToWindow)
        grid.scrollBy(0, -off)
        // assertSame proves the very same holder came back, not a freshly bound one, before its
        // click is checked.
        assertSame(card, grid.findViewHolderForAdapterPosition(0))
        card.itemView.performClick()
        assertEquals(first, shadowOf(activity).nextStartedActivity.getStringExtra("INTENT_TEMPLATE"))

        // the pro badge of the paid template opens the subscription screen
        val paid = activity.templates().indexOfFirst { it.isPaid }
        grid.holderAt(paid).itemView.findViewById<View>(R.id.pro_badge).performClick()
        idle()
        assertEquals(R.id.subscriptionFragment, activity.navController.currentDestination?.id)
        activity.navController.popBackStack()
        // After popping back to the feed the list may be replaced again, so the test waits for it
        // to settle before tapping a tag.
        activity.openFeed()

        // a tag is selected and opens its templates
        activity.rv(R.id.tag_recycler_view).holderAt(1).itemView.performClick()
        idleUntil("the tag screen") { activity.shown() is TagTemplateFragment }
        assertEquals("party", app.appRepository.selectedTagLiveData.value?.name)
    }

    @Test
    fun feedPlaysAtMostTwoVideosWhileShown() {
        val controller = launch { putExtra("default_fragment", R.id.feedFragment) }
        val activity = controller.get().openFeed()
        val grid = activity.rv(R.id.template_recycler_view)

        // scrolling stops with the two top templates fully shown: both play
        // the partly shuffled order can come in after the first layout, leaving the grid scrolled past its top
        grid.scrollToPosition(0)
        idle()
        grid.scrollBy(0, 5)
        grid.smoothScrollBy(0, -5)
        idleUntil("two videos ready") { players(grid).size == 2 && players(grid).all { it.playbackState == Player.STATE_READY } }

        // a long press plays a third: the oldest stops
        val third = grid.holderAt(2).itemView
        third.performLongClick()
        idle()
        assertNotNull(third.findViewById<PlayerView>(R.id.player_view).player)
        // Still two players after the third card starts, so one of the earlier players was
        // released.
        assertEquals(2, players(grid).size)

        // playback stops with the screen and may start again once it is back
        controller.pause()
        // Pausing the controller must release every player, and a long press while paused must not
        // start one; after resume the same long press does.
        assertEquals(0, players(grid).size)
        third.performLongClick()
        assertEquals(0, players(grid).size)
        controller.resume()
        third.performLongClick()
        assertNotNull(third.findViewById<PlayerView>(R.id.player_view).player)
    }

    @Test
    fun likeAsksAnonymousToLogInAndReachesServerWhenLoggedIn() {
        val activity = launch().get().openFeed()
        val row = activity.rv(R.id.template_recycler_view).holderAt(0)
        val template = activity.templates()[0].template
        // Baseline taken before any click, so the later wait can expect exactly one more like.
        val likes = serverLikes(template.id)

        row.itemView.findViewById<View>(R.id.like_bar).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.login_to_like), shadowOf(dialog).message)
        // Tapping the dialog's positive button, then logging in, takes the user from the anonymous
        // prompt to a signed-in state before the second tap.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        logInFrom(activity)

        row.itemView.findViewById<View>(R.id.like_bar).performClick()
        idleUntil("the like on the server") { serverLikes(template.id) == likes + 1 }
        // The like is also stored locally as a join row under the tag id built from the user's uid
        // plus "_liked"; runBlocking lets the test call the DAO directly.
        val liked = runBlocking { app.db.templateTagJoinDao().getJoinUsingTagId(app.currentUid + "_liked") }
        assertEquals(listOf(template.id), liked.map { it.templateId })
        assertEquals("${likes + 1}", row.itemView.findViewById<TextView>(R.id.like_count).text)
    }

    @Test
    fun shareDownloadsTheVideoThenSharesItWithDynamicLink() {
        val controller = launch()
        val activity = controller.get().openFeed()
        installOtherApp(activity)
        val row = activity.rv(R.id.template_recycler_view).holderAt(0)
        val template = activity.templates()[0].template

        // The first tap only downloads the 720 video; the wait checks the file, and the second tap
        // then shares it.
        row.itemView.findViewById<View>(R.id.template_share).performClick()
        idleUntil("the downloaded video") { app.downloadHelper.hasFile(template.getVideoAt("720"), template.getVideoFileName("720")) }
        row.itemView.findViewById<View>(R.id.template_share).performClick()
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        idleUntil("the share") { shadowOf(activity).peekNextStartedActivity() != null }

        // The started activity carries the actual share intent in EXTRA_INTENT, which holds the
        // type, a content Uri stream and the text.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", share.type)
        assertEquals("content", share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)?.scheme)
        // The template id sits inside the shared text URL-encoded, with "=" written as %3D.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("templateId%3D${template.id}"))

        // a share whose link comes after the user has left the screen still goes out
        row.itemView.findViewById<View>(R.id.template_share).performClick()
        // The third share is tapped and the screen is torn down at once; the test then waits for
        // the share to be started anyway.
        controller.pause().stop().destroy()
        idleUntil("the share after leaving") { shadowOf(activity).peekNextStartedActivity() != null }
    }

    @Test
    fun offlineLoggedInUserWithoutTemplateOrderGoesToProfile() {
        logIn(launch().get())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Every registered network callback is told the active network was lost, and templateOrder
        // is cleared, before a fresh launch with no extras must show ProfileFragment.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        app.appRepository.templateOrder.value = null
        idle()

        val activity = launch().get()
        assertTrue(activity.shown() is ProfileFragment)
    }

    @Test
    fun feedOpenedFromEditorShowsRatingDialog() {
        // A first launch time of 1L together with the "editor" open source is the setup under
        // which the dialog with the emoji_angry view must appear.
        UserPreference.FirstLaunchTime.setValue(app, 1L)
        launch {
            putExtra("default_fragment", R.id.feedFragment)
            putExtra("fragment_open_source", "editor")
        }
        idle()
        assertNotNull((ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.emoji_angry))
    }

    @Test
    fun tagScreenShowsSelectedTagAndLoadsTappedTagTemplates() {
        val activity = launch().get().openFeed()
        activity.rv(R.id.tag_recycler_view).holderAt(1).itemView.performClick()
        idleUntil("the tag screen") { activity.shown() is TagTemplateFragment }
        val screen = activity.shown()!!.requireView()
        val strip = screen.findViewById<RecyclerView>(R.id.rv_tag)
        val carousel = screen.findViewById<RecyclerView>(R.id.rv_templates)
        val count = screen.findViewById<TextView>(R.id.templates_count)
        // Compared as a set, so only membership counts, not order.
        fun shownTemplates() = (carousel.adapter as ExoPlayerAdapter).items.map { it.template.id }.toSet()

        idleUntil("party's templates") { shownTemplates() == setOf(BIRTHDAY, PARTY) }
        assertEquals(SEED_TAGS, (strip.adapter as TagsAdapter).items.map { it.name })
        assertEquals(View.VISIBLE, strip.holderAt(1).itemView.findViewById<View>(R.id.tag_separator).visibility)
        assertEquals(app.getString(R.string.templates_count_in_pack, 2), count.text)

        // a tap on a card as it is being removed opens nothing
        val adapter = carousel.adapter as ExoPlayerAdapter
        val leaving = carousel.holderAt(1)
        // The adapter is cut to its first item while the holder at position 1 is kept, then that
        // leaving card is tapped; no activity may start.
        adapter.setData(adapter.items.take(1))
        leaving.itemView.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        // Position 2 on the strip is quotes, whose only template is QUOTES.
        strip.holderAt(2).itemView.performClick()
        idleUntil("quotes' templates") { shownTemplates() == setOf(QUOTES) }
        assertEquals(app.getString(R.string.templates_count_in_pack, 1), count.text)

        // the loading animation stops once the image is shown, also when it comes from the memory cache
        val card = carousel.holderAt(0)
        val loading = card.itemView.findViewById<LottieAnimationView>(R.id.image_loading_lottie)
        idleUntil("the template image") { loading.visibility == View.GONE }
        // Binding position 0 again simulates an image served from the memory cache; the loading
        // animation must stay gone and not run.
        adapter.bindViewHolder(card as ExoPlayerAdapter.GridViewHolder, 0)
        assertEquals(View.GONE, loading.visibility)
        assertFalse(loading.isAnimating)

        // the first visible template plays once scrolling stops
        carousel.scrollBy(5, 0)
        carousel.smoothScrollBy(-5, 0)
        idleUntil("the video") { players(carousel).isNotEmpty() }

        // share needs the 1080p video: the first tap downloads it
        installOtherApp(activity)
        // On this screen the share downloads the 1080 video, not the 720 one used on the feed.
        val quotes = (carousel.adapter as ExoPlayerAdapter).items[0].template
        carousel.holderAt(0).itemView.findViewById<View>(R.id.template_share).performClick()
        idleUntil("the 1080p video") { app.downloadHelper.hasFile(quotes.getVideoAt("1080"), quotes.getVideoFileName("1080")) }
        carousel.holderAt(0).itemView.findViewById<View>(R.id.template_share).performClick()
        idleUntil("the share") { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("templateId%3D$QUOTES"))

        carousel.holderAt(0).itemView.performClick()
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(QUOTES, editor.getStringExtra("INTENT_TEMPLATE"))
        // The tag screen reports a different origin value than the feed's 232323.
        assertEquals(232324, editor.getIntExtra("orig", 0))

        carousel.holderAt(0).itemView.findViewById<View>(R.id.pro_badge).performClick()
        idle()
        assertEquals(R.id.subscriptionFragment, activity.navController.currentDestination?.id)
        activity.navController.popBackStack()
        idleUntil("the tag screen again") { activity.shown() is TagTemplateFragment }
        // the tag picked on the strip is still the one shown
        val again = activity.shown()!!.requireView()
        // Compared as a list, so exactly one template, QUOTES, must be shown after returning from
        // the subscription screen.
        idleUntil("quotes' templates again") { (again.findViewById<RecyclerView>(R.id.rv_templates).adapter as ExoPlayerAdapter).items.map { it.template.id } == listOf(QUOTES) }
        assertEquals(app.getString(R.string.templates_count_in_pack, 1), again.findViewById<TextView>(R.id.templates_count).text)

        activity.shown()!!.requireView().findViewById<View>(R.id.iv_back_btn).performClick()
        idle()
        assertTrue(activity.shown() is FeedFragment)
    }

    /** The template's likes as the stand-in serves them. */
    private fun serverLikes(id: String): Int =
        JsonParser.parseString(URL(StandInApp.backend.baseUrl + "init-templates").readText()).asJsonArray
            .map { it.asJsonObject }.first { it["id"].asString == id }["totalLikes"].asInt

    companion object {
        /**
         * Order matters: tags() is compared to this list with ==, and positions 1 and 2 are tapped
         * as party and quotes.
         */
        val SEED_TAGS = listOf("birthday", "party", "quotes")
        const val BIRTHDAY = "5f1c00000000000000000001"
        const val PARTY = "5f1c00000000000000000002"
        const val QUOTES = "5f1c00000000000000000003"
    }
}
