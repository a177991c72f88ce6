/*
 * Sorts items, cast to TemplateNetworkModel, by the rank orderByIds gives template.id; absent or
 * null ranks compare equal and come first, as in null, 1, 3.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.network.models.TemplateNetworkModel

import java.util.Comparator

class TemplateOrderComparator<T>(private val orderByIds: Map<String, Int?>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val key1: Int? = orderByIds[(o1 as TemplateNetworkModel).template.id]
        val key2: Int? = orderByIds[(o2 as TemplateNetworkModel).template.id]
        return compareValues(key1, key2)
    }
}
