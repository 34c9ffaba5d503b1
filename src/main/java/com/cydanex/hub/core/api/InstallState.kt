/*
 * Sealed set of states a game's install can be in, so a when over them covers every case.
 */
package com.cydanex.hub.core.api

import kotlin.ranges.coerceIn

sealed interface InstallState {
    data object NotInstalled : InstallState

    data class Downloading(
        val bytes: Long,
        val total: Long,
        val bytesPerSec: Long,
        val paused: Boolean = false
    ) : InstallState {
        /**
         * Share downloaded, clamped to 0..1; a total of 0 or less gives 0, so 50 of 200 bytes
         * gives 0.25.
         */
        val progress: Float
            get() = if (total > 0) (bytes.toFloat() / total).coerceIn(0f, 1f) else 0f
    }

    data object Verifying : InstallState

    data object Installing : InstallState

    data class Installed(
        val versionName: String,
        val versionCode: Long,
        val updateAvailable: Boolean
    ) : InstallState

    data class Failed(
        val message: String
    ) : InstallState
}
