/*
 * Uses the same formula for templates: with scales 1 and 1, divisor 2, bound 10 and draw 4, the
 * result is (10 + 4) / 2 = 7.
 */
package app.quaremex.androidbase1

import java.util.Random

class SortTemplatesRandom(private val boundScale: Int, private val randomScale: Int, private val divisor: Int) : Random() {
    override fun nextInt(bound: Int): Int {
        return ((bound * boundScale) + (super.nextInt(bound) * randomScale)) / divisor
    }
}
