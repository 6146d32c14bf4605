package com.garnonia.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.Locale

/**
 * Hand-rolled i18n. The key carries the English text, so a missing
 * translation falls back to English rather than a raw id. Other languages
 * load their flat {key: value} catalogue from assets/i18n/<code>.json; the
 * language is resolved from persisted prefs, else the device locale, else en.
 * Traditional Chinese locales fall back to English.
 */
object I18n {
    /** Ordered (code, native name). */
    val LANGUAGES = listOf(
        "en" to "English", "zh-CN" to "简体中文", "ru" to "Русский",
        "tr" to "Türkçe", "pt-BR" to "Português (Brasil)",
    )

    /** Language code → flag. */
    val FLAGS = mapOf(
        "en" to "🇬🇧", "zh-CN" to "🇨🇳", "ru" to "🇷🇺", "tr" to "🇹🇷", "pt-BR" to "🇧🇷",
    )

    /** Current language code, held in Compose state so readers recompose on change. */
    var lang by mutableStateOf("en"); private set

    /**
     * Volatile because use() replaces the whole map while text() may read it from another thread.
     */
    @Volatile
    private var messages: Map<String, String> = emptyMap()
    private var app: Context? = null

    /** Raw persisted preference ("" = follow system), "" before init. */
    var choice: String = ""; private set

    private const val PREF = "language"

    /** Loads the saved preference and applies the resolved language. */
    fun init(ctx: Context, store: Store) {
        app = ctx.applicationContext
        val saved = store.prefsString(PREF, "")
        // An unknown or stale saved code is dropped to "", which means follow the system locale.
        choice = if (known(saved)) saved else ""
        use(resolve(choice))
    }

    /** User chose a known language; persists and switches live. */
    fun choose(code: String, store: Store) {
        // Unknown codes are ignored, so nothing unlisted is persisted or loaded.
        if (!known(code)) return
        choice = code
        store.setPrefsString(PREF, code)
        use(code)
    }

    private fun known(code: String) = LANGUAGES.any { it.first == code }

    /** Preference wins; else device locale; else en. */
    fun resolve(pref: String, system: Locale = Locale.getDefault()): String {
        if (known(pref)) return pref
        // Chinese in Hant script or a TW, HK or MO region falls through to en.
        if (system.language == "zh" && system.script != "Hant" &&
            system.country !in setOf("TW", "HK", "MO")) return "zh-CN"
        if (system.language == "ru") return "ru"
        if (system.language == "tr") return "tr"
        // Every Portuguese locale maps to pt-BR, the only Portuguese catalogue listed.
        if (system.language == "pt") return "pt-BR"
        return "en"
    }

    private fun use(code: String) {
        // English needs no catalogue because the key text is already English.
        messages = if (code == "en") emptyMap() else load(code)
        // Set after messages so recomposing readers find the new catalogue in place.
        lang = code
    }

    private fun load(code: String): Map<String, String> = runCatching {
        // Requires init() first; otherwise app!! throws, runCatching catches it and no
        // translations load.
        val json = app!!.assets.open("i18n/$code.json").bufferedReader().use { it.readText() }
        val o = JSONObject(json)
        // Empty values are dropped so text() falls back to the key rather than showing blank text.
        o.keys().asSequence().mapNotNull { k -> o.optString(k).takeIf { it.isNotEmpty() }?.let { k to it } }.toMap()
    }.getOrDefault(emptyMap()) // a missing or corrupt catalogue yields no translations

    /** Catalogue hit (not in English), else the key's text after the first '|', else the whole key. */
    fun text(key: String): String =
        (if (lang == "en") null else messages[key])
            ?: key.substringAfter('|')
}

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
