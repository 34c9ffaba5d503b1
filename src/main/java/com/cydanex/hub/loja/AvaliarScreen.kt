/*
 * Shows a rating form for one game and sends or deletes the signed-in user's own review.
 * AvaliarScreen shows a sign-in prompt when there is no session user; otherwise it fetches the
 * game detail, keyed by game id and user id, and hands the loaded Game to Formulario. Formulario
 * seeds its stars and comment from game.myReview and keeps two busy flags, one for sending and one
 * for deleting, which lock the other controls. Sending calls putReview and deleting calls
 * deleteReview, the latter only after a confirmation dialog. Either call pops the back stack on
 * success and shows a toast with the error message on failure.
 */
package com.cydanex.hub.loja

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.ui.AsyncContent
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.RatingInput
import com.cydanex.hub.core.ui.ShadowField
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.TopBar
import com.cydanex.hub.core.ui.rememberAsync
import com.cydanex.hub.core.ui.userMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/*
 * AvaliarScreen — a tela "Avaliar", para quem está numa conta.
 *
 *   - mostra o jogo resumido (capa + nome) e a versão instalada neste aparelho, se houver;
 *   - estrelas (1–5) grandes, com a legenda da nota escolhida embaixo;
 *   - um comentário opcional (campo multilinha);
 *   - o botão principal ("Enviar avaliação" / "Salvar avaliação" quando já existe uma sua), e —
 *     quando existe uma — "Apagar avaliação", que pede confirmação antes.
 */

/** Tamanho máximo do comentário. */
private const val LIMITE_TEXTO = 2_000

/** Legenda e cor de cada nota. */
internal fun rotuloNota(stars: Int): Pair<String, Color> = when (stars) {
  // Only 1 to 5 get a grade label; anything else, including the 0 the form starts with when there
  // is no earlier review, falls to the prompt text in muted color.
  1 -> "Péssimo" to C.danger
  2 -> "Ruim" to C.warn
  3 -> "Dá para jogar" to C.fg
  4 -> "Muito bom" to C.accent2
  5 -> "Perfeito" to C.gold
  else -> "Toque nas estrelas para dar a sua nota" to C.muted
}

@Composable
fun AvaliarScreen(nav: NavHostController, gameId: String) {
  // Collected as state, so signing in or out recomposes the screen and switches between the prompt
  // and the form.
  val user by Shadow.session.user.collectAsStateWithLifecycle()

  ShadowScreen {
    if (user == null) {
      PrecisaEntrar(
        nav,
        titulo = "Avaliar",
        mensagem = "Para avaliar um jogo você precisa estar na sua conta.",
      )
      // Leaving the lambda here means no detail request is started and no form is composed while
      // signed out.
      return@ShadowScreen
    }

    // Recarrega o detalhe a cada troca de conta (a avaliação que apareceria no formulário é por usuário).
    val state = rememberAsync(gameId, user?.id) {
      // As a side effect, the fetched detail overwrites whatever LojaCache.details held for this
      // gameId before it becomes the async result.
      Shadow.api.game(gameId).also { LojaCache.details[gameId] = it }
    }

    Column(modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding().lateraisSeguras()) {
      TopBar(title = "Avaliar", onBack = { nav.popBackStack() })
      // Formulario is called with a loaded Game only through this content lambda, so the form
      // never sees a partial detail.
      AsyncContent(state) { game -> Formulario(nav, game) }
    }
  }
}

