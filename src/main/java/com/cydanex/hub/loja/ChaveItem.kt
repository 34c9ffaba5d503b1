/*
 * Maps an index to key(index, items[index]) for callers that only have an index.
 */
package com.cydanex.hub.loja

private class ChaveItem(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
