/*
 * A Random whose nextInt(bound) returns (bound*boundScale + draw*randomScale) / divisor, where
 * draw is a uniform value below bound.
 */
package app.quaremex.androidbase1

import java.util.Random

class SortTagsRandom(private val boundScale: Int, private val randomScale: Int, private val divisor: Int) : Random() {
    override fun nextInt(bound: Int): Int {
        return ((bound * boundScale) + (super.nextInt(bound) * randomScale)) / divisor
    }
}
