/*
 * Keeps the signed-in user's backend token and User both in memory and in a private
 * SharedPreferences file, and restores them when the object is built. The token sits in a volatile
 * field read through token, while the user is published through a StateFlow so observers see each
 * change. setAuth, updateUser and clear share one lock, so the in-memory and stored values change
 * together. Writes use apply, so saving to disk happens asynchronously.
 */
package com.cydanex.hub.data

import android.content.Context
import android.content.SharedPreferences

import com.cydanex.hub.core.api.Session
import com.cydanex.hub.core.model.User

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sessão do usuário: token do backend + dados do usuário, persistidos direto em
 * [SharedPreferences]. O estado inicial é lido no construtor.
 */
class SessionImpl(context: Context) : Session {

    private val prefs = context.applicationContext
        .getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)

    private val trava = Any()

    private val estado = MutableStateFlow<User?>(null)

    override val user: StateFlow<User?> = estado.asStateFlow()

    @Volatile
    private var tokenAtual: String? = null

    override val token: String?
        get() = tokenAtual

    /**
     * A saved session is restored only when the token is non-empty and the user JSON decodes. If
     * only part of it is usable, for example a token whose user JSON fails to decode, the whole
     * file is wiped and startup begins signed out.
     */
    init {
        // Restaura a sessão salva, se token e usuário estiverem presentes
        val tkn = prefs.getString(CHAVE_TOKEN, null)
        val usr = prefs.getString(CHAVE_USUARIO, null)?.let {
            // A decoding failure gives null instead of throwing, so it counts as a missing user.
            runCatching { shadowJson.decodeFromString(User.serializer(), it) }.getOrNull()
        }
        if (!tkn.isNullOrEmpty() && usr != null) {
            tokenAtual = tkn
            estado.value = usr
        } else if (tkn != null || usr != null) {
            // Limpa o estado incompleto ou corrompido
            prefs.edit().clear().apply()
        }
    }

    override fun setAuth(token: String, user: User) {
        synchronized(trava) {
            tokenAtual = token
            estado.value = user
            prefs.edit()
                .putString(CHAVE_TOKEN, token)
                .putString(CHAVE_USUARIO, shadowJson.encodeToString(User.serializer(), user))
                .apply()
        }
    }

    override fun updateUser(user: User) {
        synchronized(trava) {
            // Does nothing while no token is held, so after clear a user can't be stored again
            // without a new setAuth.
            if (tokenAtual != null) {
                estado.value = user
                prefs.edit()
                    .putString(CHAVE_USUARIO, shadowJson.encodeToString(User.serializer(), user))
                    .apply()
            }
        }
    }

    override fun clear() {
        synchronized(trava) {
            tokenAtual = null
            estado.value = null
            // Removes every key in the file, not only the two session keys.
            prefs.edit().clear().apply()
        }
    }

    private companion object {
        const val ARQUIVO = "shadow_sessao"
        const val CHAVE_TOKEN = "token"
        const val CHAVE_USUARIO = "usuario"
    }
}
