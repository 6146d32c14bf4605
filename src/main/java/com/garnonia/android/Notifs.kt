package com.garnonia.android

import android.app.ActivityManager
import android.app.Notification
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat

/**
 * The phone's notifications on the computer: each one posted ("notif") and taken away
 * ("notif.gone"), from the apps chosen on the Notifications page, either as a block list
 * (every app but those switched off) or an allow list (only those switched on).
 */
class Notifs(core: Core) : Feature(core) {
    /** Keys sent in this session, with their post time, so a repost of the same one goes once. */
    private val recent = RecentNotifs()

    /** Notification access exists on this phone (low-RAM phones have none). */
    val supported: Boolean get() = !core.ctx.getSystemService(ActivityManager::class.java).isLowRamDevice

    /** The user granted GarnoNia notification access. */
    val hasAccess: Boolean
        get() = core.ctx.packageName in NotificationManagerCompat.getEnabledListenerPackages(core.ctx)

    /** Allow list instead of block list. */
    var allowMode: Boolean
        get() = core.store.flag("notifs.allow", false)
        set(v) { core.store.setFlag("notifs.allow", v); core.changed() }

    /** The apps switched on (allow list) or off (block list). */
    private val listKey get() = if (allowMode) "notifs.on" else "notifs.off"

    fun sends(pkg: String): Boolean = (pkg in core.store.prefsSet(listKey)) == allowMode

    fun setSends(pkg: String, on: Boolean) = setAll(listOf(pkg), on)

    fun setAll(pkgs: List<String>, on: Boolean) {
        val set = core.store.prefsSet(listKey)
        core.store.setPrefsSet(listKey, if (on == allowMode) set + pkgs else set - pkgs.toSet())
        core.changed()
    }

    /** From NotifListener: a notification was posted or updated. */
    fun posted(sbn: StatusBarNotification) {
        val pkg = sbn.packageName
        val n = sbn.notification
        // Our own, ongoing ones (music, calls, transfers) and group summaries are not messages.
        if (!core.moduleOn("notifications") || pkg == core.ctx.packageName || sbn.isOngoing ||
            n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = (n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: n.extras.getCharSequence(Notification.EXTRA_TEXT))?.toString() ?: ""
        if (title.isEmpty() && text.isEmpty()) return
        // Apps that have sent notifications come first in the Apps card.
        val seen = core.store.prefsSet("notifs.apps")
        if (pkg !in seen) core.store.setPrefsSet("notifs.apps", seen + pkg)
        if (!sends(pkg) || recent[sbn.key] == sbn.postTime) return
        recent[sbn.key] = sbn.postTime
        val app = runCatching {
            core.ctx.packageManager.let { it.getApplicationLabel(it.getApplicationInfo(pkg, 0)).toString() }
        }.getOrDefault(pkg)
        core.history.addNotif(title, text, app)
        core.send(msg("notif", "key" to sbn.key, "pkg" to pkg, "app" to app,
            "title" to title, "text" to text, "at" to sbn.postTime))
    }

    /** From NotifListener: a notification went away; the computer drops it too if it has it. */
    fun removed(sbn: StatusBarNotification) {
        if (recent.remove(sbn.key) != null) core.send(msg("notif.gone", "key" to sbn.key))
    }

    override fun onClosed() = recent.clear()
}
