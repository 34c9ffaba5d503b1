package com.cydanex.hub.data

import com.cydanex.hub.core.api.Upload
import java.io.ByteArrayOutputStream

/**
 * Limites e conferência dos arquivos escolhidos para envio, com mensagens de erro em português.
 */
object Anexo {
    /**
     * Limits are in bytes: 6 * 1024 * 1024 = 6291456 bytes.
     */
    const val LIMITE_CAPTURA = 6L * 1024 * 1024
    const val LIMITE_CAPA = 4L * 1024 * 1024
    const val LIMITE_AVATAR = 2L * 1024 * 1024
    const val LIMITE_LOG = 5L * 1024 * 1024

    /**
     * Lê o arquivo escolhido respeitando o limite em bytes, parando assim que o passa. [oQue] entra na mensagem de
     * erro ("A imagem da capa").
     */
    fun ler(upload: Upload, limite: Long, oQue: String): ByteArray {
        // One error serves both size checks. Integer division gives whole MB, e.g. 6291456 /
        // 1048576 = 6.
        val erro = Validar.erro("$oQue pode ter no máximo ${limite / (1024 * 1024)} MB. Escolha um arquivo menor.")
        if (upload.size > limite) throw erro
        // A declared size of zero or less means unknown, so start with 64 KiB.
        val saida = ByteArrayOutputStream(if (upload.size > 0) upload.size.toInt() else 64 * 1024)
        val buffer = ByteArray(64 * 1024)
        upload.open().use { entrada ->
            while (true) {
                val lidos = entrada.read(buffer)
                if (lidos < 0) break
                saida.write(buffer, 0, lidos)
                // The stream is counted too, since the declared size may be wrong. At most one 64
                // KiB chunk past the limit is held.
                if (saida.size() > limite) throw erro
            }
        }
        if (saida.size() == 0) throw Validar.erro("O arquivo escolhido está vazio.")
        return saida.toByteArray()
    }

    /**
     * Imagem de verdade, conferida pelo cabeçalho dos bytes, não pela extensão do nome. O formato detectado é o tipo
     * devolvido.
     */
    fun tipoImagem(bytes: ByteArray): String {
        // Byte is signed, so masking turns 0xFF into 255 instead of -1.
        fun b(i: Int): Int = bytes[i].toInt() and 0xFF
        return when {
            bytes.size >= 3 && b(0) == 0xFF && b(1) == 0xD8 && b(2) == 0xFF -> "image/jpeg"
            bytes.size >= 8 && b(0) == 0x89 && b(1) == 0x50 && b(2) == 0x4E && b(3) == 0x47 -> "image/png"
            // Each size guard runs before indexing, so short input throws instead of going out of
            // bounds.
            bytes.size >= 12 &&
                b(0) == 0x52 && b(1) == 0x49 && b(2) == 0x46 && b(3) == 0x46 &&
                b(8) == 0x57 && b(9) == 0x45 && b(10) == 0x42 && b(11) == 0x50 -> "image/webp"
            else -> throw Validar.erro("Use uma imagem JPG, PNG ou WebP.")
        }
    }

    /** Extensão de arquivo para o tipo de imagem detectado. */
    fun extensao(mime: String): String = when (mime) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> "jpg"
    }
}
