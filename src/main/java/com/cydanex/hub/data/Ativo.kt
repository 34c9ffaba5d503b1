package com.cydanex.hub.data

import com.cydanex.hub.core.api.InstallState

/** Título de um app com o seu estado de instalação. */
class Ativo(val titulo: String, val estado: InstallState)
