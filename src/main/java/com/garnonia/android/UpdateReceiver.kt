package com.garnonia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** The system installer's answer to Updates.commit. When it needs the user, its own prompt is
 *  opened and the answer is "waiting". */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val waiting = status == PackageInstaller.STATUS_PENDING_USER_ACTION
        @Suppress("DEPRECATION")
        if (waiting) i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        Core.get(ctx).updates.installAnswer(status == PackageInstaller.STATUS_SUCCESS, waiting,
            i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "")
    }
}
