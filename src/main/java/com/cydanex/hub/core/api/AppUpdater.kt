/*
 * Exposes the app's update state as a StateFlow, with check, retry and dismiss actions.
 */
package com.cydanex.hub.core.api

import kotlinx.coroutines.flow.StateFlow

/**
 * Autoupdate do próprio app.
 */
interface AppUpdater {
    val state: StateFlow<UpdateState>

    fun check()

    fun retry()

    fun dismiss()
}
