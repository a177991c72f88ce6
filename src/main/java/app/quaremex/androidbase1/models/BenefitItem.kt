/*
 * Icon, string and color resource ids for one benefit row.
 */
package app.quaremex.androidbase1.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class BenefitItem(
    @DrawableRes val icon: Int,
    @StringRes val text: Int,
    val color: Int
)
