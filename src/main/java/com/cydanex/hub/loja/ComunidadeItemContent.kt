package com.cydanex.hub.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.CommunityPost
import com.cydanex.hub.core.nav.Routes

/**
 * Renders one post as a card and routes its actions to navigation, the view model and the two
 * dialog targets.
 */
internal class ComunidadeItemContent(
  private val items: List<CommunityPost>,
  private val nav: NavHostController,
  private val vm: ComunidadeVm,
  private val paraApagar: MutableState<CommunityPost?>,
  private val paraDenunciar: MutableState<CommunityPost?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Index must be in range of items.
    val post = items[index]
    MensagemCard(
      post = post,
      onAbrir = { nav.openPost(post) },
      onAutor = { nav.openAuthor(post) },
      onCurtir = { toggleLike(vm, post) },
      onApagar = { deleteRequest(post, paraApagar) },
      onDenunciar = { reportRequest(post, paraDenunciar) },
    )
  }
}

/** Abre a conversa da postagem. */
private fun NavHostController.openPost(post: CommunityPost) = abrir(Routes.comunidadeConversa(post.id))

/** Abre o perfil de quem escreveu. */
private fun NavHostController.openAuthor(post: CommunityPost) = abrir(Routes.usuario(post.author.id))

/** Curte ou tira a curtida. */
private fun toggleLike(vm: MuralVm, post: CommunityPost) = vm.curtir(post)

/** Pede a confirmação de apagar. */
private fun deleteRequest(post: CommunityPost, alvo: MutableState<CommunityPost?>) { alvo.value = post }

/** Abre o diálogo de denúncia. */
private fun reportRequest(post: CommunityPost, alvo: MutableState<CommunityPost?>) { alvo.value = post }
