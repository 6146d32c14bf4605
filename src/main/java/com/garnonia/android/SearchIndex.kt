package com.garnonia.android

/** The settings search index. Titles are English and pass through the app language's `tr()` when
 *  rendered; `k` is the hand-picked aliases, resolved with the built-in synonym map and stop words. */
object SearchIndex {
    /** `page` names the settings page an entry belongs to; `dir` is its direction ("p2c", "c2p" or ""). */
    class Entry(val en: String, val title: () -> String, val k: String, val page: String, val dir: String)

    /** Aliases help the search find an entry by a synonym; they are words a user might actually type. */
    val ENTRIES: List<Entry> = listOf(
        // Sound
        Entry("Play the computer’s sound on the phone", { tr("Play the computer’s sound on the phone") },
            "share pc audio to phone, computer sound on phone, listen to laptop on mobile, speaker, music, stream audio, headphones", "Sound", "c2p"),
        Entry("Play the phone’s sound on the computer", { tr("Play the phone’s sound on the computer") },
            "phone audio on pc, mobile sound on computer, share phone audio, music from phone, speakers", "Sound", "p2c"),
        Entry("Use the phone as a microphone", { tr("Use the phone as a microphone") },
            "phone mic on pc, share mic, microphone, voice, talk, call", "Sound", "p2c"),
        Entry("Switch the computer’s sound output", { tr("Switch the computer’s sound output") },
            "audio output, speakers, headphones, change output, default device", "Deck", ""),

        // Screen
        Entry("See the phone’s screen on the computer", { tr("See the phone’s screen on the computer") },
            "mirror phone, phone screen on pc, cast phone, share phone screen, scrcpy, control phone", "Screen", "p2c"),
        Entry("See the computer’s screen on the phone", { tr("See the computer’s screen on the phone") },
            "view pc, remote desktop, computer screen on phone, control computer, vnc, share screen", "Screen", "c2p"),

        // Keyboard & Remote
        Entry("Type on the other computer", { tr("Type on the other computer") },
            "keyboard, type, typing, keys, layout", "Keyboard", ""),
        Entry("Use the phone as a touchpad", { tr("Use the phone as a touchpad") },
            "phone as mouse, trackpad, touchpad, remote control, pointer, air mouse", "Remote", "p2c"),
        Entry("Air mouse", { tr("Air mouse") }, "gyro, point phone, motion, wave, laser, pointer", "Remote", "p2c"),
        Entry("Present slides", { tr("Present slides") },
            "presentation, slides, powerpoint, keynote, clicker, laser pointer, next slide", "Remote", "p2c"),
        Entry("Gamepad", { tr("Gamepad") }, "game controller, joystick, play games, xbox", "Remote", "p2c"),

        // Deck
        Entry("Deck: buttons on the phone for the computer", { tr("Deck: buttons on the phone for the computer") },
            "stream deck, macro, shortcuts, buttons, tiles, launcher, hotkeys", "Deck", "p2c"),
        Entry("Open the Deck", { tr("Open the Deck") }, "deck full screen, stream deck, buttons", "Deck", ""),
        Entry("Snap windows from the phone", { tr("Snap windows from the phone") },
            "window layout, tile windows, arrange windows, split screen, snap", "Deck", "p2c"),

        // Clipboard
        Entry("Shared clipboard", { tr("Shared clipboard") },
            "copy paste, copy on phone paste on pc, universal clipboard, clipboard sync", "Clipboard", ""),
        Entry("Clipboard history", { tr("Clipboard history") },
            "copied before, recent copies, paste history, past clips", "Clipboard", ""),
        Entry("Keep history, encrypted", { tr("Keep history, encrypted") },
            "save clipboard history, save notifications history, remember, keep, encrypted, restart", "Clipboard", ""),

        // Notifications
        Entry("Phone notifications on the computer", { tr("Phone notifications on the computer") },
            "notifications on pc, alerts, mirror notifications, messages on computer", "Notifications", "p2c"),
        Entry("Computer notifications on the phone", { tr("Computer notifications on the phone") },
            "pc notifications on phone, alerts", "Notifications", "c2p"),
        Entry("Notification history", { tr("Notification history") },
            "past notifications, missed, old alerts, history", "Notifications", ""),

        // Files
        Entry("Send files", { tr("Send files") },
            "send file, transfer, share file, airdrop, drag and drop, upload, photos to pc", "Files", ""),
        Entry("Received files", { tr("Received files") },
            "downloads, where are files, received folder, save to", "Files", ""),
        Entry("Browse the phone’s storage", { tr("Browse the phone’s storage") },
            "phone files, file manager, storage, copy from phone, sd card", "FileAccess", "p2c"),
        Entry("Phone photos on the computer", { tr("Phone photos on the computer") },
            "gallery, pictures, videos, copy photos", "Photos", "p2c"),

        // Camera
        Entry("Use the phone as a webcam", { tr("Use the phone as a webcam") },
            "phone camera on pc, webcam, video call, zoom, share camera, virtual camera", "Camera", "p2c"),
        Entry("Use the computer’s camera on the phone", { tr("Use the computer’s camera on the phone") },
            "pc camera on phone, webcam", "Camera", "c2p"),

        // Phone
        Entry("Calls on the computer", { tr("Calls on the computer") },
            "answer calls on pc, phone calls, dial, ringing", "Calls", "p2c"),
        Entry("Text messages on the computer", { tr("Text messages on the computer") },
            "sms, texts, whatsapp, chat, send message", "Messages", "p2c"),
        Entry("What’s playing on the computer", { tr("What’s playing on the computer") },
            "media controls, play pause, music, spotify, volume, next track", "Media", "c2p"),

        // Rezume
        Entry("Pick up where you left off", { tr("Pick up where you left off") },
            "rezume, continue, handoff, resume, tabs, documents", "Rezume", ""),

        // Overview and connection
        Entry("Shortcuts on the Overview", { tr("Shortcuts on the Overview") },
            "quick actions, tiles, home buttons, add shortcut, rows", "Overview", ""),
        Entry("Pair a device", { tr("Pair a device") },
            "pair, connect, add phone, add computer, qr code, link, setup", "Connection", ""),
        Entry("Connect over Bluetooth or Wi-Fi Direct", { tr("Connect over Bluetooth or Wi-Fi Direct") },
            "no wifi, offline, bluetooth, wifi direct, hotspot, cable, usb", "Connection", ""),
        Entry("Wake the other computer", { tr("Wake the other computer") },
            "wake on lan, turn on, sleep, power", "Overview", ""),
        Entry("Lock or sleep the computer", { tr("Lock or sleep the computer") },
            "lock screen, sleep, shut down, restart, power", "Overview", ""),

        // General
        Entry("Language", { tr("Language") },
            "language, translate, english, russian, turkish, chinese, portuguese", "General", ""),
        Entry("Dark mode", { tr("Dark mode") }, "theme, appearance, light, dark, look", "General", ""),
        Entry("Accent colour", { tr("Accent colour") }, "color, accent, tint, look, appearance", "General", ""),
        Entry("Arrange the pages", { tr("Arrange the pages") },
            "sidebar order, bottom bar, reorder, customize tabs, arrange, move tabs", "General", ""),
        Entry("Modules: turn pages off", { tr("Modules: turn pages off") },
            "modules, hide pages, disable features, lighter", "General", ""),
        Entry("Run in the background", { tr("Run in the background") },
            "background, battery, stay connected, keep running", "General", ""),
        Entry("Battery and performance", { tr("Battery and performance") },
            "battery saver, power, prioritize performance, ping, idle", "General", ""),
        Entry("Permissions", { tr("Permissions") },
            "allow, access, privacy, accessibility, screen recording, permission", "General", ""),
        Entry("Device name", { tr("Device name") }, "rename, name, computer name, phone name", "General", ""),
        Entry("Software update", { tr("Software update") },
            "update, new version, upgrade, release, download", "About", ""),
        Entry("Help and feedback", { tr("Help and feedback") },
            "report bug, support, github, issue, contact, version", "About", "")
    )

