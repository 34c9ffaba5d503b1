/*
 * Turns a per-item key function into a lookup by position. A non-numeric index fails the cast, and
 * an index outside the list fails the get.
 */
package com.cydanex.hub.loja

private class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?) = invoke((index as Number).toInt())

    operator fun invoke(i: Int) = key(items[i])
}
