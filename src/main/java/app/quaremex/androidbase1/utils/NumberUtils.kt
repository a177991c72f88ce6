/*
 * Shortens counts into labels ending in "+", rounding values up to 999 up first, then using
 * engineering notation to pick a thousands suffix.
 */
package app.quaremex.androidbase1.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class NumberUtils {
    companion object {
        private val suffix = arrayOf("", "k", "m", "b", "t")
        private var MAX_LENGTH = 4

        fun format(num: Double): String {
            val number = roundToNearest(num)
            var r = DecimalFormat("##0E0", DecimalFormatSymbols(Locale.US)).format(number)
            // The exponent is a multiple of three, so dividing by three gives the suffix index: E3
            // is "k" and E6 is "m".
            r = r.replace("E[0-9]+".toRegex(), suffix[r.substringAfter("E").toInt() / 3])
            // Drops the character before the suffix until the label has at most four characters,
            // and also when a dot sits right before a letter, so "12.k" becomes "12k".
            while (r.length > MAX_LENGTH || r.matches("[0-9]+\\.[a-z]".toRegex())) {
                r = r.substring(0, r.length - 2) + r.substring(r.length - 1)
            }
            return "${r}+"
        }


        private fun roundToNearest(number: Double): Double {
            val num = number.toInt()
            return when {
                // Rounds up to the next ten, e.g. 45 gives 50; values from 100 to 999 round up to
                // the next hundred, e.g. 250 gives 300.
                number <= 99 -> (num + 9) / 10 * 10
                number <= 999 -> (num + 99) / 100 * 100
                else -> number
            }.toDouble()
        }

    }
}
