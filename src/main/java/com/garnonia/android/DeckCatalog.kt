/*
 * Holds the fixed catalog of functions a tile can be given and the line symbols a tile can show.
 * Each function is an Entry built by e from compact strings, with its action kept as JSON text and
 * parsed again whenever it is read. entry matches a saved action back to its Entry by its "k" and
 * "what" fields, and available checks the Entry's needs against the capabilities the paired
 * computer reports. symbolOf picks a default symbol name for an action, and symbol turns a name
 * into an ImageVector from PATHS, caching each vector in a map shared by all callers. Every name
 * symbolOf can return is a key in PATHS, so symbol(symbolOf(a)) is never null.
 */
package com.garnonia.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The functions a tile can be given, filed under groups, and the vector symbols a
 *  tile can show. */
object DeckCatalog {
    /** The order the groups appear in the list. */
    val GROUPS = listOf(
        "keyboard" to "Keyboard",
        "media" to "Media",
        "sound" to "Sound",
        "bluetooth" to "Bluetooth",
        "display" to "Display",
        "windows" to "Windows",
        "system" to "System",
        "open" to "Apps and websites",
        "files" to "Files and scripts",
        "clipboard" to "Clipboard",
        "widgets" to "Widgets",
        "deck" to "Deck navigation",
    )

    /**
     * One catalog function. The fields name and desc map a platform key ("mac", "win" or "linux",
     * or "" for the default) to text. The flags local, device and wide are set only by e, from
     * words passed to it. In the shown ENTRIES, every group value is one of the keys in GROUPS.
     * The action is stored as text, and action, k and what each parse it into a new JSONObject on
     * every call, so a caller can change the object it gets back without touching the entry.
     */
    class Entry(
        /** the entry's own id */
        val id: String,
        val group: String,
        /** the name shown for the entry, keyed by platform, with "" as the default */
        val name: Map<String, String>,
        /** what the function does, keyed by platform the same way */
        val desc: Map<String, String>,
        /** the action as JSON text */
        val action: String,
        /** the capability the computer has to report, "" when none is needed */
        val needs: String,
        val local: Boolean,
        val device: Boolean,
        val wide: Boolean,
    ) {
        // The lookup tries the exact platform, then the "" default, then the Mac text, and falls
        // back to an empty string. For "sys.overview", name("win") gives "Task view". For a
        // platform with no key of its own, such as "android", there is no "" key, so it falls
        // through to "Mission Control". A single-name entry has only the "" key and answers every
        // platform the same way.
        fun name(platform: String): String = name[platform] ?: name[""] ?: name["mac"].orEmpty()
        // Uses the same fallback order as name. For "script", desc("linux") returns the third
        // text, the one that ends "Make it executable first." A platform with no key of its own
        // gets the Mac text.
        fun desc(platform: String): String = desc[platform] ?: desc[""] ?: desc["mac"].orEmpty()
        // A new parse on each call. The returned object can serve as the starting action for a new
        // tile and be edited freely.
        fun action(): JSONObject = JSONObject(action)
        // optString yields "" when the action has no "k", so an entry's kind is never null.
        val k: String get() = JSONObject(action).optString("k")
        // This is null when the action has no "what" or it is empty, for example "keys", "app",
        // "output" or "none". entry treats a null here as matching any "what" in a saved action.
        val what: String? get() = JSONObject(action).optString("what").ifEmpty { null }
    }

