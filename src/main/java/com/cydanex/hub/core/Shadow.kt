package com.cydanex.hub.core

import android.annotation.SuppressLint
import com.cydanex.hub.core.api.AppUpdater
import com.cydanex.hub.core.api.InstallManager
import com.cydanex.hub.core.api.Session
import com.cydanex.hub.core.api.ShadowApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Ponto de acoplamento global da shell. */
@SuppressLint("StaticFieldLeak")
object Shadow {
    /**
     * These must be assigned before first access, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var api: ShadowApi

    lateinit var installs: InstallManager

    lateinit var session: Session

    var demo = false

    /** null = sem autoupdate. */
    var updater: AppUpdater? = null

    /**
     * Feedback inline para a shell. DROP_OLDEST: numa rajada, os avisos mais
     * antigos são descartados em vez de enfileirados.
     */
    private val _toasts = MutableSharedFlow<String>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val toasts: SharedFlow<String> = _toasts

    fun toast(message: String) {
        // tryEmit never suspends, and with DROP_OLDEST it always succeeds. With no collector and
        // no replay, the message is lost.
        _toasts.tryEmit(message)
    }
}
