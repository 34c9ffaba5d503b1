package com.cydanex.hub.loja

/** contentType padrão: sempre null. */
class DefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every input, including null.
     */
    override fun invoke(item: Any?): Any? = null
}
