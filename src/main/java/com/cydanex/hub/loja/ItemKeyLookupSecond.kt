/*
 * Same index-to-key adapter: the position is cast to Number, truncated to Int, and that item's key
 * is returned.
 */
package com.cydanex.hub.loja

private class ItemKeyLookupSecond(private val key: (Any?) -> Any, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?) = invoke((index as Number).toInt())

    operator fun invoke(i: Int) = key(items[i])
}
