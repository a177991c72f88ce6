package app.quaremex.androidbase1

import app.quaremex.androidbase1.network.models.TemplateNetworkModel

import java.util.Comparator

class TemplateUpdatedAtDescComparator<T : Any>() : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        // Arguments are swapped, so templates with the latest updatedAt come first.
        return compareValues((p1 as TemplateNetworkModel).template.updatedAt, (p0 as TemplateNetworkModel).template.updatedAt)
    }
}
