package com.garnonia.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

/**
 * Hosts the system permission prompt for a hub permission ask.
 */
class PermActivity : Activity() {
    private var what: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        what = intent.getStringExtra("what") ?: ""
        Notify.cancelHubAsk(this)
        val core = Core.get(this)
        if (what == "files") {
            // All-files access has no runtime prompt, only its settings screen.
            if (!FsBrowse.allowed()) {
                runCatching {
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:$packageName"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            core.hub.permsChanged()
            finish()
            return
        }
        val perms = Hub.request(what).filterNot {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        // Nothing to ask for: empty topic, everything already granted, or the hub wants this
        // permission off.
        if (what.isEmpty() || perms.isEmpty() || core.hub.perm(what) == "none") {
            core.hub.permsChanged()
            return finish()
        }
        // Once refused, prompt again only while the system still shows a
        // rationale; otherwise open the app's settings screen.
        if (core.store.flag("hub.refused.$what", false)) {
            // Permissions that still show a rationale can be prompted again; once all are refused
            // for good, only the settings screen can grant them.
            if (perms.any(::shouldShowRequestPermissionRationale)) {
                requestPermissions(perms.toTypedArray(), 1)
                return
            }
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return finish()
        }
        requestPermissions(perms.toTypedArray(), 1)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        val core = Core.get(this)
        // A partial media grant doesn't count as a refusal.
        val submit = !(what == "media" && core.hub.perm("media") == "partial")
        // Missing result entries count as denied, which covers a cancelled prompt returning empty
        // arrays.
        val denied = perms.filterIndexed { i, _ -> results.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        if (submit && denied.isNotEmpty()) {
            // Refused for good when no denied permission still shows a rationale.
            val rationale = denied.any(::shouldShowRequestPermissionRationale)
            // The flag is set only when no denied permission shows a rationale; the next ask then
            // goes to the settings screen.
            core.store.setFlag("hub.refused.$what", !rationale)
            core.hub.permsChanged()
            return finish()
        }
        // Any full grant, or a partial media grant, clears the refusal so future asks prompt
        // normally.
        core.store.setFlag("hub.refused.$what", false)
        core.hub.permsChanged()
        finish()
    }
}
