package com.garnonia.android

// Returns null for any item
object FilesBrowseItemNullKey : (Any?) -> Nothing? {
  /**
   * Typed as Nothing? so it fits any nullable key slot, and a null key falls back to position.
   */
  override fun invoke(item: Any?): Nothing? = null
}
