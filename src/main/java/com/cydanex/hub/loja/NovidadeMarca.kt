package com.cydanex.hub.loja

import android.content.Context
import android.content.SharedPreferences
import com.cydanex.hub.core.model.GameSummary

/**
 * Marca “NOVO” / “ATUALIZADO” em jogos publicados ou alterados na última
 * semana. Sem hora conhecida, a tag simplesmente não acende. “Visto” fica
 * aqui no aparelho (SharedPreferences).
 */
object NovidadeMarca {
    /**
     * Seven days is 7 × 86,400,000 = 604,800,000 ms.
     */
    private const val JANELA_MS = 7L * 24 * 60 * 60 * 1000

    private fun prefs(c: Context) =
        c.getSharedPreferences("novidades", Context.MODE_PRIVATE)

    /** Momento da última mudança do jogo, em ms — 0 = desconhecido. */
    private fun quando(g: GameSummary): Long =
        maxOf(g.updatedAt, g.createdAt)

    /** "NOVO" / "ATUALIZADO" pra completar a badge da lista, ou null. */
    fun texto(c: Context, g: GameSummary): String? {
        if (g.status == "em_breve") return null
        val t = quando(g)
        val agora = System.currentTimeMillis()
        if (t <= 0 || agora - t > JANELA_MS) return null  // sem aviso / fora da janela
        // The stored value is the change time. A later change has a larger t, so the tag lights
        // again.
        if (prefs(c).getLong("visto_${g.id}", 0L) >= t) return null  // já vi esta versão
        // Criado dentro da janela e não muito antes da última mudança
        // → novo de verdade; senão é mudança de conteúdo em jogo existente.
        val novo = g.createdAt > 0 && agora - g.createdAt < JANELA_MS &&
            g.createdAt >= g.updatedAt - 24 * 60 * 60 * 1000
        return if (novo) "NOVO" else "ATUALIZADO"
    }

    /** A versão atual do jogo vira “vista”. */
    fun visto(c: Context, g: GameSummary) {
        val t = quando(g)
        // An unknown time (0) is never stored.
        if (t > 0) prefs(c).edit().putLong("visto_${g.id}", t).apply()
    }
}
