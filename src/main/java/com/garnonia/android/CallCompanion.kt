package com.garnonia.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.Call
import android.telecom.InCallService
import android.telecom.VideoProfile
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The in-call companion: Telecom binds it during calls once GarnoNia may be a call companion, and
 * Calls drives the live call through it (answer, end, touch-tones, hold) and hears of changes.
 */
class CallCompanion : InCallService() {
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = changed()
        override fun onDetailsChanged(call: Call, details: Call.Details) = changed()
    }

    override fun onCallAdded(call: Call) { calls += call; call.registerCallback(callback); changed() }

    override fun onCallRemoved(call: Call) { calls -= call; call.unregisterCallback(callback); changed() }

    companion object {
        private val calls = CopyOnWriteArrayList<Call>()

        /** Told of every change on a call. */
        @Volatile var onChange: (() -> Unit)? = null

        private fun changed() { onChange?.invoke() }

        @Suppress("DEPRECATION")
        private val Call.now get() = state

        /** The live call: a ringing or active one first, else any; null without a call. */
        fun current(): Call? = calls.firstOrNull { it.now == Call.STATE_RINGING || it.now == Call.STATE_ACTIVE }
            ?: calls.firstOrNull()

        /** The other party's number, or "". */
        fun number(): String = current()?.details?.handle?.schemeSpecificPart ?: ""

        fun canHold(): Boolean = current()?.details?.can(Call.Details.CAPABILITY_HOLD) == true

        fun held(): Boolean = current()?.now == Call.STATE_HOLDING

        /** The following return false without a call to act on. */
        fun answer(): Boolean {
            val c = current()?.takeIf { it.now == Call.STATE_RINGING } ?: return false
            c.answer(VideoProfile.STATE_AUDIO_ONLY); return true
        }

        fun end(): Boolean { val c = current() ?: return false; c.disconnect(); return true }

        fun dtmf(digit: Char): Boolean {
            val c = current() ?: return false
            c.playDtmfTone(digit); c.stopDtmfTone(); return true
        }

        fun hold(on: Boolean): Boolean {
            val c = current()?.takeIf { canHold() } ?: return false
            if (on) c.hold() else c.unhold(); return true
        }

        /** Telecom binds call companions only with this permission granted. */
        fun allowed(ctx: Context): Boolean =
            ctx.checkSelfPermission(Manifest.permission.CALL_COMPANION_APP) == PackageManager.PERMISSION_GRANTED
    }
}
