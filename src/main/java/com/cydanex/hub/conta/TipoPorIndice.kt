/*
 * Turns an item-based content-type function into an index-based one by reading list[index] first.
 */
package com.cydanex.hub.conta

class TipoPorIndice(
    private val contentType: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(list.get(index))
}
