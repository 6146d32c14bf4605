package com.garnonia.android

import org.json.JSONObject

/**
 * The Remote: touchpad, air mouse, keyboard and gamepad for the computer, drawn by the pad page
 * (WebHost). Keeps its settings (pointer speed, tap to click, gamepad keys, layout) and, while
 * open on a Bluetooth link, asks for a faster one.
 */
class Remote(core: Core) : Feature(core) {

    /** The Remote is open. */
    @Volatile var active = false
        set(v) { field = v; linkChanged(); core.changed() }

    /** Pointer speed, a factor. An open viewer takes it at once, as it takes [tapClick]. */
    var speed: Float get() = core.store.prefsString("remote.speed", "1").toFloatOrNull() ?: 1f
        set(v) { core.store.setPrefsString("remote.speed", v.toString()); core.screen.repost(); core.changed() }

    /** A tap on the touchpad clicks. */
    var tapClick: Boolean get() = core.store.flag("remote.tap", true)
        set(v) { core.store.setFlag("remote.tap", v); core.screen.repost(); core.changed() }

    /** Assign a gamepad control ([CONTROLS]) to a key ([KEYS]). */
    fun setPad(id: String, code: String) {
        // A stored value that is not JSON starts over from {}, dropping the earlier assignments.
        val pad = runCatching { JSONObject(core.store.prefsString("remote.pad", "{}")) }.getOrDefault(JSONObject())
        // put replaces any existing assignment for the same control.
        core.store.setPrefsString("remote.pad", pad.put(id, code).toString())
        core.changed()
    }

    /** The page's layout, as it gave it. */
    fun setLayout(json: String) = core.store.setPrefsString("remote.layout", json)

    /** The pointer moves many times a second: over Bluetooth, a faster link is wanted while open. */
    fun linkChanged() {
        // need and release are keyed by "remote". Closing, disconnecting or leaving Bluetooth each
        // fail a condition and release it.
        if (active && core.link.connected && core.link.ble) core.net.need("remote") else core.net.release("remote")
    }

    /**
     * Some CONTROLS ids and KEYS codes coincide, such as "up" and "a". setPad stores a control id
     * mapped to a key code, so the two never mix.
     */
    companion object {
        /** Gamepad controls: id to label. */
        val CONTROLS: List<Pair<String, String>> = listOf(
            "a" to "A", "b" to "B", "x" to "X", "y" to "Y", "lb" to "LB", "rb" to "RB", "lt" to "LT", "rt" to "RT",
            "back" to "Back", "start" to "Start", "ls" to "L3", "rs" to "R3",
            "up" to "↑", "down" to "↓", "left" to "←", "right" to "→")

        /** Keys a control can press on the computer: code to label. */
        val KEYS: List<Pair<String, String>> = listOf(
            "none" to "—", "space" to "Space", "enter" to "Return", "esc" to "Esc", "tab" to "Tab",
            "backspace" to "⌫", "shift" to "Shift", "ctrl" to "Ctrl", "alt" to "Alt",
            "up" to "↑", "down" to "↓", "left" to "←", "right" to "→",
            "w" to "W", "a" to "A", "s" to "S", "d" to "D", "e" to "E", "q" to "Q", "r" to "R", "f" to "F")
    }
}