/** O formulário de nota + comentário, pronto. Estado de digitação guardado entre rotações. */
@Composable
private fun Formulario(nav: NavHostController, game: Game) {
  val tela = rememberTela()
  val scope = rememberCoroutineScope()

  // Nota inicial = a que o jogador já tinha dado (se houver) — reavaliar começa de onde parou.
  val stars = rememberSaveable { mutableIntStateOf(game.myReview?.stars ?: 0) }
  val text = rememberSaveable { mutableStateOf(game.myReview?.text ?: "") }
  // The request flags use plain remember and are not saved, so a recreated screen starts with both
  // false.
  val enviando = remember { mutableStateOf(false) }
  val apagando = remember { mutableStateOf(false) }
  val confirmarApagar = remember { mutableStateOf(false) }

  // Trava os botões enquanto houver uma requisição no ar.
  val ocupado = enviando.value || apagando.value
  val existente = game.myReview

  // A versão instalada, quando houver: aparece no cabeçalho e vai junto com a avaliação.
  val install = installStateOf(game.id, game.packageName, 0L)
  // Any state other than Installed gives null here, so the header says the game is not installed
  // and putReview receives a null versionName.
  val instalado = install as? InstallState.Installed

  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = tela.side + 16.dp)
      .padding(top = 8.dp, bottom = 24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Cabeçalho do jogo: capa + nome (+ versão instalada, quando houver).
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // At 56dp wide with a 2:3 aspect ratio, the cover is 84dp tall.
      NetImage(
        url = game.coverUrl,
        modifier = Modifier
          .width(56.dp)
          .aspectRatio(2f / 3f)
          .clip(Radius.sm)
          .border(1.dp, C.line2, Radius.sm),
        contentDescription = null,
      )
      Spacer(Modifier.width(12.dp))
      // Weight 1f lets the title column take all the row width left after the 56dp cover and the
      // 12dp spacer.
      Column(modifier = Modifier.weight(1f)) {
        Text(
          text = game.title,
          style = T.h3,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
        Text(
          text = if (instalado != null) "Versão instalada: v${instalado.versionName}" else "Jogo não instalado neste aparelho",
          style = T.small,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }

    Spacer(Modifier.height(28.dp))

    // As estrelas — o protagonista da tela. Tamanho pela largura (cabe a linha inteira em celular estreito).
    val tituloNota = if (existente != null) "Sua nota" else "Que nota você dá?"
    Text(text = tituloNota, style = T.h2, textAlign = TextAlign.Center)
    Spacer(Modifier.height(14.dp))
    // Taps are ignored while a request is running. Below 380dp of screen width the stars shrink
    // from 52dp to 46dp, so five stars need 230dp instead of 260dp.
    RatingInput(
      stars = stars.intValue,
      onChange = { if (!ocupado) stars.intValue = it },
      starSize = if (tela.width < 380.dp) 46.dp else 52.dp,
    )
    Spacer(Modifier.height(10.dp))
    // The star count is the animation target, so each change crossfades the label; rotuloNota(0)
    // shows the prompt until a star is chosen.
    AnimatedContent(
      targetState = stars.intValue,
      transitionSpec = { fadeIn() togetherWith fadeOut() },
      label = "nota",
    ) { nota ->
      val (rotulo, cor) = rotuloNota(nota)
      Text(text = rotulo, style = T.bodyMuted, color = cor, fontWeight = FontWeight.SemiBold)
    }

    Spacer(Modifier.height(24.dp))

    // O comentário — opcional, multilinha.
    ShadowField(
      value = text.value,
      onValueChange = { text.value = it },
      label = "Comentário (opcional)",
      placeholder = "Como o jogo rodou no seu aparelho? O que achou do port?",
      singleLine = false,
      maxLength = LIMITE_TEXTO,
      minLines = 5,
      enabled = !ocupado,
      keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
    )

    Spacer(Modifier.height(18.dp))

    // Enviar — exige uma nota de 1 a 5.
    PrimaryButton(
      text = if (existente != null) "Salvar avaliação" else "Enviar avaliação",
      icon = Icons.AutoMirrored.Rounded.Send,
      enabled = stars.intValue in 1..5 && !apagando.value,
      loading = enviando.value,
      onClick = {
        if (stars.intValue in 1..5 && !ocupado) {
          // The flag is set before the coroutine starts, so the button shows loading and the other
          // controls lock for the whole request.
          enviando.value = true
          scope.launch {
            try {
              // The comment is trimmed, so a comment of only spaces is sent as an empty string.
              Shadow.api.putReview(
                gameId = game.id,
                stars = stars.intValue,
                text = text.value.trim(),
                versionName = instalado?.versionName,
              )
              Shadow.toast(if (existente != null) "Avaliação atualizada." else "Avaliação enviada. Valeu!")
              // The screen closes only after the server call returns normally; on failure the user
              // stays on the form with their input intact.
              nav.popBackStack()
            } catch (c: CancellationException) {
              // Cancellation is rethrown so that leaving the screen cancels the request quietly
              // instead of showing it as an error toast.
              throw c
            } catch (e: Throwable) {
              Shadow.toast(e.userMessage())
            } finally {
              // finally clears the flag after success, failure and cancellation alike, so the
              // controls never stay locked.
              enviando.value = false
            }
          }
        }
      },
      modifier = Modifier.fillMaxWidth(),
    )

    // Apagar — só faz sentido se já existe uma avaliação. Pergunta antes, porque some.
    if (existente != null) {
      Spacer(Modifier.height(10.dp))
      GhostButton(
        text = "Apagar avaliação",
        icon = Icons.Rounded.DeleteOutline,
        enabled = !ocupado,
        color = C.danger,
        onClick = { confirmarApagar.value = true },
        modifier = Modifier.fillMaxWidth(),
      )
    }

    Spacer(Modifier.height(14.dp))
    Text(
      text = "A avaliação aparece com o seu nome e a sua foto de perfil.",
      style = T.small,
      textAlign = TextAlign.Center,
    )
  }

  // Confirmação de apagar.
  if (confirmarApagar.value) {
    // Confirming closes the dialog first and then returns early if a request is already running,
    // so it never starts a second call.
    AlertDialog(
      onDismissRequest = { confirmarApagar.value = false },
      containerColor = C.panel,
      shape = Radius.lg,
      title = { Text("Apagar a sua avaliação?", style = T.h3) },
      text = { Text("A nota e o comentário somem do jogo. Você pode avaliar de novo a qualquer momento.", style = T.body) },
      confirmButton = {
        GhostButton(
          text = "Apagar",
          color = C.danger,
          onClick = {
            confirmarApagar.value = false
            if (ocupado) return@GhostButton
            apagando.value = true
            scope.launch {
              try {
                // Same pattern as sending: success toasts and pops the back stack, cancellation is
                // rethrown, and any other error becomes a toast.
                Shadow.api.deleteReview(game.id)
                Shadow.toast("Avaliação apagada.")
                nav.popBackStack()
              } catch (c: CancellationException) {
                throw c
              } catch (e: Throwable) {
                Shadow.toast(e.userMessage())
              } finally {
                // Clearing apagando in finally unlocks the form again after a failed or cancelled
                // delete.
                apagando.value = false
              }
            }
          },
        )
      },
      dismissButton = {
        GhostButton(text = "Manter", onClick = { confirmarApagar.value = false })
      },
    )
  }
}
