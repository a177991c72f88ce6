/*
 * Decides whether the rating dialog may appear, using three intervals in milliseconds and values
 * kept in user preferences. show runs two time gates: enough time since first launch, then enough
 * time since the dialog was last shown. The second interval depends on whether the last saved
 * action was the LOVE emoji plus the rate button. The create factory reads all three intervals
 * from server configuration.
 */
package app.quaremex.androidbase1.utils.dialog.rating

import android.content.Context
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.utils.QuaremexConfiguration
import app.quaremex.androidbase1.utils.UserPreference

/**
 * A re-show interval of -1 turns re-showing off for that case.
 */
class RatingDialogController(
    private val context: Context,
    quaremexApp: QuaremexApp,
    private val minimumTimeAfterFirstLaunchInMs: Long,
    private val minTimeToShowDialogAgainInMs: Long,
    private val minTimeToShowDialogAgainIfRatedInMs: Long,
) {

    private val ratingDialog = RatingDialog(context, quaremexApp)

    fun show() {
        // -1 means no first-launch time is stored, and then the dialog is never shown.
        val firstLaunchTime = UserPreference.FirstLaunchTime.getValue(context, -1L) as Long
        // Strictly greater: exactly at firstLaunchTime plus the minimum, nothing is shown.
        if (firstLaunchTime != -1L && System.currentTimeMillis() > (firstLaunchTime + minimumTimeAfterFirstLaunchInMs)) {
            val lastAction = UserPreference.RatingDialogLastAction.getValue(context, "") as String
            // Builds "LOVE_RATE_US", the same format RatingDialog.dismiss saves.
            val actionPerformedWhenRated = "${RatingDialog.RatingEmoji.LOVE.name}_${RatingDialog.RatingButton.RATE_US.name}"
            val lastShowTime = UserPreference.RatingDialogLastShowTime.getValue(context, 0L) as Long
            // A separate interval applies once the user has chosen to rate the app; -1 disables showing
            val minTimeBwShowChecks =
                if (lastAction == actionPerformedWhenRated) minTimeToShowDialogAgainIfRatedInMs
                else minTimeToShowDialogAgainInMs
            // With no saved show time, lastShowTime is 0, so any positive interval passes.
            // Example: with a 7-day interval, a dialog shown at time T reappears only after T plus
            // 7 days.
            if (minTimeBwShowChecks != -1L && System.currentTimeMillis() > (lastShowTime + minTimeBwShowChecks)) {
                ratingDialog.show()
            }

        }
    }

    companion object {
        /**
         * Each config value is cast to Number and widened to Long; a value that is not a Number
         * makes the cast throw.
         */
        fun create(context: Context, quaremexApp: QuaremexApp): RatingDialogController {
            return RatingDialogController(
                context,
                quaremexApp,
                (QuaremexConfiguration.get(
                    QuaremexConfiguration.Server.key,
                    QuaremexConfiguration.Server.MinimumTimeToShowRatingAfterFirstLaunch.ordinal,
                    context
                ) as Number).toLong(),
                (QuaremexConfiguration.get(
                    QuaremexConfiguration.Server.key,
                    QuaremexConfiguration.Server.MinimumTimeToShowRatingAgain.ordinal,
                    context
                ) as Number).toLong(),
                (QuaremexConfiguration.get(
                    QuaremexConfiguration.Server.key,
                    QuaremexConfiguration.Server.MinimumTimeToShowRatingAfterRated.ordinal,
                    context
                ) as Number).toLong(),
            )
        }
    }
}
