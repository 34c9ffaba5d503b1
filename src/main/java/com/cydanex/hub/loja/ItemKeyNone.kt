/*
 * Key function that returns null for every item, so no key is supplied.
 */
package com.cydanex.hub.loja

private object ItemKeyNone : (Any?) -> Void? {
    override fun invoke(item: Any?) = null
}
