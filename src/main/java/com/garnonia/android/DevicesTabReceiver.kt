/*
 * Increments a shared Compose int state once per received broadcast, ignoring the intent's
 * contents, so readers of that state recompose.
 */
package com.garnonia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState

class DevicesTabReceiver(private val bump: MutableIntState) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) { bump.intValue = bump.intValue + 1 }
}
