/*
 * Orders bugs by creation date, oldest first, opposite of BugMaisRecente.
 */
package com.cydanex.hub.data

import kotlin.comparisons.compareValues

class BugPorData : Comparator<DemoBug> {
    override fun compare(a: DemoBug, b: DemoBug) = compareValues(a.createdAt, b.createdAt)
}