    /** Builds an entry. A name or description written as "Mac / Windows / Linux" is
     *  stored per platform; a single one is stored as the default under "". The
     *  flags local, device and wide are given as words in [f]. */
    private fun e(id: String, g: String, n: String, d: String, a: String, needs: String = "", f: String = ""): Entry {
        // These are substring tests on the word list, so f = "wide device" sets both wide and
        // device. Because needs comes before f, a positional call such as e(..., "audio", "wide")
        // sets needs to "audio" and wide to true.
        val local = f.contains("local")
        val device = f.contains("device")
        val wide = f.contains("wide")
        // The separator needs its spaces. "DDC/CI" in the brightness slider's description
        // therefore stays in one piece, while "Mission Control / Task view / Activities overview"
        // splits into three names.
        val names = n.split(" / ")
        // The script description is joined from three literals. The first two end in " / ", which
        // is what splits it into its Mac, Windows and Linux texts.
        val descs = d.split(" / ")
        // One part becomes the "" default. Several parts are keyed by position as mac, win and
        // linux, so a two-part text has no linux key, and name("linux") then falls back to the Mac
        // text.
        val name = if (names.size == 1) mapOf("" to names[0])
            else names.mapIndexed { i, v -> listOf("mac", "win", "linux")[i] to v }.toMap()
        // Follows the same keying rule as the names, applied on its own. An entry can therefore
        // have per-platform descriptions under a single default name, as "script" does.
        val desc = if (descs.size == 1) mapOf("" to descs[0])
            else descs.mapIndexed { i, v -> listOf("mac", "win", "linux")[i] to v }.toMap()
        // The action text is passed through as written, without being parsed here. Malformed JSON
        // would only surface later, when action, k or what parse it.
        return Entry(id, g, name, desc, a, needs, local, device, wide)
    }

