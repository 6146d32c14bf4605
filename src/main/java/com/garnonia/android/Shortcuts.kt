/*
 * Keeps one dynamic share shortcut, for the computer that sent the latest welcome, labelled with
 * that computer's name. onWelcome clears all dynamic shortcuts before pushing the new one, so only
 * the current host remains, and onClosed clears them all. Any failure from the shortcut manager is
 * swallowed by runCatching.
 */
package com.garnonia.android

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/** Share-sheet direct target for the current computer: replaced on
 * each welcome and removed when the connection closes. */
class Shortcuts(core: Core) : Feature(core) {
    private val category = "com.garnonia.android.SHARE_TARGET"

    override fun onWelcome(host: Host) {
        runCatching {
            // The id includes host.id, so each computer gets a distinct shortcut id.
            val info = ShortcutInfoCompat.Builder(core.ctx, "send-${host.id}")
                .setShortLabel(host.name)
                .setLongLabel(tr("Send to {name}", "name" to host.name))
                .setIcon(IconCompat.createWithResource(core.ctx, R.mipmap.ic_launcher))
                .setCategories(setOf(category))
                .setLongLived(true)
                .setIntent(Intent(core.ctx, MainActivity::class.java).setAction(Intent.ACTION_VIEW))
                .build()
            // Removing first keeps a shortcut for a previous computer from staying in the share
            // sheet.
            ShortcutManagerCompat.removeAllDynamicShortcuts(core.ctx)
            ShortcutManagerCompat.pushDynamicShortcut(core.ctx, info)
        }
    }

    override fun onClosed() {
        runCatching { ShortcutManagerCompat.removeAllDynamicShortcuts(core.ctx) }
    }
}
