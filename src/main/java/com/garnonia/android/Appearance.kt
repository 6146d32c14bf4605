/*
 * Builds the appearance settings screen as composable lambdas held in one object: a segmented
 * theme picker and a scrollable row of accent colour swatches. Both read the current choice from
 * Look and write back through Look.pickTheme and Look.pickAccent, so the highlight is recomputed
 * from Look each time they compose. content puts themePicker into the row slot that MacRow
 * supplies, then lays out the accent section below it. Colours come from pal and every visible
 * string passes through tr.
 */
package com.garnonia.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object Appearance {
  /**
   * A RowScope extension lambda, so it can only be invoked inside a row's content block, which is
   * how content uses it.
   */
  val themePicker: @Composable RowScope.() -> Unit = @Composable {
    // Theme picker: System / Light / Dark
    Row(
      modifier =
        Modifier.clip(
            RoundedCornerShape(8.dp),
          )
          .background(pal.trackOff)
          .padding(2.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // Each pair maps the id compared with Look.theme and passed to pickTheme to its translated
      // label, so selection depends on the id and never on the translation.
      val items = listOf("system" to tr("System"), "light" to tr("Light"), "dark" to tr("Dark"))
      items.forEach { (id, label) ->
        val active = Look.theme == id
        // The active segment gets the card background, text colour and semibold weight over the
        // trackOff track, while the others stay transparent and muted, giving a segmented-control
        // look.
        Text(
          label,
          modifier =
            Modifier.clip(RoundedCornerShape(6.dp))
              .background(if (active) pal.card else Color.Transparent)
              .clickable { Look.pickTheme(id) }
              .padding(horizontal = 12.dp, vertical = 6.dp),
          color = if (active) pal.text else pal.muted,
          fontSize = 13.sp,
          fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        )
      }
    }
  }

/**
 * A ColumnScope lambda, so the theme row and the accent column stack vertically in the caller's
 * column.
 */
val content: @Composable ColumnScope.() -> Unit = @Composable {
  // themePicker is a RowScope lambda and is called here inside the row content that MacRow provides.
  MacRow(tr("Theme"), tr("System follows this phone\u2019s light or dark setting"), true) {
    themePicker()
  }
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(tr("Accent colour"), color = pal.text, fontSize = 15.sp)
    Text(
      tr("System uses this phone\u2019s wallpaper colours"),
      color = pal.muted,
      fontSize = 12.5.sp,
    )
    val ctx = LocalContext.current
    // sys is the colour Look derives from the context and the current dark-mode flag, and it is
    // used only to paint the 0L System swatch.
    val sys = Look.system(ctx, isSystemInDarkTheme())
    Row(
      modifier = Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      (listOf(0L) + Look.ACCENTS).forEach { hex ->
        val col = if (hex == 0L) sys else Color(hex)
        // 0L is put first in the list to stand for System, so that swatch always leads, and
        // storing 0L as the accent rings that first swatch.
        val selected = Look.accent == hex
        // The ring is drawn at the full 26dp and is coloured only when selected; the 4dp padding
        // then insets the fill to 18dp, leaving a gap between the ring and the dot.
        Box(
          modifier =
            Modifier.size(26.dp).clip(CircleShape).border(
                BorderStroke(
                  2.dp,
                  if (selected) col else Color.Transparent,
                ),
                CircleShape,
              ).padding(4.dp).clip(CircleShape).background(
                if (hex == 0L)
                  Brush.sweepGradient(
                    listOf(col, col, col.copy(alpha = 0.45f), col.copy(alpha = 0.45f)),
                  )
                else SolidColor(col)
              ).clickable { Look.pickAccent(hex) }
        )
      }
    }
  }
}

/**
 * A no-op RowScope lambda that renders nothing when passed where a row slot is expected.
 */
val emptyRow: @Composable RowScope.() -> Unit = @Composable { }
}