    /** All entries, in list order. */
    val ENTRIES: List<Entry> = listOf(
        // keyboard
        e("keys", "keyboard", "Keyboard shortcut", "Presses a key combination. Record it or type it.", """{"k":"keys","combo":""}"""),
        e("text", "keyboard", "Type text", "Types a snippet as if from the keyboard, optionally followed by Return.", """{"k":"text","text":""}"""),
        e("macro", "keyboard", "Multi-action", "Runs several actions in order, with a pause before any of them.", """{"k":"macro","steps":[]}"""),
        // media
        e("media.playpause", "media", "Play or pause", "Toggles playback in the app that is playing.", """{"k":"media","what":"playpause"}"""),
        e("media.next", "media", "Next track", "Skips to the next track.", """{"k":"media","what":"next"}"""),
        e("media.prev", "media", "Previous track", "Goes back to the previous track.", """{"k":"media","what":"prev"}"""),
        e("media.stop", "media", "Stop", "Stops playback.", """{"k":"media","what":"stop"}"""),
        // sound
        e("slider.volume", "sound", "Volume slider", "A slider for the output volume, live as you drag.", """{"k":"slider","what":"volume"}""", "audio", "wide"),
        e("volume.up", "sound", "Volume up", "Raises the output volume by a set step.", """{"k":"volume","what":"up","step":6}""", "audio"),
        e("volume.down", "sound", "Volume down", "Lowers the output volume by a set step.", """{"k":"volume","what":"down","step":6}""", "audio"),
        e("volume.set", "sound", "Set volume", "Sets the output volume to an exact level.", """{"k":"volume","what":"set","level":50}""", "audio"),
        e("volume.toggle", "sound", "Mute or unmute", "Toggles the output mute. The tile shows whether it is muted.", """{"k":"volume","what":"toggle"}""", "audio"),
        e("volume.mute", "sound", "Mute", "Mutes the output.", """{"k":"volume","what":"mute"}""", "audio"),
        e("volume.unmute", "sound", "Unmute", "Unmutes the output.", """{"k":"volume","what":"unmute"}""", "audio"),
        e("mic.toggle", "sound", "Microphone mute", "Toggles the default microphone. The tile shows whether it is live.", """{"k":"mic","what":"toggle"}""", "mic"),
        e("mic.mute", "sound", "Mute microphone", "Mutes the default microphone.", """{"k":"mic","what":"mute"}""", "mic"),
        e("mic.unmute", "sound", "Unmute microphone", "Unmutes the default microphone.", """{"k":"mic","what":"unmute"}""", "mic"),
        e("slider.mic", "sound", "Microphone level", "A slider for the input level of the default microphone.", """{"k":"slider","what":"mic"}""", "mic", "wide"),
        // default output and input devices
        e("output", "sound", "Audio output", "Makes a chosen speaker or headset the default output, or cycles through them.", """{"k":"output","id":"","name":""}""", "outputs"),
        e("input", "sound", "Audio input", "Makes a chosen microphone the default input.", """{"k":"input","id":"","name":""}""", "outputs"),
        // Bluetooth
        e("bt.toggleconn", "bluetooth", "Connect or disconnect",
            "Connects a paired device, or disconnects it if it is connected.",
            """{"k":"bt","what":"toggleconn","id":"","name":""}""", "bt"),
        e("bt.connect", "bluetooth", "Connect device", "Connects a paired device, such as headphones or a speaker.", """{"k":"bt","what":"connect","id":"","name":""}""", "bt"),
        e("bt.disconnect", "bluetooth", "Disconnect device", "Disconnects a paired device.", """{"k":"bt","what":"disconnect","id":"","name":""}""", "bt"),
        e("bt.toggle", "bluetooth", "Bluetooth on or off", "Toggles Bluetooth on this computer.", """{"k":"bt","what":"toggle"}""", "bt"),
        // display
        e("slider.bright", "display", "Brightness slider", "A slider for one display’s brightness, or all of them. External monitors work over DDC/CI.", """{"k":"slider","what":"bright","display":""}""", "bright", "wide"),
        e("bright.up", "display", "Brightness up", "Raises the brightness by 10%.", """{"k":"bright","what":"up","display":""}""", "bright"),
        e("bright.down", "display", "Brightness down", "Lowers the brightness by 10%.", """{"k":"bright","what":"down","display":""}""", "bright"),
        e("bright.set", "display", "Set brightness", "Sets the brightness to an exact level.", """{"k":"bright","what":"set","level":70,"display":""}""", "bright"),
        e("sys.screenoff", "display", "Turn displays off", "Turns the screens off until the mouse or keyboard wakes them.", """{"k":"sys","what":"screenoff"}""", "screenoff"),
        e("sys.darkmode", "display", "Dark mode", "Switches between the light and dark appearance.", """{"k":"sys","what":"darkmode"}""", "darkmode"),
        // window placement
        e("win.left", "windows", "Left half", "Moves the front window to the left half of its display.", """{"k":"win","what":"left"}""", "win"),
        e("win.right", "windows", "Right half", "Moves the front window to the right half of its display.", """{"k":"win","what":"right"}""", "win"),
        e("win.top", "windows", "Top half", "Moves the front window to the top half of its display.", """{"k":"win","what":"top"}""", "windows"),
        e("win.bottom", "windows", "Bottom half", "Moves the front window to the bottom half of its display.", """{"k":"win","what":"bottom"}""", "windows"),
        e("win.tl", "windows", "Top-left quarter", "Moves the front window to the top-left quarter.", """{"k":"win","what":"tl"}""", "windows"),
        e("win.tr", "windows", "Top-right quarter", "Moves the front window to the top-right quarter.", """{"k":"win","what":"tr"}""", "windows"),
        e("win.bl", "windows", "Bottom-left quarter", "Moves the front window to the bottom-left quarter.", """{"k":"win","what":"bl"}""", "windows"),
        e("win.br", "windows", "Bottom-right quarter", "Moves the front window to the bottom-right quarter.", """{"k":"win","what":"br"}""", "windows"),
        e("win.third1", "windows", "First third", "Moves the front window to the left third.", """{"k":"win","what":"third1"}""", "windows"),
        e("win.third2", "windows", "Center third", "Moves the front window to the center third.", """{"k":"win","what":"third2"}""", "windows"),
        e("win.third3", "windows", "Last third", "Moves the front window to the right third.", """{"k":"win","what":"third3"}""", "windows"),
        e("win.max", "windows", "Fill the display", "Sizes the front window to fill its display, keeping the menu bar and taskbar.", """{"k":"win","what":"max"}""", "win"),
        e("win.center", "windows", "Center", "Centers the front window on its display.", """{"k":"win","what":"center"}""", "windows"),
        e("win.full", "windows", "Full screen", "Toggles full screen (maximize on Windows).", """{"k":"win","what":"full"}""", "windows"),
        e("win.min", "windows", "Minimize", "Minimizes the front window.", """{"k":"win","what":"min"}""", "win"),
        e("win.nextdisplay", "windows", "Next display", "Moves the front window to the next display, keeping its place and size.", """{"k":"win","what":"nextdisplay"}""", "win"),
        e("win.close", "windows", "Close window", "Closes the front window.", """{"k":"win","what":"close"}""", "win"),
        // desktop and windows
        e("sys.desktop", "windows", "Show desktop", "Moves every window aside to show the desktop.", """{"k":"sys","what":"desktop"}"""),
        e("sys.overview", "windows", "Mission Control / Task view / Activities overview", "Shows every open window.", """{"k":"sys","what":"overview"}"""),
        e("sys.switcher", "windows", "Previous app", "Switches to the app used last.", """{"k":"sys","what":"switcher"}"""),
        // system
        e("sys.lock", "system", "Lock screen", "Locks this computer.", """{"k":"sys","what":"lock"}"""),
        e("sys.sleep", "system", "Sleep", "Puts this computer to sleep.", """{"k":"sys","what":"sleep"}"""),
        e("sys.screenshot", "system", "Screenshot", "Takes a screenshot of the whole screen.", """{"k":"sys","what":"screenshot"}"""),
        e("sys.shotarea", "system", "Screenshot of a selection", "Starts a screenshot of a part of the screen you select.", """{"k":"sys","what":"shotarea"}"""),
        e("sys.dnd", "system", "Do Not Disturb", "Toggles notification banners.", """{"k":"sys","what":"dnd"}""", "dnd"),
        // things to open
        e("app", "open", "Open app", "Opens an app on this computer, or brings it to the front.", """{"k":"app","id":"","name":""}"""),
        e("url", "open", "Open website", "Opens a web address in the default browser.", """{"k":"url","url":""}"""),
        e("open", "files", "Open file or folder", "Opens a file in its app, or a folder in the file manager.", """{"k":"open","path":""}""", f = "local"),
        e("script", "files", "Run script",
            "Runs a script file you saved, as a double-click in Finder would: save it as a .command file. / " +
                "Runs a script file you saved (.bat or .cmd), as a double-click in File Explorer would. / " +
                "Runs a script file you saved, as a double-click in the file manager would. Make it executable first.",
            """{"k":"script","path":""}""", f = "local"),
        // clipboard
        e("clip.copy", "clipboard", "Copy", "Copies the selection.", """{"k":"clip","what":"copy"}"""),
        e("clip.cut", "clipboard", "Cut", "Cuts the selection.", """{"k":"clip","what":"cut"}"""),
        e("clip.paste", "clipboard", "Paste", "Pastes the clipboard.", """{"k":"clip","what":"paste"}"""),
        e("clip.send", "clipboard", "Send clipboard to the phone", "Sends what is copied on this computer to the device’s clipboard.", """{"k":"clip","what":"send"}"""),
        // widgets
        e("widget.clock", "widgets", "Clock", "The time and date, on the device.", """{"k":"widget","what":"clock"}""", f = "wide device"),
        e("widget.media", "widgets", "Media player", "What is playing on this computer, with play, pause and skip.", """{"k":"widget","what":"media"}""", f = "wide device"),
        e("widget.cpu", "widgets", "CPU", "How busy this computer’s processor is, live.", """{"k":"widget","what":"cpu"}""", "perf", "device"),
        e("widget.ram", "widgets", "Memory", "How much of this computer’s memory is in use, live.", """{"k":"widget","what":"ram"}""", "perf", "device"),
        e("widget.temp", "widgets", "Temperature", "How hot this computer’s processor is, live.", """{"k":"widget","what":"temp"}""", "temp", "device"),
        // deck navigation
        e("nav.page", "deck", "Go to page", "Opens another page of this space.", """{"k":"nav","what":"page","to":""}""", f = "device"),
        e("nav.space", "deck", "Go to space", "Opens another space.", """{"k":"nav","what":"space","to":""}""", f = "device"),
        e("nav.next", "deck", "Next page", "Opens the next page.", """{"k":"nav","what":"next"}""", f = "device"),
        e("nav.prev", "deck", "Previous page", "Opens the previous page.", """{"k":"nav","what":"prev"}""", f = "device"),
        e("nav.nextspace", "deck", "Next space", "Opens the next space.", """{"k":"nav","what":"nextspace"}""", f = "device"),
        e("nav.prevspace", "deck", "Previous space", "Opens the previous space.", """{"k":"nav","what":"prevspace"}""", f = "device"),
        e("none", "deck", "Label only", "A tile that does nothing, for a heading or a gap.", """{"k":"none"}""", f = "device"),
    )

