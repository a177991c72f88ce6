/*
 * Callback reporting a new snap position along with the previous one.
 */
package app.quaremex.androidbase1.utils

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int, lastPosition: Int)
}
