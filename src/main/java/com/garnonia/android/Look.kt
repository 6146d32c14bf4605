package com.garnonia.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** The UI colours, in the order Ui.kt lists them; [Theme] replaces the accent and surfaces. */
data class Palette(
    val accent: Color, val accentSoft: Color,
    val bg: Color, val bgSoft: Color,
    val card: Color, val border: Color,
    val text: Color, val muted: Color,
    val faint: Color, val good: Color,
    val warn: Color, val bad: Color,
    val line: Color, val chip: Color,
    /** The page surface behind the cards. */
    val content: Color = bg,
) {
    val trackOff: Color get() = line
    val separator: Color get() = line
    val bgDeep: Color get() = bgSoft
}

/**
 * The chosen appearance, kept in the "garnonia" preferences: theme "system", "light" or "dark",
 * and the accent as ARGB (0 = the phone's own, see [system]). Held as Compose state so [Theme]
 * recomposes on a pick.
 */
object Look {
    /** The accent swatches offered after the system one. */
    val ACCENTS = listOf(0xFF0A84FF, 0xFF5E5CE6, 0xFFBF5AF2, 0xFFFF2D55, 0xFFFF3B30, 0xFFFF9500, 0xFF30B94D, 0xFF30B0C7, 0xFF8E8E93)

    var theme by mutableStateOf("system"); private set
    var accent by mutableLongStateOf(0L); private set
    private var prefs: SharedPreferences? = null

    /** Reads the saved choice. */
    fun load(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences("garnonia", Context.MODE_PRIVATE).also { prefs = it }
        theme = p.getString("look.theme", null) ?: "system"
        accent = p.getLong("look.accent", 0L)
    }

    fun pickTheme(id: String) { theme = id; prefs?.edit()?.putString("look.theme", id)?.apply() }
    fun pickAccent(argb: Long) { accent = argb; prefs?.edit()?.putLong("look.accent", argb)?.apply() }

    /** The phone's accent: the wallpaper colour on Android 12+, else the default blue. */
    fun system(ctx: Context, dark: Boolean): Color =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) Color(0xFF0A84FF)
        else if (dark) dynamicDarkColorScheme(ctx).primary else dynamicLightColorScheme(ctx).primary
}
