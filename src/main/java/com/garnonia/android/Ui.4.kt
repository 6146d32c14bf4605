package com.garnonia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Compact macOS / System-Settings-style form row: label + optional hint on
 * the left, controls (right-aligned) on the right, hairlines between rows.
 */
@Composable
fun MacRow(
    label: String,
    hint: String? = "",
    first: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Column {
        // The first row draws no hairline, so dividers only ever sit between rows.
        if (!first) Box(
            Modifier
                .padding(start = if (Modern.on) 20.dp else 16.dp, end = if (Modern.on) 20.dp else 0.dp)
                .fillMaxWidth().height(if (Modern.on) 0.5.dp else 1.dp).background(pal.line)
        )
        // Clickable is applied before padding, so the padded area also responds to taps.
        Layout(
            content = {
                Column {
                    Text(
                        label,
                        color = pal.text,
                        fontSize = 15.sp,
                    )
                    if (!hint.isNullOrEmpty()) Text(
                        hint, color = pal.muted,
                        fontSize = 12.5.sp,
                        modifier = Modifier.padding(top = 1.dp),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), content = trailing)
            },
            modifier = Modifier.fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = if (Modern.on) 20.dp else 16.dp, vertical = if (Modern.on) 14.dp else 12.dp),
            // Controls keep their own width; the text column gets what is left.
            // Both are centred vertically, the controls pinned to the end.
            measurePolicy = remember {
                // Nothing here reads the row's parameters, so remember needs no keys.
                MeasurePolicy { measurables, constraints ->
                    val loose = constraints.copy(minWidth = 0, minHeight = 0)
                    // Index 1 is the controls Row, since it is emitted second; it is measured
                    // first so its width is known before the text is.
                    val controlsPlaceable = measurables[1].measure(loose)
                    // Clamped at zero: with maxWidth 300 and controls 320 wide, the text gets 0
                    // rather than a negative width.
                    val textMaxWidth = if (constraints.hasBoundedWidth) {
                        (constraints.maxWidth - controlsPlaceable.width).coerceAtLeast(0)
                    } else {
                        constraints.maxWidth
                    }
                    val textPlaceable = measurables[0].measure(loose.copy(maxWidth = textMaxWidth))
                    val width = if (constraints.hasBoundedWidth) {
                        constraints.maxWidth
                    } else {
                        textPlaceable.width + controlsPlaceable.width
                    }
                    // A tall hint or control grows the row up to the incoming maximum height.
                    val height = constraints.constrainHeight(maxOf(textPlaceable.height, controlsPlaceable.height))
                    layout(width, height) {
                        // Centring uses integer division: height 49 with text 40 places the text
                        // at y 4.
                        textPlaceable.placeRelative(0, (height - textPlaceable.height) / 2)
                        // placeRelative mirrors x, so in right-to-left layouts the controls sit at
                        // the start.
                        controlsPlaceable.placeRelative(
                            width - controlsPlaceable.width,
                            (height - controlsPlaceable.height) / 2,
                        )
                    }
                }
            },
        )
    }
}

/** Compact settings row: label + hint left, switch right, hairline divider. */
@Composable
fun SwitchRow(
    label: String, hint: String, on: Boolean, first: Boolean = false,
    enabled: Boolean = true, onChange: (Boolean) -> Unit,
) {
    MacRow(label, hint, first) {
        MacSwitch(on = on, onChange = onChange, enabled = enabled)
    }
}
