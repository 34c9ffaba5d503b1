package com.cydanex.hub.loja

private class TipoItem(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index
    override operator fun invoke(index: Int): Any? {
        // An out-of-range index throws here even though the read result is discarded.
        items[index]
        return null
    }
}
