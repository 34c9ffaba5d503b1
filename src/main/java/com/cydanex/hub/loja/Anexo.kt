package com.cydanex.hub.loja

import java.io.File

/**
 * Um anexo resolvido e pronto pra upload.
 */
class Anexo(
    val file: File,
    val name: String,
    val mime: String,
    val note: String? = null,
) {
    val size: Long get() = file.length()
}
