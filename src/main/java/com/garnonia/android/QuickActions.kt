/*
 * Keeps the user's choice of notification buttons as a comma-separated preference and turns it
 * into Notification actions. chosen reads that preference, falling back to DEFAULT only when it is
 * unset, dropping unknown ids and capping the list at MAX. set edits the list and writes it back,
 * and actions maps each chosen id to either a Notify action or an activity PendingIntent. An empty
 * selection is stored as "none", which matches no id, so it reads back as an empty list rather
 * than the defaults.
 */
package com.garnonia.android

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * The quick-action buttons that accompany the status notification — user-chosen, up to [MAX],
 * defaulting to three. None at all is a valid choice.
 */
object QuickActions {
    const val MAX = 3

    class Btn(val id: String, val label: String, val hint: String)

    private val DEFAULT = listOf("clip", "disconnect", "exit")

    /**
     * The list is rebuilt on every access, so each label and hint goes through tr again whenever
     * it is read.
     */
    val ALL: List<Btn> get() = listOf(
        Btn("clip",      tr("Send clipboard"), tr("Sends this phone\u2019s clipboard to the computer")),
        Btn("files",     tr("Send files"),     tr("Opens the file picker")),
        Btn("remote",    tr("Touchpad"),       tr("Opens the Remote\u2019s touchpad and keyboard")),
        Btn("media",     tr("Play/Pause"),     tr("Media playing on the computer")),
        Btn("ring",      tr("Ring computer"),  tr("Plays a sound on the computer")),
        Btn("lock",      tr("Lock computer"),  tr("Locks the computer\u2019s screen")),
        Btn("disconnect",tr("Disconnect"),     tr("Ends the connection")),
        Btn("exit",      tr("Exit"),           tr("Closes GarnoNia until it\u2019s opened again")))

    /** Selected ids, in display order, capped at [MAX]. */
    fun chosen(core: Core): List<String> {
        val raw = core.store.prefsString("notif.buttons", "")   // unset → the defaults
        if (raw.isEmpty()) return DEFAULT
        /**
         * Unknown ids are dropped before the cap; for example "lock,foo,ring,clip,exit" yields
         * lock, ring and clip.
         */
        return raw.split(',').filter { id -> ALL.any { it.id == id } }.take(MAX)
    }

    /** The pref string itself. */
    fun key(core: Core): String = core.store.prefsString("notif.buttons", "")

    /** Toggle one on or off. Refuses (returns false) once [MAX] are already on. */
    fun set(core: Core, id: String, on: Boolean): Boolean {
        // Starting from chosen means the first edit writes the defaults out explicitly and
        // discards unknown ids.
        var picked = chosen(core)
        if (on) {
            if (id !in picked) {
                // Turning on an id that is already picked skips this check and still succeeds.
                if (picked.size >= MAX) return false
                picked = picked + id
            }
        } else picked = picked - id
        // Writing "none" instead of an empty string keeps a cleared selection from being read back
        // as unset.
        core.store.setPrefsString("notif.buttons", picked.joinToString(",").ifEmpty { "none" })
        core.changed()
        return true
    }

    /** The selected buttons as notification actions. `clip`, `files` and `remote` open an Activity. */
    fun actions(ctx: Context, core: Core): List<Notification.Action> = chosen(core).mapNotNull { id ->
        val label = ALL.first { it.id == id }.label
        // An unmatched id yields null, and mapNotNull drops it; each branch uses its own request
        // code.
        when (id) {
            "disconnect" -> Notify.action(ctx, "com.garnonia.android.DISCONNECT", 12)
            "exit"       -> Notify.action(ctx, "com.garnonia.android.EXIT", 15)
            "media"      -> Notify.action(ctx, "com.garnonia.android.PC_MEDIA", 33, "toggle")
            "lock"       -> Notify.action(ctx, "com.garnonia.android.LOCK_PC", 35)
            "ring"       -> Notify.action(ctx, "com.garnonia.android.RING_PC", 34)
            "clip"       -> activity(ctx, 30, Intent(ctx, ClipActivity::class.java))
            "files"      -> activity(ctx, 31, Intent(ctx, PickActivity::class.java))
            "remote"     -> activity(ctx, 32, Intent(ctx, RemoteActivity::class.java).putExtra("mode", "pad"))
            else -> null
        }?.let { Notification.Action.Builder(null, label, it).build() }
    }

    /**
     * NEW_TASK lets the activity start from a notification, and FLAG_UPDATE_CURRENT replaces the
     * extras of a matching PendingIntent.
     */
    fun activity(ctx: Context, req: Int, i: Intent): PendingIntent = PendingIntent.getActivity(
        ctx, req, i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