    // Symbol outlines on a 24 by 24 grid, one path each. Each is built into a
    // vector on first use and cached by name.
    private val PATHS: Map<String, String> = mapOf(
        // media
        "play" to "M8 5.5v13l10.5-6.5z",
        "pause" to "M8 5.5v13M16 5.5v13",
        "next" to "M6 6l8.5 6L6 18zM18 6v12",
        "prev" to "M18 6l-8.5 6L18 18zM6 6v12",
        "stop" to "M7 7h10v10H7z",
        // sound
        "volume" to "M4 9.5h3.5L12 5.5v13l-4.5-4H4zM15.5 9a4 4 0 0 1 0 6M18 6.5a7.5 7.5 0 0 1 0 11",
        "volumeDown" to "M4 9.5h3.5L12 5.5v13l-4.5-4H4zM15.5 9a4 4 0 0 1 0 6",
        "mute" to "M4 9.5h3.5L12 5.5v13l-4.5-4H4zM16 9.5l5 5M21 9.5l-5 5",
        "mic" to "M12 3.5a3 3 0 0 1 3 3v5a3 3 0 0 1-6 0v-5a3 3 0 0 1 3-3zM6 11.5a6 6 0 0 0 12 0M12 17.5v3M9 20.5h6",
        "micOff" to "M15 10V6.5a3 3 0 0 0-5.6-1.5M9 9v2.5a3 3 0 0 0 4.7 2.5M6 11.5a6 6 0 0 0 9.6 4.8M18 11.5a6 6 0 0 1-.5 2.3M12 17.5v3M9 20.5h6M4 4l16 16",
        "speaker" to "M7 3.5h10a1 1 0 0 1 1 1v15a1 1 0 0 1-1 1H7a1 1 0 0 1-1-1v-15a1 1 0 0 1 1-1zM12 7.5h.01M12 11a3.5 3.5 0 1 1 0 7 3.5 3.5 0 0 1 0-7z",
        "headphones" to "M4 15v-3a8 8 0 0 1 16 0v3M4 15h3v5H5a1 1 0 0 1-1-1zM20 15h-3v5h2a1 1 0 0 0 1-1z",
        "bluetooth" to "M7 7.5l10 9-5 4.5v-18l5 4.5-10 9",
        // display
        "sun" to "M12 8a4 4 0 1 1 0 8 4 4 0 0 1 0-8zM12 2.5v2M12 19.5v2M2.5 12h2M19.5 12h2M5.3 5.3l1.4 1.4M17.3 17.3l1.4 1.4M5.3 18.7l1.4-1.4M17.3 6.7l1.4-1.4",
        "sunDim" to "M12 9a3 3 0 1 1 0 6 3 3 0 0 1 0-6zM12 5h.01M12 19h.01M5 12h.01M19 12h.01M7 7h.01M17 17h.01M7 17h.01M17 7h.01",
        "moon" to "M19.5 14.5A8 8 0 0 1 9.5 4.5a8 8 0 1 0 10 10z",
        // machine
        "clock" to "M12 3a9 9 0 1 1 0 18 9 9 0 0 1 0-18zM12 7v5l3.5 2",
        "cpu" to "M7 7h10v10H7zM10 10h4v4h-4zM9.5 4v3M14.5 4v3M9.5 17v3M14.5 17v3M4 9.5h3M4 14.5h3M17 9.5h3M17 14.5h3",
        "memory" to "M3.5 7.5h17v8h-17zM7 10.5v2M10.5 10.5v2M14 10.5v2M17.5 10.5v2M6 15.5v3M18 15.5v3",
        "thermo" to "M10 14.5V5a2 2 0 0 1 4 0v9.5a4 4 0 1 1-4 0zM12 9v7.5",
        "lock" to "M6.5 10.5h11a1 1 0 0 1 1 1v8a1 1 0 0 1-1 1h-11a1 1 0 0 1-1-1v-8a1 1 0 0 1 1-1zM8.5 10.5v-3a3.5 3.5 0 0 1 7 0v3",
        "sleep" to "M20 13.5A8 8 0 1 1 10.5 4a6.5 6.5 0 0 0 9.5 9.5zM15 4h4l-4 4h4",
        "power" to "M12 3v8M6.8 6.5a7.5 7.5 0 1 0 10.4 0",
        // windows
        "desktop" to "M3.5 4.5h17a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1h-17a1 1 0 0 1-1-1v-10a1 1 0 0 1 1-1zM9 20.5h6M12 16.5v4",
        "windows" to "M3.5 4.5h7v6h-7zM13.5 4.5h7v6h-7zM3.5 13.5h7v6h-7zM13.5 13.5h7v6h-7z",
        "switcher" to "M4 7.5h13M13.5 4l3.5 3.5-3.5 3.5M20 16.5H7M10.5 13L7 16.5l3.5 3.5",
        // capture
        "camera" to "M4 7.5h3l1.5-2.5h7L17 7.5h3a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1v-10a1 1 0 0 1 1-1zM12 10a3.5 3.5 0 1 1 0 7 3.5 3.5 0 0 1 0-7z",
        "crop" to "M6.5 2.5v14a1 1 0 0 0 1 1h14M2.5 6.5h14a1 1 0 0 1 1 1v14",
        // keyboard and text
        "keyboard" to "M3.5 6.5h17a1 1 0 0 1 1 1v9a1 1 0 0 1-1 1h-17a1 1 0 0 1-1-1v-9a1 1 0 0 1 1-1zM6.5 10h.01M10 10h.01M14 10h.01M17.5 10h.01M8 14h8",
        "command" to "M9 9h6v6H9zM9 9V6.5A2.5 2.5 0 1 0 6.5 9zM15 9V6.5A2.5 2.5 0 1 1 17.5 9zM9 15v2.5A2.5 2.5 0 1 1 6.5 15zM15 15v2.5a2.5 2.5 0 1 0 2.5-2.5z",
        "text" to "M5 6.5V5h14v1.5M12 5v14M9.5 19h5",
        "macro" to "M4 6.5h9M4 12h9M4 17.5h9M16 5l4 4-4 4",
        // things
        "globe" to "M12 3a9 9 0 1 1 0 18 9 9 0 0 1 0-18zM3 12h18M12 3c2.5 2.6 3.8 5.6 3.8 9s-1.3 6.4-3.8 9c-2.5-2.6-3.8-5.6-3.8-9S9.5 5.6 12 3z",
        "app" to "M5.5 3.5h13a2 2 0 0 1 2 2v13a2 2 0 0 1-2 2h-13a2 2 0 0 1-2-2v-13a2 2 0 0 1 2-2zM8.5 12h7M12 8.5v7",
        "folder" to "M3.5 6.5a1 1 0 0 1 1-1h5l2 2.5h8a1 1 0 0 1 1 1v9.5a1 1 0 0 1-1 1h-15a1 1 0 0 1-1-1z",
        "terminal" to "M3.5 4.5h17a1 1 0 0 1 1 1v13a1 1 0 0 1-1 1h-17a1 1 0 0 1-1-1v-13a1 1 0 0 1 1-1zM7 9.5l3 2.5-3 2.5M12.5 15h4.5",
        // clipboard
        "copy" to "M9 8.5h10a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1v-10a1 1 0 0 1 1-1zM16 8.5v-3a1 1 0 0 0-1-1H5a1 1 0 0 0-1 1v10a1 1 0 0 0 1 1h3",
        "cut" to "M6.5 14.5a2.5 2.5 0 1 1 0 5 2.5 2.5 0 0 1 0-5zM17.5 14.5a2.5 2.5 0 1 1 0 5 2.5 2.5 0 0 1 0-5zM8.5 15.5L18 4M15.5 15.5L6 4",
        "paste" to "M9 4.5H6.5a1 1 0 0 0-1 1v14a1 1 0 0 0 1 1h11a1 1 0 0 0 1-1v-14a1 1 0 0 0-1-1H15M9 3.5h6v3H9zM9 12h6M9 15.5h4",
        "send" to "M20.5 3.5l-17 7 7 3 3 7zM10.5 13.5l10-10",
        // arrow and shape
        "left" to "M19 12H5M11 6l-6 6 6 6",
        "right" to "M5 12h14M13 6l6 6-6 6",
        "up" to "M12 19V5M6 11l6-6 6 6",
        "down" to "M12 5v14M6 13l6 6 6-6",
        "maximize" to "M4 9V4h5M20 9V4h-5M4 15v5h5M20 15v5h-5",
        "minimize" to "M5 18.5h14",
        "display" to "M3.5 4.5h17a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1h-17a1 1 0 0 1-1-1v-10a1 1 0 0 1 1-1zM8 20.5h8",
        "grid" to "M4 4h6.5v6.5H4zM13.5 4H20v6.5h-6.5zM4 13.5h6.5V20H4zM13.5 13.5H20V20h-6.5z",
        // decoration
        "star" to "M12 3.5l2.6 5.4 5.9.8-4.3 4.1 1 5.8-5.2-2.8-5.2 2.8 1-5.8-4.3-4.1 5.9-.8z",
        "bolt" to "M13 2.5L5 13.5h6l-1 8 8-11h-6z",
        "bell" to "M6 16.5V11a6 6 0 0 1 12 0v5.5l1.5 2h-15zM10 20.5a2 2 0 0 0 4 0",
        "bellOff" to "M8.5 5.6A6 6 0 0 1 18 11v4M6 11v5.5l-1.5 2H17M10 20.5a2 2 0 0 0 4 0M4 4l16 16",
        // label only
        "none" to "M6.5 12h11",
    )

