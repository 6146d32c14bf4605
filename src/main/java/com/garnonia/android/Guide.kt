package com.garnonia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Vertical padding gives this Done label more height than the Arrange one, which has none.
 */
val guideDoneButton: @Composable RowScope.() -> Unit = { Text(tr("Done"), modifier = Modifier.padding(vertical = 4.dp)) }

/**
 * Empty content slots render nothing.
 */
val guideEmptyOne = @Composable {}
val guideEmptyTwo = @Composable {}

val enterCodeHint = @Composable {
    // The faint colour keeps this alternative below the main guide text in visual weight.
    Text(tr("Or enter the code"), fontSize = 14.sp, color = pal.faint)
}
