@file:JvmName("I18nKt")

package com.garnonia.android

/** Matches `{name}` placeholders. */
private val VAR = Regex("""\{(\w+)\}""")

/**
 * Translate + interpolate `{name}` variables. [text] is the English key.
 * Placeholders without a matching variable are left as they are ("{count}").
 */
fun tr(text: String, vararg vars: Pair<String, Any?>): String {
    // Translate before interpolating, so the catalogue entry keeps the {name} placeholders.
    val s = I18n.text(text)
    if (vars.isEmpty()) return s
    // With duplicate names the first pair wins; a null value leaves the placeholder as written.
    return VAR.replace(s) { m -> vars.firstOrNull { it.first == m.groupValues[1] }?.second?.toString() ?: m.value }
}

/**
 * Count with unit: "1 <what>" for one, otherwise "{count} <what>s" with the
 * count substituted.
 */
fun trCount(n: Int, what: String): String =
    if (n == 1) tr("1 $what")
    else tr("{count} ${what}s", "count" to n)
