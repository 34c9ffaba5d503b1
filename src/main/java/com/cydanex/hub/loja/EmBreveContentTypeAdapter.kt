package com.cydanex.hub.loja

import com.cydanex.hub.core.model.GameSummary

/** contentType do 'Em breve' por índice da lista. */
class EmBreveContentTypeAdapter(
  private val contentType: (GameSummary) -> Any?,
  private val items: List<GameSummary>,
) : (Int) -> Any? {
  /**
   * The index must be a valid position in items; anything else throws IndexOutOfBoundsException.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}

/** Chave do 'Em breve' por índice da lista. */
class EmBreveKeyAdapter(
  private val key: (GameSummary) -> Any,
  private val items: List<GameSummary>,
) : (Int) -> Any {
  /**
   * Same index rule as above; the returned key comes from the game at that position.
   */
  override fun invoke(i: Int): Any = key(items[i])
}
