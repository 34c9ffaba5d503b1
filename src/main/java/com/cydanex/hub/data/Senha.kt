package com.cydanex.hub.data

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Senha {

    /** Número de iterações do PBKDF2. */
    private const val ITERACOES = 120_000

    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * Deriva o segredo a partir do e-mail (sal) e da senha (PBKDF2-HMAC-SHA256),
     * devolvido em hex. Roda fora da thread principal.
     */
    suspend fun hash(email: String, senha: String): String = withContext(Dispatchers.Default) {
        val sal = "shadowhub:" + email.trim().lowercase()
        val derivada = pbkdf2(senha.toByteArray(Charsets.UTF_8), sal.toByteArray(Charsets.UTF_8))
        hex(derivada)
    }

    /**
     * PBKDF2-HMAC-SHA256 com um único bloco (32 bytes).
     */
    private fun pbkdf2(senha: ByteArray, sal: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty password becomes one zero byte, because SecretKeySpec rejects an empty key.
        mac.init(SecretKeySpec(if (senha.isEmpty()) ByteArray(1) else senha, "HmacSHA256"))
        mac.update(sal)
        mac.update(byteArrayOf(0, 0, 0, 1)) // bloco 1, big-endian
        var u = mac.doFinal()
        val saida = u.copyOf()
        // U1 plus 119,999 more rounds makes 120,000 iterations. The output is the XOR of every U.
        repeat(ITERACOES - 1) {
            u = mac.doFinal(u)
            for (i in saida.indices) saida[i] = (saida[i].toInt() xor u[i].toInt()).toByte()
        }
        return saida
    }

    fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // Each byte becomes two lowercase digits, e.g. 0xA5 gives "a5". So 32 bytes give 64
            // characters.
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }
}
