package com.cydanex.hub.core.ui

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date

/** pt-BR formatters for money, sizes, dates and ratings. */
object Fmt {

    /** Centavos → "R$ 35" / "R$ 116,10". */
    fun brl(cents: Int): String =
        if (cents % 100 == 0) "R$ ${cents / 100}"
        else NumberFormat.getCurrencyInstance(PT_BR).format(cents / 100.0)

    /** Bytes humanizados ("115 MB"). */
    fun bytes(n: Long): String = when {
        // Thresholds are binary: 1L shl 30 is 1,073,741,824 bytes, so 1.5 × 2^30 bytes prints "1,5
        // GB" with the pt-BR comma.
        n >= 1L shl 30 -> String.format(PT_BR, "%.1f GB", n / (1024.0 * 1024 * 1024))
        // %.0f rounds, so 120,586,240 bytes gives "115 MB".
        n >= 1L shl 20 -> String.format(PT_BR, "%.0f MB", n / (1024.0 * 1024))
        n >= 1L shl 10 -> String.format(PT_BR, "%.0f KB", n / 1024.0)
        else -> "$n B"
    }

    /** Epoch ms → "dd/MM/yyyy". */
    fun date(ms: Long): String =
        SimpleDateFormat("dd/MM/yyyy", PT_BR).format(Date(ms))

    /** Epoch ms → "MMM 'de' yyyy". */
    fun monthYear(ms: Long): String =
        SimpleDateFormat("MMM 'de' yyyy", PT_BR).format(Date(ms))

    /** "agora" / "há 5 min" / "há 3 h" / "há 2 dias"; a data a partir de 30 dias. */
    fun ago(ms: Long, now: Long = System.currentTimeMillis()): String {
        // A future `ms` makes `s` negative, which falls into "agora".
        val s = (now - ms) / 1000
        return when {
            s < 60 -> "agora"
            s < 3600 -> "há ${s / 60} min"
            s < 86400 -> "há ${s / 3600} h"
            // Exactly one day reads "há 1 dia", and 2–29 days read "há N dias".
            s < 86400 * 30 -> "há ${s / 86400} dia${if (s / 86400 == 1L) "" else "s"}"
            else -> date(ms)
        }
    }

    /** Dias inteiros até `ms` (≥ 0). */
    fun daysLeft(ms: Long, now: Long = System.currentTimeMillis()): Int =
        (((ms - now) + 86_399_999) / 86_400_000L).toInt().coerceAtLeast(0)

    /** Nota média formatada "4,8". */
    fun rating(avg: Float): String = String.format(PT_BR, "%.1f", avg)
}
