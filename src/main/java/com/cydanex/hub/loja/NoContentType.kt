package com.cydanex.hub.loja

/** contentType padrão: sempre null. */
class NoContentType : (Any?) -> Any? {
    /**
     * Returns null for any input, so every item gets the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
