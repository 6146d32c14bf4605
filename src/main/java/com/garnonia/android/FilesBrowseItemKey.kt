package com.garnonia.android

// Key for items(): applies key to the item at the given index
class FilesBrowseItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * Indexes the captured list, so an index past its end throws; the list must match the count
   * given to items().
   */
  override fun invoke(index: Int): Any = key(items[index])
}
