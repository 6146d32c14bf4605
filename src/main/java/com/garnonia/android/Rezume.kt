package com.garnonia.android

import android.util.Patterns

/** ReZume: a link shared on the phone opens on the computer. */
class Rezume(core: Core) : Feature(core) {

    /** Sends the first link in [text] to the computer to open. Null when it went, else why not. */
    fun pushUrl(text: String): String? {
        if (!core.moduleOn("rezume")) return tr("ReZume is switched off")
        val m = Patterns.WEB_URL.matcher(text)
        if (!m.find()) return tr("There’s no link to open")
        val url = m.group().let { if ("://" in it) it else "https://$it" }
        return if (core.send(msg("rezume.open", "url" to url))) null else tr("Not connected")
    }
}
