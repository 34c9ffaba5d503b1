/*
 * Wraps a per-post key function as a lookup by list index.
 */
package com.cydanex.hub.loja

import com.cydanex.hub.core.model.CommunityPost

internal fun ComunidadeItemKeyAt(key: (CommunityPost) -> Any, items: List<CommunityPost>): (Int) -> Any =
  { index: Int -> key(items[index]) }
