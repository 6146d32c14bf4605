/*
 * Sets the shared path state to p, and throws if p is null.
 */
package com.garnonia.android

import androidx.compose.runtime.MutableState

internal class FilesBrowseNavigate(private val p: String?, private val path: MutableState<String>) : () -> Unit {
  override fun invoke() {
    path.value = p!!
  }
}
