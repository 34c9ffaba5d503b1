/*
 * Key function that ignores its item and returns null for every input.
 */
package com.cydanex.hub.conta

object ChaveNula : (Any?) -> Any? {
    override fun invoke(item: Any?) =
        null
}
