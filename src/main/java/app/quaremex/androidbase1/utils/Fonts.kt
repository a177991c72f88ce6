package app.quaremex.androidbase1.utils

import androidx.annotation.DrawableRes

import app.quaremex.androidbase1.R

/**
 * The fonts the editor offers. id is the value sent as the Font property; drawable is the preview
 * shown in the font list (placeholder art: one solid shape and colour a font).
 */
enum class Fonts(val id: String, @DrawableRes val drawable: Int) {
    Roboto("Roboto", R.drawable.font_roboto),
    Montserrat("Montserrat", R.drawable.font_montserrat),
    Oswald("Oswald", R.drawable.font_oswald),
    Pacifico("Pacifico", R.drawable.font_pacifico),
}
