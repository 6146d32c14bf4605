package com.garnonia.android

// Content type for items(): applies contentType to the item at the given index
class ConversationItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * A null result is allowed here, unlike the key, and groups all such items under one shared
   * type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
