/*
 * A sealed set of app-update states, so a when over it can be exhaustive. Every state except None
 * carries the version, and Downloading also reports progress plus bytes against total.
 */
package com.cydanex.hub.core.api

/** Estado da atualização do app. */
sealed interface UpdateState {
    data object None : UpdateState
    data class Downloading(val version: String, val progress: Float,
                           val bytes: Long, val total: Long) : UpdateState
    data class Verifying(val version: String) : UpdateState
    data class Ready(val version: String, val precisaPermissao: Boolean) : UpdateState
    data class Installing(val version: String) : UpdateState
    data class Failed(val version: String, val message: String, val manualUrl: String?) : UpdateState
}
