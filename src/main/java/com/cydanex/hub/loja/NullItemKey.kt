/*
 * Item-key function that returns null for every item.
 */
package com.cydanex.hub.loja

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
