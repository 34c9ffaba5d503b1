package com.cydanex.hub.data

import kotlin.comparisons.compareValues

/** Cobranças pela data de criação, mais antigas primeiro. */
class CobrancaPorData : Comparator<DemoCobranca> {
    /**
     * Equal dates give zero, so a stable sort keeps their order.
     */
    override fun compare(a: DemoCobranca, b: DemoCobranca) = compareValues(a.createdAt, b.createdAt)
}
