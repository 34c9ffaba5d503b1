/*
 * Draws the user's game library. BibliotecaScreen gets a CatalogoVm and reloads it each time the
 * signed-in user's id changes. It wraps the content in pull-to-refresh, which first refreshes
 * install state and then forces a reload of the view model. LinhaInstalado turns an InstallState
 * into a status label, a progress bar and action buttons. LinhaDisponivel shows rating and size
 * for a game that is not installed. Both rows use the same Miniatura cover.
 */
package com.cydanex.hub.loja

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.InstallState
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Fmt
import com.cydanex.hub.core.ui.GhostButton
import com.cydanex.hub.core.ui.GlassCard
import com.cydanex.hub.core.ui.NetImage
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T

/**
 * Biblioteca: os jogos do usuário neste aparelho, com puxar para atualizar.
 */
@Composable
fun BibliotecaScreen(nav: NavHostController) {
	val vm: CatalogoVm = viewModel()
	// The State object itself is passed down to the content, so the content reads the current user
	// when it composes, not a copy taken here.
	val userState = Shadow.session.user.collectAsStateWithLifecycle()
	val user by userState
	val sessaoId = user?.id

	// Keyed on the id alone, not the user object, so changes to other user fields such as rank do
	// not trigger a reload. It runs on first composition and again on any id change, including to
	// or from null when signing out or in.
	LaunchedEffect(sessaoId) { vm.load() }

	val tela = rememberTela()
	// With no user, rank falls back to 0.
	val rank = user?.rank ?: 0

	ShadowScreen {
		val pullState = rememberPullToRefreshState()
	
		PullToRefreshBox(
			isRefreshing = vm.refreshing,
			onRefresh = { Shadow.installs.refresh(); vm.load(true) },
			state = pullState,
			modifier = Modifier.fillMaxSize().statusBarsPadding().lateraisSeguras(),
			indicator = { PullRefreshIndicator(pullState, vm) },
		) { BibliotecaScreenContent(vm, tela, nav, rank, userState)(this) }
	}
}

@Composable
fun Titulo() {
	Column(modifier = Modifier.padding(top = 14.dp, bottom = 16.dp)) {
		Text("Biblioteca", style = T.h1)
		Text("Seus jogos neste aparelho", style = T.small)
	}
}

/**
 * Capa de um jogo em miniatura, no formato retrato (2:3).
 */
@Composable
private fun Miniatura(summary: GameSummary) {
	// The description is null because the title next to the cover already names the game. Clipping
	// comes before the border, so the border follows the rounded shape.
	NetImage(
		url = summary.coverUrl,
		modifier = Modifier
			.width(56.dp)
			.aspectRatio(2f / 3f)
			.clip(Radius.sm)
			.border(1.dp, C.line2, Radius.sm),
		contentDescription = null,
	)
}

/**
 * Um jogo instalado ou em download, com os botões de abrir, atualizar, pausar e cancelar.
 */
