package com.garnonia.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * This is the fallback palette for composables outside Theme.
 */
private val Light = Palette(
    Color(0xFF0A84FF), Color(0x1F0A84FF),
    Color(0xFFF2F2F5), Color(0xFFE8E8ED),
    Color.White, Color(0x14000000),
    Color(0xFF1D1D1F), Color(0xFF6E6E73),
    Color(0xFFA1A1A6), Color(0xFF30B94D),
    Color(0xFFE8A10C), Color(0xFFE5373A),
    Color(0x1F000000), Color(0x0D000000)
)

private val Dark = Palette(
    Color(0xFF0A84FF), Color(0x380A84FF),
    Color(0xFF1E1E1F), Color(0xFF2B2B2D),
    Color(0xFF2A2A2C), Color(0x12FFFFFF),
    Color(0xFFF5F5F7), Color(0xFF98989D),
    Color(0xFF6C6C70), Color(0xFF32D74B),
    Color(0xFFFFB340), Color(0xFFFF453A),
    Color(0x29FFFFFF), Color(0x0FFFFFFF)
)

/** The live palette, provided by [Theme]. */
val LocalPalette = staticCompositionLocalOf { Light }

/** Convenience accessor: pal.accent etc. */
val pal @Composable get() = LocalPalette.current

@Composable
fun Theme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    Look.load(context) // picks up accent/theme changes

    // Any theme value other than "dark" or "light" follows the system setting.
    val dark = when (Look.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // A zero accent means no custom accent was chosen, so the accent comes from Look.system for
    // the current light or dark mode.
    val accent = if (Look.accent != 0L) Color(Look.accent) else Look.system(context, dark)
    val base = if (dark) Dark else Light

    // Derive the surfaces from an accent-tinted base background.
    val bgBase = lerp(Color(if (dark) 0xFF0B0B0E else 0xFFEDEDF2), accent, if (dark) 0.10f else 0.09f)
    // Lifts a colour toward white by the given fraction.
    val up = remember { { c: Color, t: Float -> lerp(c, Color.White, t) } }
    // The light surface is lifted 65% toward white, well above the tinted background. The dark one
    // moves only 5%.
    val surface = up(bgBase, if (dark) 0.05f else 0.65f)
    val card   = if (dark) up(surface, 0.06f) else Color.White
    val accentSoft = accent.copy(alpha = if (dark) 0.22f else 0.12f)
    val faint = if (dark) up(card, 0.07f) else lerp(surface, Color.Black, 0.03f)

    // Only the surface colours and accent are replaced, while text, muted and status colours keep
    // the base palette values. bg and bgSoft share one colour.
    val p = base.copy(
        accent = accent, accentSoft = accentSoft,
        bg = bgBase, bgSoft = bgBase,          // single background
        card = card, border = Color(if (dark) 0x14FFFFFF else 0x0F000000),
        faint = faint, content = surface
    )
    // Material components take their colours from the same palette. Background and surface both
    // use content.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme())
        .copy(
            primary = p.accent, onPrimary = Color.White,
            primaryContainer = p.accentSoft, onPrimaryContainer = p.accent,
            secondaryContainer = p.accentSoft, onSecondaryContainer = p.accent,
            background = p.content, surface = p.content,
            onSurface = p.text, onSurfaceVariant = p.muted,
            outline = p.faint, surfaceContainer = p.card
        )
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}


/** Outline icon from an SVG path on a 20x20 grid. */
fun lineIcon(name: String, d: String): ImageVector = ImageVector.Builder(
    name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 20f, viewportHeight = 20f
).addPath(
    pathData = PathParser().parsePathString(d).toNodes(),
    fill = null, stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
).build()

/** The squircle gradient tile behind an icon. */
@Composable
fun Tile(icon: ImageVector, colors: List<Color>, size: Int = 26) {
    // The corner radius is 27% of the side and the glyph is 66% of it. For the default 26, that
    // gives about 7.0dp corners and a 17.2dp icon.
    Box(Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.27f).dp))
        .background(Brush.verticalGradient(colors)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size((size * 0.66f).dp), tint = Color.White)
    }
}

@Composable
fun Logo(size: Int) {
    // Light text means a dark background, so the logo drawn for dark backgrounds is used.
    val onDark = pal.text.luminance() > 0.5f
    Image(
        painterResource(if (onDark) R.drawable.garnonia_logo_dark else R.drawable.garnonia_logo_light),
        "GarnoNia", Modifier.size(size.dp)
    )
}
