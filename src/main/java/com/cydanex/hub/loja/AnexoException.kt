package com.cydanex.hub.loja

import java.io.IOException

/**
 * Por que o anexo não virou arquivo de envio.
 */
internal class AnexoException(message: String) : IOException(message)
