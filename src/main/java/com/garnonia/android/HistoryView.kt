package com.garnonia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Fixed at 14 sp to match the guide's code hint.
 */
val openButton: @Composable RowScope.() -> Unit = { Text(tr("Open"), fontSize = 14.sp) }
