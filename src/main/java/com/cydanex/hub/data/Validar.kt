package com.cydanex.hub.data

import com.cydanex.hub.core.api.ApiException
import java.text.Normalizer
import java.util.Locale

/**
 * Regras de formulário: a tela avisa o erro antes de mandar a requisição.
 */
object Validar {

    const val SENHA_MINIMA = 6

    // O mesmo formato do Patterns.EMAIL_ADDRESS do Android, que a tela usa.
    private val EMAIL = Regex("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")

    private val USERNAME = Regex("^[a-z0-9_]{3,20}$")

    private val COR = Regex("^#[0-9a-fA-F]{6}$")

    fun erro(mensagem: String): ApiException =
        ApiException("validation", mensagem, 400)

    /** E-mail: obrigatório e formato. Devolve já normalizado. */
    fun email(email: String): String {
        val normalizado = email.trim().lowercase()
        if (normalizado.isEmpty()) throw erro("Digite o seu e-mail.")
        if (normalizado.length > 120 || !EMAIL.matches(normalizado)) {
            throw erro("Esse e-mail não parece válido. Confira e tente de novo.")
        }
        return normalizado
    }

    /** Senha NOVA: mínimo de [SENHA_MINIMA]. */
    fun senhaNova(senha: String) {
        if (senha.length < SENHA_MINIMA) {
            throw erro("A senha precisa ter pelo menos $SENHA_MINIMA caracteres.")
        }
        if (senha.length > 128) {
            throw erro("A senha pode ter no máximo 128 caracteres.")
        }
    }

    /** Senha de login: só exigimos que tenha sido digitada. */
    fun senhaDigitada(senha: String) {
        if (senha.isEmpty()) throw erro("Digite a sua senha.")
    }

    fun nome(nome: String): String {
        val aparado = nome.trim()
        if (aparado.isEmpty()) throw erro("Digite o seu nome.")
        if (aparado.length > 40) throw erro("O nome pode ter no máximo 40 caracteres.")
        return aparado
    }

    fun sobrenome(sobrenome: String): String {
        val aparado = sobrenome.trim()
        if (aparado.length > 40) throw erro("O sobrenome pode ter no máximo 40 caracteres.")
        return aparado
    }

    fun username(username: String): String {
        val normalizado = username.trim().lowercase()
        if (!USERNAME.matches(normalizado)) {
            throw erro("O nome de usuário precisa ter de 3 a 20 caracteres, só com letras minúsculas, números e _.")
        }
        return normalizado
    }

    fun bio(bio: String): String {
        val aparado = bio.trim()
        if (aparado.length > 300) throw erro("A bio pode ter no máximo 300 caracteres.")
        return aparado
    }

    fun cor(cor: String): String {
        val aparado = cor.trim()
        if (!COR.matches(aparado)) throw erro("Cor do perfil inválida.")
        return aparado.uppercase()
    }

    /**
     * Deriva um rascunho de username a partir do nome + sobrenome: minúsculas,
     * máx. 16 caracteres e, se sobrar curto (menos de 3), acrescenta `_shadow`.
     */
    fun usernameBase(nome: String, sobrenome: String): String {
        val combinado = "${nome.trim()} ${sobrenome.trim()}".trim()
        val semAcento = Normalizer.normalize(combinado, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        val valido = semAcento.lowercase().replace(Regex("[^a-z0-9_]+"), "_").trim(*charArrayOf('_'))
        val limitado = if (valido.length > 16) valido.substring(0, 16).trim(*charArrayOf('_')) else valido
        return if (limitado.length >= 3) limitado else "${limitado}_shadow".trim(*charArrayOf('_'))
    }
}