    /** Synonym → canonical English stem. */
    val SYN: Map<String, String> = mapOf(
        "pc" to "computer", "laptop" to "computer", "desktop" to "computer", "mac" to "computer",
        "macbook" to "computer", "linux" to "computer", "computers" to "computer",
        "mobile" to "phone", "android" to "phone", "iphone" to "phone", "cell" to "phone",
        "smartphone" to "phone", "tablet" to "phone", "ipad" to "phone", "phones" to "phone",
        "sound" to "audio", "music" to "audio", "speaker" to "audio", "speakers" to "audio",
        "volume" to "audio", "hear" to "audio", "listen" to "audio",
        "mic" to "microphone", "microphones" to "microphone",
        "cam" to "camera", "webcam" to "camera",
        "display" to "screen", "monitor" to "screen", "screens" to "screen",
        "mirror" to "mirror", "mirroring" to "mirror", "cast" to "mirror", "casting" to "mirror",
        "send" to "share", "sharing" to "share", "stream" to "share", "streaming" to "share",
        "transfer" to "share", "sync" to "share", "shared" to "share",
        "copy" to "clipboard", "paste" to "clipboard", "copied" to "clipboard", "clip" to "clipboard",
        "clips" to "clipboard",
        "notification" to "notifications", "notif" to "notifications", "notifs" to "notifications",
        "alert" to "notifications", "alerts" to "notifications",
        "file" to "files", "document" to "files", "documents" to "files", "folder" to "files",
        "mouse" to "pointer", "cursor" to "pointer", "trackpad" to "pointer", "touchpad" to "pointer",
        "sms" to "messages", "text" to "messages", "texts" to "messages", "message" to "messages",
        "photo" to "photos", "picture" to "photos", "pictures" to "photos", "image" to "photos",
        "images" to "photos", "gallery" to "photos",
        "colour" to "color", "theme" to "look", "appearance" to "look",
        "settings" to "setting", "options" to "setting", "preferences" to "setting"
    )

    /** Stop words that add nothing to matching. */
    val STOP: Set<String> = setOf(
        "the", "a", "an", "to", "on", "onto", "my", "this", "that", "of", "for", "from",
        "in", "into", "with", "and", "or", "how", "i", "me", "do", "can", "want",
        "is", "it", "its", "use", "using", "make", "set", "turn", "get", "your",
        "here", "there", "what", "where", "which", "be", "at", "as", "by"
    )

    /** Prepositions that introduce a destination. */
    val TO: Set<String> = setOf("to", "on", "onto", "into", "at")

    /** Words that can stand between such a preposition and the side it names: "on the phone". */
    val ARTICLES: Set<String> = setOf("the", "a", "an", "my", "your", "this", "that")

    /** Generic words that carry little weight on their own. */
    val LIGHT: Set<String> = setOf("share", "computer", "phone", "see", "open", "play", "other")
}
