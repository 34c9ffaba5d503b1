/*
 * Turns an item-based key function into an index-based one by looking up list[index] first.
 */
package com.cydanex.hub.conta

class ChavePorIndice(
    private val key: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(list.get(index))
}
