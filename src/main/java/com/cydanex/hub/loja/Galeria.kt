/*
 * Shows a list of image URLs full screen in a horizontal pager, with pinch, pan and double-tap
 * zoom on each page, a page counter at the bottom and a close button at the top. Galeria owns the
 * pager and a single zoomed flag, while each page's ImagemComZoom keeps its own scale and offset
 * and reports when it crosses into or out of zoom. While that flag is true, pager swiping is off,
 * so one-finger drags move the image instead. Leaving a page resets its framing. The back press
 * and the close button both call onClose.
 */
package com.cydanex.hub.loja

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.T

/**
 * Upper bound applied to the scale on the pinch path; the double tap's 2.5 lies inside it.
 */
private const val ZOOM_MAX = 4f

/**
 * Galeria de capturas em tela cheia: o jogador desliza na horizontal entre
 * as imagens, com zoom por dois dedos e por toque duplo, e um contador fixo
 * na base com o número da imagem atual.
 */
@Composable
fun Galeria(urls: List<String>, initialPage: Int, onClose: () -> Unit) {
    // Back press closes the gallery through the same callback as the close button.
    BackHandler(onBack = onClose)

    // The start page is clamped into range: with 5 URLs and initialPage 9 it becomes 4, and with
    // an empty list the upper bound size - 1 = -1 is raised to 0.
    val pager = rememberPagerState(
        initialPage = initialPage.coerceIn(0, (urls.size - 1).coerceAtLeast(0)),
        pageCount = { urls.size }
    )
    // Zoom desligado libera o deslize entre páginas; ligado, a imagem rola.
    var zoomed by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.97f))
    ) {
        // The zoom callback is ignored unless the page is the current one, so a page reporting
        // false as it resets after being left cannot clear the flag set by the page now shown.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            pageSpacing = 16.dp,
            userScrollEnabled = !zoomed
        ) { page ->
            ImagemComZoom(
                url = urls[page],
                ativa = pager.currentPage == page,
                onZoomChange = { if (pager.currentPage == page) zoomed = it }
            )
        }

        // Contador fixo na base.
        Text(
            text = "${pager.currentPage + 1} / ${urls.size}",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 18.dp)
                .clip(CircleShape)
                .background(C.bg.copy(alpha = 0.6f))
                .padding(horizontal = 12.dp, vertical = 5.dp),
            style = T.mono.copy(color = Color.White)
        )

        // Fechar no canto superior direito.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .lateraisSeguras()
                .padding(6.dp)
                .size(48.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            // Visible 38dp disc drawn inside the 48dp clickable area, which stays the touch
            // target.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(C.bg.copy(alpha = 0.65f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Fechar",
                    tint = Color.White,
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    }
}

@Composable
private fun ImagemComZoom(url: String, ativa: Boolean, onZoomChange: (Boolean) -> Unit) {
    // Scale 1 is the fitted image; scale and offset are remembered per page and start at 1 and
    // zero.
    var escala by remember { mutableFloatStateOf(1f) }
    var deslocamento by remember { mutableStateOf(Offset.Zero) }

    // Voltar ao enquadramento normal ao sair da página ativa.
    LaunchedEffect(ativa) {
        if (!ativa) {
            escala = 1f
            deslocamento = Offset.Zero
        }
    }
    // Keyed on the boolean, the effect restarts only when the scale crosses the 1.01 threshold,
    // not on every pinch frame.
    LaunchedEffect(escala > 1.01f) { onZoomChange(escala > 1.01f) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Double tap toggles: if zoomed it returns to 1x and centres, otherwise it jumps
                // to 2.5x keeping the current offset.
                detectTapGestures(
                    onDoubleTap = {
                        if (escala > 1.01f) {
                            escala = 1f
                            deslocamento = Offset.Zero
                        } else {
                            escala = 2.5f
                        }
                    }
                )
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Passing false still starts tracking when another handler has already
                    // consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    // Delta de um dedo só importa já com a imagem ampliada:
                    // em 1x deve seguir como o deslize do pager.
                    do {
                        val evento = awaitPointerEvent()
                        val dedos = evento.changes.count { it.pressed }
                        // With one finger at 1x the changes are left unconsumed, so the pager
                        // receives the drag as a swipe.
                        if (dedos > 1 || escala > 1.01f) {
                            val novaEscala = (escala * evento.calculateZoom()).coerceIn(1f, ZOOM_MAX)
                            // The scaled image overhangs the box by (scale - 1) times its size,
                            // half on each side; at scale 2 and width 1000 the offset may range
                            // over -500..500.
                            val limite = (novaEscala - 1f) / 2f
                            val maxX = size.width * limite
                            val maxY = size.height * limite
                            val movimento = evento.calculatePan()
                            // The offset is clamped against the new scale, so zooming out pulls it
                            // back in; at 1x both limits are 0 and the image recentres.
                            escala = novaEscala
                            deslocamento = Offset(
                                (deslocamento.x + movimento.x).coerceIn(-maxX, maxX),
                                (deslocamento.y + movimento.y).coerceIn(-maxY, maxY)
                            )
                            // Consuming the moved changes keeps the pager and other handlers from
                            // reacting to the same movement.
                            evento.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (evento.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Fit makes the whole image visible at 1x; the layer scales around its centre by default,
        // which matches the symmetric offset limits.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(url)
                .crossfade(true)
                .build(),
            contentDescription = "Captura do jogo",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = escala
                    scaleY = escala
                    translationX = deslocamento.x
                    translationY = deslocamento.y
                }
        )
    }
}
