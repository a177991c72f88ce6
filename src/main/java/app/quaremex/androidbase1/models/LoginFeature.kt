/*
 * Describes one feature row: an icon, text, and an optional chip that is used only when showChip
 * is true.
 */
package app.quaremex.androidbase1.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import app.quaremex.androidbase1.R

data class LoginFeature(
    @DrawableRes val icon: Int,
    val text: String,
    val showChip: Boolean = false,
    val chipText: String = "",
    @ColorRes val chipBackgroundColor: Int = R.color.white
)
