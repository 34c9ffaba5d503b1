package com.cydanex.hub.loja

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.CommunityPost

/**
 * Renders one post as a card and routes its actions to navigation, the view model and the two
 * dialog flags.
 */
internal class ComunidadeItemContent(
  private val items: List<CommunityPost>,
  private val nav: NavHostController,
  private val vm: ComunidadeVm,
  private val paraApagarDelegate: MutableState<Boolean>,
  private val paraDenunciarDelegate: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Index must be in range of items.
    val post = items[index]
    MensagemCard(
      post = post,
      padding = 12,
      onOpenPost = { nav.openPost(post) },
      onOpenAuthor = { nav.openAuthor(post) },
      onActionsRequest = { postActions(vm, post) },
      onDeleteRequest = { deleteRequest(post, paraApagarDelegate) },
      onReportRequest = { reportRequest(post, paraDenunciarDelegate) },
    )
  }
}
