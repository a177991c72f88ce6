/*
 * Sorts TemplateNetworkModel items by descending template.updatedAt, because compareValues gets
 * o2's value before o1's, which reverses the natural order.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.network.models.TemplateNetworkModel

import java.util.Comparator

class TemplateUpdatedAtDescComparator<T : Any>() : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as TemplateNetworkModel).template.updatedAt, (o1 as TemplateNetworkModel).template.updatedAt)
    }
}
