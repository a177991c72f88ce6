/*
 * String and color resource ids for an option, plus an action that needs a Context to run.
 */
package app.quaremex.androidbase1.models

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.StringRes

data class CrashOption(
    @StringRes val name: Int,
    @ColorRes val color: Int,
    val onClick: (Context) -> Unit
)
