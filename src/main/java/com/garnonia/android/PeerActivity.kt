package com.garnonia.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The peer browser in its own window.
 */
class PeerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // With no "what" extra the browser opens on messages. The callback closes this window.
            Theme { PeerBrowse(Core.get(this), intent.getStringExtra("what") ?: "messages") { finish() } }
        }
    }

    companion object {
        /** Opens the peer browser in a new task. */
        fun open(ctx: Context, what: String) {
            // NEW_TASK is required when ctx is not an Activity, such as an application or service
            // context.
            ctx.startActivity(Intent(ctx, PeerActivity::class.java)
                .putExtra("what", what).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
