/*
 * Contract for receiving an updated property value passed as a String.
 */
package app.quaremex.androidbase1.utils.editor.expanded.interfaces

interface PropertyInfoObserver {
    fun onObserverUpdate(value: String)
}
