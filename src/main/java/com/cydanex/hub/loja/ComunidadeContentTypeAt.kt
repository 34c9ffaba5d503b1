/*
 * Wraps a per-post content-type function as a lookup by list index.
 */
package com.cydanex.hub.loja

import com.cydanex.hub.core.model.CommunityPost

internal fun ComunidadeContentTypeAt(
  contentType: (CommunityPost) -> Any?,
  items: List<CommunityPost>,
): (Int) -> Any? =
  { index: Int -> contentType(items[index]) }
