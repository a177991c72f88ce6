/*
 * Sorts items, cast to Tag, by the rank orderByIds maps to their id; compareValues puts missing or
 * null ranks first.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.network.models.Tag

import java.util.Comparator

class TagOrderComparator<T>(private val orderByIds: Map<String, Int?>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val key1: Int? = orderByIds[(o1 as Tag).id]
        val key2: Int? = orderByIds[(o2 as Tag).id]
        return compareValues(key1, key2)
    }
}
