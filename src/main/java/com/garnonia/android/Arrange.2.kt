package com.garnonia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The title text passes through tr, so the shown wording is whatever tr returns.
 */
val arrangeTitle = @Composable { Text(tr("Arrange the pages"), color = pal.text) }
val doneButton: @Composable RowScope.() -> Unit = { Text(tr("Done"), color = pal.accent) }
/**
 * Reset and Cancel use the muted colour while Done uses the accent, marking Done as the primary
 * action.
 */
val resetButton: @Composable RowScope.() -> Unit = { Text(tr("Reset"), color = pal.muted) }
val cancelButton: @Composable RowScope.() -> Unit = { Text(tr("Cancel"), color = pal.muted) }
