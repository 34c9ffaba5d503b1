/*
 * Index-based content-type lookup: a Number position is truncated with toInt, and the function is
 * applied to that list item.
 */
package com.cydanex.hub.loja

private class ItemTypeLookupSecond(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?) = invoke((index as Number).toInt())

    operator fun invoke(i: Int) = contentType(items[i])
}
