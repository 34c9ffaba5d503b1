/*
 * Returns null for every post, so all items share one content type.
 */
package com.cydanex.hub.loja

import com.cydanex.hub.core.model.CommunityPost

internal val comunidadeTipoConteudo: (CommunityPost) -> Any? = { null }
