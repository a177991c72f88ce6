package app.quaremex.androidbase1.utils

import androidx.annotation.DrawableRes

import app.quaremex.androidbase1.R

/**
 * The fonts the editor offers. id is the value sent as the Font property; drawable is the preview
 * shown in the font list.
 */
enum class Fonts(val id: String, @DrawableRes val drawable: Int) {
    Roboto("Roboto", R.drawable.ic_bg_color),
    Montserrat("Montserrat", R.drawable.ic_bg_color),
    Oswald("Oswald", R.drawable.ic_bg_color),
    Pacifico("Pacifico", R.drawable.ic_bg_color),
}
