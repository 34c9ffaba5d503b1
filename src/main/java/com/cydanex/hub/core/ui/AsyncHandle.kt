package com.cydanex.hub.core.ui

/** Estado + ação de recarregar. */
class AsyncHandle<T>(val state: Async<T>, val reload: () -> Unit)