    /**
     * Maps a symbol name to its built vector. Only symbol writes to this map, and only for names
     * found in PATHS, so it holds at most one vector per PATHS key. It is a plain HashMap with no
     * locking of its own.
     */
    private val cache = HashMap<String, ImageVector>()

    /** the symbol names offered for a tile */
    val SYMBOLS: List<String> = listOf(
        "play", "pause", "next", "prev", "stop", "volume", "volumeDown", "mute", "mic", "micOff",
        "speaker", "headphones", "bluetooth", "sun", "sunDim", "moon", "clock", "cpu", "memory",
        "thermo", "lock", "sleep", "power", "desktop", "windows", "switcher", "camera", "crop",
        "keyboard", "command", "text", "macro", "globe", "app", "folder", "terminal", "copy", "cut",
        "paste", "send", "left", "right", "up", "down", "maximize", "minimize", "display", "grid",
        "star", "bolt", "bell", "bellOff",
    )

    /**
     * The viewport is 24 by 24 units, matching the grid the PATHS outlines are drawn on, and it is
     * shown at 24 dp. Every path is stroked 1.8 units wide with round caps and joins. Those round
     * caps turn a 0.01-long segment, such as each "h.01" in "sunDim", into a visible dot. A fill
     * is added only when filled is true, so open outlines such as the two lines of "pause" stay as
     * lines.
     */
    private fun icon(name: String, d: String, filled: Boolean): ImageVector = ImageVector.Builder(
        name, 24.dp, 24.dp, 24f, 24f,
    ).addPath(
        PathParser().parsePathString(d).toNodes(),
        fill = if (filled) SolidColor(Color.Black) else null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

    /** a named vector drawn on a visible tile, null for a name not in the set */
    fun symbol(name: String): ImageVector? = PATHS[name]?.let {
        // Each vector is built on the first request for its name and reused afterwards. Only
        // "play" and "stop" are filled; each is a closed triangle or square. "none" is not in
        // SYMBOLS but is in PATHS, so symbol("none") still returns the short dash that symbolOf
        // gives for label tiles and for "win" "close".
        cache.getOrPut(name) { icon(name, it, filled = name == "play" || name == "stop") }
    }

    /** the default symbol for an action */
    fun symbolOf(a: JSONObject?): String {
        // This is "" when there is no action or no "what", which sends each nested when below to
        // its else branch.
        val what = a?.optString("what").orEmpty()
        // A null action returns "none" at once. An action without "k" yields "" from optString and
        // also ends at "none". For example, {"k":"volume","what":"toggle"} gives "mute",
        // {"k":"mic","what":"toggle"} gives "micOff" (only "unmute" shows "mic"), and
        // {"k":"win","what":"tl"} gives "grid".
        return when (a?.optString("k") ?: return "none") {
            "media" -> when (what) {
                "next" -> "next"; "prev" -> "prev"; "stop" -> "stop"; else -> "play"
            }
            "volume" -> when (what) { "mute", "toggle" -> "mute"; "down" -> "volumeDown"; else -> "volume" }
            "mic" -> if (what == "unmute") "mic" else "micOff"
            "slider" -> when (what) { "bright" -> "sun"; "mic" -> "mic"; else -> "volume" }
            "sys" -> when (what) {
                "lock" -> "lock"; "sleep" -> "sleep"; "shotarea" -> "crop"
                "screenshot" -> "camera"; "darkmode" -> "moon"; "desktop" -> "desktop"
                "switcher" -> "switcher"; "overview" -> "windows"; "dnd" -> "bellOff"
                "screenoff" -> "display"; else -> "lock"
            }
            "bt" -> "bluetooth"
            "bright" -> if (what == "down") "sunDim" else "sun"
            "win" -> when (what) {
                "max", "full" -> "maximize"; "min" -> "minimize"; "close" -> "none"
                "left" -> "left"; "right" -> "right"; "top" -> "up"; "bottom" -> "down"
                "nextdisplay" -> "display"
                "tl", "tr", "bl", "br", "third1", "third2", "third3", "center" -> "grid"
                else -> "left"
            }
            "app" -> "app"
            "url" -> "globe"
            "open" -> "folder"
            "script" -> "terminal"
            "keys" -> "command"
            "text" -> "text"
            "clip" -> when (what) {
                "copy" -> "copy"; "cut" -> "cut"; "paste" -> "paste"; "send" -> "send"; else -> "copy"
            }
            "widget" -> when (what) {
                "clock" -> "clock"; "cpu" -> "cpu"; "ram" -> "memory"; "temp" -> "thermo"
                "media" -> "play"; else -> "clock"
            }
            "macro" -> "macro"
            "nav" -> when (what) {
                "next" -> "right"; "prev" -> "left"; "nextspace" -> "down"; "prevspace" -> "up"
                "space" -> "windows"; else -> "grid"
            }
            "output" -> "speaker"
            "input" -> "mic"
            else -> "none"
        }
    }

    /** finds the entry a saved action came from, so a tile can be read as a function */
    fun entry(a: JSONObject?): Entry? {
        // With no action there is nothing to match, so no entry is found.
        if (a == null) return null
        // A missing "k" gives "". No shown entry has an empty kind, so such an action finds
        // nothing.
        val k = a.optString("k")
        // The first entry in list order wins. An entry with a "what" must match the saved "what"
        // exactly, while one without accepts any. So {"k":"volume","what":"set","level":30} finds
        // "volume.set" despite the extra field, {"k":"keys","combo":"cmd+c"} finds "keys", and
        // {"k":"media","what":"rewind"} finds nothing and returns null.
        return ENTRIES.firstOrNull { it.k == k && (it.what == null || it.what == a.optString("what")) }
    }

    /** null when the function can be offered on the paired machine, else the reason it
     *  cannot. A capability missing from [caps] is treated as present. */
    fun available(e: Entry, caps: JSONObject?, platform: String): String? {
        // Entries that need nothing are always offered. So is everything while no capability
        // report is at hand.
        if (e.needs.isEmpty() || caps == null) return null
        // A missing key defaults to true, so a capability the report does not mention counts as
        // present. Only a value that reads as false makes the function unavailable.
        if (caps.optBoolean(e.needs, true)) return null
        // The reason depends on both the platform and the exact capability. "win.top" needs
        // "windows", so with {"windows":false} on "linux" it reads "Not on Wayland". "win.left"
        // needs "win", so with {"win":false} on "linux" it gets the general "Not on this
        // computer".
        return when {
            // Any platform other than "linux" that lacks "screenoff" falls through to the general
            // reason.
            platform == "linux" && e.needs == "screenoff" -> "Not on Linux"
            // This applies only to entries whose needs is "windows", which are the window moves
            // other than the halves left and right, "max", "min", "nextdisplay" and "close".
            platform == "linux" && e.needs == "windows" -> "Not on Wayland"
            // Only "sys.dnd" needs "dnd". On "win" or "linux", a false "dnd" gives the general
            // reason.
            platform == "mac" && e.needs == "dnd" -> "macOS has no switch for apps"
            else -> "Not on this computer"
        }
    }

}
