/*
 * Shows a non-cancelable rating dialog where the user first taps one of three emoji cards, which
 * fills a list with matching follow-up buttons, then taps a button to open a store page, an email,
 * or a help center, or just to close. The emoji click handlers highlight the chosen card, swap the
 * adapter's options and log an analytics event. A button tap logs an event tagged with the emoji,
 * then dismisses. Each show saves a timestamp, and each dismiss saves a string of the form
 * "<emoji>_<button>" to user preferences, which RatingDialogController reads to throttle later
 * shows.
 */
package app.quaremex.androidbase1.utils.dialog.rating

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.models.RatingButtonOptionViewHolder
import app.quaremex.androidbase1.utils.SupportTicketHelper
import app.quaremex.androidbase1.utils.UserPreference
import app.quaremex.androidbase1.utils.analytics.Analytics
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import app.quaremex.androidbase1.utils.openEmail
import app.quaremex.androidbase1.utils.openLink
import app.quaremex.androidbase1.utils.resolveColorAttr
import app.quaremex.androidbase1.utils.setTransparentBg

class RatingDialog(val context: Context,
                   private val quaremexApp: QuaremexApp) {
    private val view =
        LayoutInflater.from(context).inflate(R.layout.layout_rate_us_dialog, null)
    /**
     * Non-cancelable, so back presses and outside taps do nothing; the dialog closes only through
     * an option button or the cross icon, each of which records the last action.
     */
    private val dialog = AlertDialog.Builder(context, getAlertDialogTheme(context))
        .setView(view)
        .setCancelable(false)
        .create()
    /**
     * Holds the card that is highlighted now, so the next selection can restore its normal
     * background first.
     */
    private var lastEmojiClicked = RatingEmoji.NONE
    private var currentActiveEmoji = RatingEmoji.NONE

    /**
     * Starts empty, so no buttons are listed until an emoji is tapped and its options are passed
     * to setData.
     */
    val adapter = BaseAdapter<ButtonOption, RatingButtonOptionViewHolder>(
        context,
        emptyList(),
        false
    ) { parent, _ ->
        RatingButtonOptionViewHolder.newInstance(context, parent) { _, position ->
            onButtonOptionsClick(position)
        }
    }

    /**
     * text is a string resource id; the colour defaults are theme attribute ids, not resolved
     * colours.
     */
    data class ButtonOption(
        val id: RatingButton,
        val text: Int,
        val bgColor: Int = R.attr.emojiRatingBtnBg,
        val textColor: Int = R.attr.primaryTextColor
    )

    /**
     * Names are written into the saved last-action string, so renaming a value changes what is
     * stored and breaks the controller's "LOVE_RATE_US" comparison.
     */
    enum class RatingButton {
        RATE_US,
        MAYBE_LATER,
        REPORT_BUG,
        SEND_EMAIL,
        CANCEL
    }

    /**
     * NONE means no card is selected; getCard maps it to no view.
     */
    enum class RatingEmoji {
        NONE,
        ANGRY,
        CRYING,
        LOVE
    }

    init {

        val positiveOptions = listOf(
            ButtonOption(RatingButton.MAYBE_LATER, R.string.may_be_later),
            ButtonOption(RatingButton.RATE_US, R.string.rate_us_playstore)
        )

        val neutralOptions = listOf(
            ButtonOption(RatingButton.CANCEL, R.string.cancel),
            ButtonOption(RatingButton.REPORT_BUG, R.string.report_a_bug)
        )

        val negativeOptions = listOf(
            ButtonOption(RatingButton.CANCEL, R.string.cancel),
            ButtonOption(RatingButton.REPORT_BUG, R.string.report_a_bug),
            ButtonOption(RatingButton.SEND_EMAIL, R.string.contact_us)
        )

        view.findViewById<RecyclerView>(R.id.rv_options).adapter = adapter
        dialog.setTransparentBg()

        // Each handler runs the same order: set the current emoji, repaint the cards (which reads
        // it), swap the option list, log.
        view.findViewById<CardView>(R.id.emoji_angry).setOnClickListener {
            currentActiveEmoji = RatingEmoji.ANGRY
            updateEmojiBackground()
            adapter.setData(negativeOptions)
            quaremexApp.analytics.log(Analytics.Event.RatingAngryEmoji)
        }

        view.findViewById<CardView>(R.id.emoji_crying).setOnClickListener {
            currentActiveEmoji = RatingEmoji.CRYING
            updateEmojiBackground()
            adapter.setData(neutralOptions)
            quaremexApp.analytics.log(Analytics.Event.RatingCryingEmoji)
        }

        view.findViewById<CardView>(R.id.emoji_love).setOnClickListener {
            currentActiveEmoji = RatingEmoji.LOVE
            updateEmojiBackground()
            adapter.setData(positiveOptions)
            quaremexApp.analytics.log(Analytics.Event.RatingLoveEmoji)
        }

        // Resets the emoji before dismissing, so the saved action is always "NONE_CANCEL" whatever
        // card was selected.
        view.findViewById<ImageView>(R.id.btn_cross).setOnClickListener {
            currentActiveEmoji = RatingEmoji.NONE
            dismiss(RatingButton.CANCEL.name)
            quaremexApp.analytics.log(Analytics.Event.RatingDismiss)
        }
    }

    /**
     * Example: tapping ANGRY first skips the reset (last is NONE) and highlights ANGRY; tapping
     * LOVE next restores ANGRY's background, highlights LOVE and records LOVE as last.
     */
    private fun updateEmojiBackground() {
        getCard(lastEmojiClicked)?.setCardBackgroundColor(
            resolveColorAttr(R.attr.emojiCardBg, context.theme)
        )
        getCard(currentActiveEmoji)?.setCardBackgroundColor(
            resolveColorAttr(R.attr.emojiCardSelectedBg, context.theme)
        )

        lastEmojiClicked = currentActiveEmoji
    }

    private fun getCard(emoji: RatingEmoji): CardView? = when (emoji) {
        RatingEmoji.NONE -> null
        RatingEmoji.ANGRY -> view.findViewById(R.id.emoji_angry)
        RatingEmoji.CRYING -> view.findViewById(R.id.emoji_crying)
        RatingEmoji.LOVE -> view.findViewById(R.id.emoji_love)
    }

    /**
     * A position outside the current list is ignored; in range, the chosen button's side effect
     * runs, its event is logged, and the dialog closes.
     */
    internal fun onButtonOptionsClick(position: Int) {
        adapter.items.getOrNull(position)?.apply {
            val event = when (this.id) {
                RatingButton.RATE_US -> {
                    openLink(context, "https://play.google.com/store/apps/details?id=app.quaremex.androidbase1")
                    Analytics.Event.RatingButtonRateUs
                }
                RatingButton.CANCEL -> {
                    Analytics.Event.RatingButtonCancel
                }
                RatingButton.MAYBE_LATER -> {
                    Analytics.Event.RatingButtonLater
                }
                RatingButton.SEND_EMAIL -> {
                    openEmail(
                        quaremexApp,
                        context,
                        "contact@company.example",
                        context.getString(R.string.report_bug_email_subject),
                        context.getString(R.string.report_bug_email_body)
                    )
                    Analytics.Event.RatingButtonContactUs
                }
                RatingButton.REPORT_BUG -> {
                    SupportTicketHelper.getInstance(quaremexApp)
                        .setIdentity(quaremexApp.currentUid)
                        .openHelpCenter(context)
                    Analytics.Event.RatingButtonReportBug
                }
            }
            // Tags the event with the selected emoji, so the same button can be told apart across
            // emoji lists.
            event.addData("emojiClicked", currentActiveEmoji.name)
            quaremexApp.analytics.log(event)

            // For example, LOVE then RATE_US saves "LOVE_RATE_US", the value the controller treats
            // as having rated.
            dismiss(this.id.name)
        }
    }

    fun show() {
        // The timestamp is saved before showing; the controller measures its re-show interval from
        // it.
        UserPreference.RatingDialogLastShowTime.setValue(context, System.currentTimeMillis())
        dialog.show()
    }
    private fun dismiss(action: String) {
        UserPreference.RatingDialogLastAction.setValue(context, "${currentActiveEmoji.name}_$action")
        dialog.dismiss()
    }

}
