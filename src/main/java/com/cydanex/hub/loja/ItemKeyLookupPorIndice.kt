/*
 * Maps a list index to the key that key computes for that item.
 */
package com.cydanex.hub.loja

private class ItemKeyLookupPorIndice(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
