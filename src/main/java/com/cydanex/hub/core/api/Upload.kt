package com.cydanex.hub.core.api

import java.io.InputStream

/** Arquivo para upload. `open` abre o stream do conteúdo. */
class Upload(
    val fileName: String,
    val mime: String,
    val size: Long,
    val open: () -> InputStream,
)
