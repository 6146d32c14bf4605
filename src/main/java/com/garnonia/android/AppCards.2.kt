package com.garnonia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Held as a value rather than a function so the same hint lambda can be passed as a placeholder
 * slot without being recreated on each recomposition.
 */
val searchHint = @Composable { Text(tr("Search apps"), color = pal.muted) }
/**
 * Both filter labels share size and accent colour so the two toggles read as a matched pair.
 */
val allFilter: @Composable RowScope.() -> Unit = { Text(tr("All"), fontSize = 13.sp, color = pal.accent) }
val noneFilter: @Composable RowScope.() -> Unit = { Text(tr("None"), fontSize = 13.sp, color = pal.accent) }

// The "Wireless debugging required" row has no control of its own: intentionally empty.
val wirelessDebugTrailing: @Composable RowScope.() -> Unit =
    {}
// The Usage access row's button.
val usageAccessButtonLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Allow"), color = pal.accent) }