@Composable
fun LinhaInstalado(game: GameSummary, state: InstallState, onAbrirPagina: () -> Unit) {
	GlassCard(modifier = Modifier.fillMaxWidth(), onClick = onAbrirPagina, shape = Radius.md, padding = PaddingValues(12.dp)) {
	
		Row(verticalAlignment = Alignment.CenterVertically) {
			Miniatura(game)
		
			Spacer(Modifier.width(12.dp))
		
			Column(modifier = Modifier.weight(1f)) {
				Text(
					text = game.title,
					style = T.label,
					overflow = TextOverflow.Ellipsis,
					maxLines = 2,
				)
				Spacer(Modifier.height(2.dp))
			
				// Picks a text and a colour for each state. For example, Downloading with progress
				// 0.429, not paused and 1500 bytes/s gives "Baixando 42% · " plus Fmt.bytes(1500)
				// plus "/s"; toInt() truncates 42.9 to 42. NotInstalled gives an empty label.
				val (rotulo, cor) = when (state) {
					is InstallState.Installed ->
						if (state.updateAvailable) "v${state.versionName} · atualização disponível" to C.warn
						else "Instalado · v${state.versionName}" to C.ok
					
					is InstallState.Downloading -> buildString {
						append(if (state.paused) "Pausado em " else "Baixando ")
						append((state.progress * 100).toInt())
						append('%')
						// The speed is left out while paused or when it is zero or negative, so a
						// paused download shows only its percentage.
						if (!state.paused && state.bytesPerSec > 0) {
							append(" · ")
							append(Fmt.bytes(state.bytesPerSec))
							append("/s")
						}
					} to C.accent2
				
					InstallState.Verifying -> "Verificando o arquivo…" to C.accent2
					InstallState.Installing -> "Confirme a instalação no Android" to C.accent2
					
					is InstallState.Failed -> "O download falhou. Toque para ver." to C.danger
					InstallState.NotInstalled -> "" to C.muted
				}
			
				Text(text = rotulo, style = T.small.copy(color = cor), maxLines = 1, overflow = TextOverflow.Ellipsis)
			
				if (state is InstallState.Downloading) {
					// Smooths each jump in progress over 300 ms. The call is inside the
					// Downloading branch, so its animation state is dropped once the state moves
					// on.
					val progresso by animateFloatAsState(
						targetValue = state.progress,
						animationSpec = tween(300),
						label = "progresso",
					)
					Spacer(Modifier.height(8.dp))
					LinearProgressIndicator(
						progress = { progresso },
						modifier = Modifier.fillMaxWidth().height(6.dp).clip(Radius.pill),
						color = if (state.paused) C.muted else C.accent,
						trackColor = C.line2,
						strokeCap = StrokeCap.Round,
						gapSize = 0.dp,
						drawStopIndicator = {},
					)
				}
			}
		
			Spacer(Modifier.width(8.dp))
		
			when (state) {
				is InstallState.Installed -> {
					// Atualizar does not update in place; it goes through the same onAbrirPagina
					// as the card. Abrir opens by package name and shows a toast when open returns
					// false.
					if (state.updateAvailable) PrimaryButton(text = "Atualizar", onClick = onAbrirPagina, height = 48.dp)
					else PrimaryButton(text = "Abrir", icon = Icons.Rounded.PlayArrow, height = 48.dp, onClick = {
						if (!Shadow.installs.open(game.packageName)) Shadow.toast("Não foi possível abrir o jogo.")
					})
				}
				
				is InstallState.Downloading -> Row(verticalAlignment = Alignment.Top) {
					// Acts on game.id, not packageName. The icon, description and action all
					// follow state.paused, so the button shown always matches the action it
					// performs.
					BotaoRedondo(
						icone = if (state.paused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
						descricao = if (state.paused) "Continuar o download" else "Pausar o download",
						cor = C.fg,
						onClick = {
							if (state.paused) Shadow.installs.resume(game.id) else Shadow.installs.pause(game.id)
						},
					)
					BotaoRedondo(
						icone = Icons.Rounded.Close,
						descricao = "Cancelar o download",
						cor = C.muted,
						onClick = { Shadow.installs.cancel(game.id) },
					)
				}
				
				else -> Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = C.muted)
			}
		}
	}
}

/**
 * Um jogo ainda não instalado.
 */
@Composable
fun LinhaDisponivel(game: GameSummary, onClick: () -> Unit) {
	GlassCard(modifier = Modifier.fillMaxWidth(), onClick = onClick, shape = Radius.md, padding = PaddingValues(12.dp)) {
	
		Row(verticalAlignment = Alignment.CenterVertically) {
			Miniatura(game)
		
			Spacer(Modifier.width(12.dp))
		
			Column(modifier = Modifier.weight(1f)) {
				Text(
					text = game.title,
					style = T.label,
					overflow = TextOverflow.Ellipsis,
					maxLines = 2,
				)
				Spacer(Modifier.height(3.dp))
				Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
					NotaCurta(game.ratingAvg, game.ratingCount)
					// The separator and size appear only for a positive sizeBytes, so a zero or
					// unknown size leaves the rating alone.
					if (game.sizeBytes > 0) {
						Text("·", style = T.small)
						Text(text = Fmt.bytes(game.sizeBytes), style = T.small, maxLines = 1)
					}
				}
			}
		
			Spacer(Modifier.width(8.dp))
		
			// Ver does the same thing as tapping the card.
			GhostButton(text = "Ver", onClick = onClick)
		}
	}
}
