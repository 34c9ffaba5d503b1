package com.cydanex.hub.core.ui

/** Estado + ação de recarregar. */
class AsyncHandle<T>(val state: Async<T>, val reload: () -> Unit) {
    /** O dado carregado; null enquanto carrega ou em erro. */
    val data: T? get() = (state as? Async.Ok)?.data
}
