/*
 * Builds the three font families that the T text styles pick from: Display for headings, numbers
 * and buttons, Body for running text and labels, and Mono for eyebrows and code-like text.
 */
package com.cydanex.hub.core.ui

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.cydanex.hub.core.R

/** Bundled typefaces — Chakra Petch (display), Manrope (body), JetBrains Mono
 *  (mono). Manrope and JetBrains Mono each come from a single file; every slot
 *  pins the `wght` axis value that matches its weight. */
object Fonts {

    /**
     * Only Medium, SemiBold and Bold are registered here, so a style that asks Display for another
     * weight gets one of these three through Compose's weight matching.
     */
    val Display: FontFamily = FontFamily(
        Font(R.font.chakra_petch_medium, FontWeight.Medium),
        Font(R.font.chakra_petch_semibold, FontWeight.SemiBold),
        Font(R.font.chakra_petch_bold, FontWeight.Bold),
    )

    /**
     * Each FontWeight and its wght value must change together, or the weight a style asks for will
     * differ from the weight that is drawn.
     */
    @OptIn(ExperimentalTextApi::class)
    val Body: FontFamily = FontFamily(
        Font(R.font.manrope, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(R.font.manrope, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
        Font(R.font.manrope, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
        Font(R.font.manrope, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
        Font(R.font.manrope, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
    )

    /**
     * Mono has only Normal and Bold: T.mono uses Normal and T.eyebrow uses Bold.
     */
    @OptIn(ExperimentalTextApi::class)
    val Mono: FontFamily = FontFamily(
        Font(R.font.jetbrains_mono, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(R.font.jetbrains_mono, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    )
}
