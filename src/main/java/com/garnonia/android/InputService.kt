package com.garnonia.android

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** The accessibility service the user grants so the computer can lock the phone (DevCtl). It
 *  listens to nothing; it is only there while bound. */
class InputService : AccessibilityService() {
    override fun onServiceConnected() { running = this }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
    override fun onUnbind(intent: Intent?): Boolean { if (running === this) running = null; return super.onUnbind(intent) }

    companion object {
        @Volatile var running: InputService? = null
            private set
    }
}
