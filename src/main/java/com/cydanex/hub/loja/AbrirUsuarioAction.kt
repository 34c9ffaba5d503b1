package com.cydanex.hub.loja

import androidx.navigation.NavHostController

import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.nav.Routes

/** Abre o perfil do autor da avaliação. */
private fun AbrirUsuarioAction(
    nav: NavHostController,
    review: Review,
): () -> Unit = {
    nav.abrir(Routes.usuario(review.user.id))
}
