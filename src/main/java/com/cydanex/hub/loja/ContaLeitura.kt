package com.cydanex.hub.loja

import java.io.FilterInputStream
import java.io.InputStream

/** Stream que informa a `onRead` quantos bytes foram lidos a cada leitura. */
internal class ContaLeitura(
    source: InputStream,
    private val onRead: (Int) -> Unit,
) : FilterInputStream(source) {
    override fun read(): Int {
        val b = super.read()
        // End of stream (-1) is not counted.
        if (b >= 0) onRead(1)
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        // Reads of zero bytes and end of stream are not reported.
        if (n > 0) onRead(n)
        return n
    }
}
