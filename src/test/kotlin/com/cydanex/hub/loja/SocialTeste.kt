package com.cydanex.hub.loja

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.cydanex.hub.ESPERA

/** A lista vertical da tela aberta (os carrosséis são horizontais). */
private val listaVertical =
    hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** Rola a lista da tela até o texto; espera o que ainda carrega (páginas, telas em transição). */
fun AndroidComposeTestRule<*, *>.rolarAteOTexto(texto: String) = waitUntil(ESPERA) {
    runCatching { onNode(listaVertical).performScrollToNode(hasText(texto)) }.isSuccess
}

/** Da loja, abre a página do jogo e toca em [secao], rolando até ela. */
@OptIn(ExperimentalTestApi::class)
fun AndroidComposeTestRule<*, *>.abrirJogoAte(secao: String, jogo: String = "Neon Ninja") {
    waitUntilAtLeastOneExists(hasText(jogo), ESPERA)
    onAllNodesWithText(jogo).onFirst().performClick()
    rolarAteOTexto(secao)
    onAllNodesWithText(secao).onFirst().performClick()
    waitForIdle()
}
