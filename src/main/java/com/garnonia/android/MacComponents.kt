package com.garnonia.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Page title with an optional description and an optional master switch on the right.
@Composable
fun PageHead(
    title: String,
    desc: String,
    master: Boolean? = null,
    onMaster: (Boolean) -> Unit = {},
) {
    Row(
        modifier = Modifier.padding(bottom = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f gives the text column all width left over after the switch, so long titles
        // wrap instead of pushing the switch off the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = pal.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // An empty description adds no second line and no extra top padding.
            if (desc.isNotEmpty())
                Text(
                    desc,
                    color = pal.muted,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
        }
        // A null master draws no switch at all; passing false draws it switched off.
        master?.let { MacSwitch(it, onMaster) }
    }
}

@Composable
fun MacSwitch(on: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Switch(
        checked = on,
        onCheckedChange = onChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = pal.accent,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = pal.trackOff,
            uncheckedBorderColor = Color.Transparent,
        )
    )
}
