/*
 * Turns a per-item content-type function into a lookup by position. For example, an index of 2.0
 * truncates to 2 and reads items[2].
 */
package com.cydanex.hub.loja

private class ItemTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?) = invoke((index as Number).toInt())

    operator fun invoke(i: Int) = contentType(items[i])
}
