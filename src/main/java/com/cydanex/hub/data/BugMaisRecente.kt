package com.cydanex.hub.data

import kotlin.comparisons.compareValues

/** Bugs mais recentes primeiro, pela data de criação. */
class BugMaisRecente : Comparator<DemoBug> {
    /**
     * b before a puts the latest creation date first.
     */
    override fun compare(a: DemoBug, b: DemoBug) = compareValues(b.createdAt, a.createdAt)
}
