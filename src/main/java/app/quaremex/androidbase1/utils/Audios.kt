/*
 * Lists audio tracks, each exposing its path string as id and an android.resource URI built from a
 * raw resource id.
 */
package app.quaremex.androidbase1.utils

import app.quaremex.androidbase1.R

enum class Audios(private val path: String, res: Int = 0) {
    Browse("Browse"),
    Fashion("fashion.mp3", R.raw.fashion),
    Feels("feels.mp3", R.raw.feels),
    Lofl("lofl.mp3", R.raw.lofl),
    Modern("modern.mp3", R.raw.modern),
    New("newsong.mp3", R.raw.newsong),
    Strings("strings.mp3", R.raw.strings),
    Suspense("suspense.mp3", R.raw.suspense),
    Trap("trap.mp3", R.raw.trap),
    Trendy("trendy.mp3", R.raw.trendy),
    Vintage("vintage.mp3", R.raw.vintage),
    ;
    val id = path
    /**
     * Browse passes no resource, so res takes its default of 0; every other entry appends its
     * R.raw integer id to the package URI.
     */
    val uri = "android.resource://app.quaremex.androidbase1/" + res
}
