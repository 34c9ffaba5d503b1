package com.cydanex.hub.core.ui

/** Estado de carga das telas. */
sealed interface Async<out T> {
    /**
     * Typed as Nothing so Loading and Err fit any Async<T> through covariance.
     */
    data object Loading : Async<Nothing>
    data class Ok<T>(val data: T) : Async<T>
    data class Err(val message: String) : Async<Nothing>
}
