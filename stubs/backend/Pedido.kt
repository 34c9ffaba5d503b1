// Substituto do backend do Shadow Hub (stubs/backend): faz as vezes da camada HTTP do servidor —
// lê o pedido (token, query, corpo JSON ou multipart) e escreve a resposta.
package stubs.backend

import com.cydanex.hub.core.api.ApiException
import com.cydanex.hub.data.shadowJson
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Um campo de formulário multipart. */
class Parte(val arquivo: String?, val bytes: ByteArray) {
    val texto get() = String(bytes, Charsets.UTF_8)
}

/** O pedido já lido; [p] são os trechos `{…}` do caminho, na ordem. */
class Pedido(val ex: HttpExchange, val p: List<String>) {
    val token: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    val bytes: ByteArray = ex.requestBody.readBytes()
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    val corpo: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap()) else shadowJson.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
    }

    fun s(k: String): String? = corpo[k]?.jsonPrimitive?.contentOrNull
    fun i(k: String): Int? = corpo[k]?.jsonPrimitive?.intOrNull
    fun b(k: String): Boolean? = corpo[k]?.jsonPrimitive?.booleanOrNull

    /** Corpo multipart/form-data, partido pela fronteira (bytes lidos como ISO-8859-1, um a um). */
    val partes: Map<String, Parte> by lazy {
        val tipo = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (!tipo.startsWith("multipart/")) throw ApiException("validation", "Envie o formulário em multipart.", 400)
        val limite = "--" + tipo.substringAfter("boundary=").trim('"')
        String(bytes, Charsets.ISO_8859_1).split(limite).drop(1).dropLast(1).associate { bloco ->
            val (cab, conteudo) = bloco.removePrefix("\r\n").split("\r\n\r\n", limit = 2)
            Regex("name=\"([^\"]*)\"").find(cab)!!.groupValues[1] to Parte(
                Regex("filename=\"([^\"]*)\"").find(cab)?.groupValues?.get(1),
                conteudo.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1),
            )
        }
    }
}

fun responder(ex: HttpExchange, status: Int, corpo: ByteArray, tipo: String = "application/json; charset=utf-8") {
    ex.responseHeaders.set("Content-Type", tipo)
    ex.sendResponseHeaders(status, if (corpo.isEmpty()) -1 else corpo.size.toLong())
    ex.responseBody.use { it.write(corpo) }
}

fun erro(code: String, mensagem: String, status: Int) = ApiException(code, mensagem, status)
