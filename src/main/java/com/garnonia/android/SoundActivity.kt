package com.garnonia.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/** Asks for screen capture (and, for the sound, the microphone permission playback capture
 *  needs), then starts SoundService with the consent. See-through; closes itself. */
class SoundActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        asking = true
        // On recreation the question is already showing.
        if (savedInstanceState != null) return
        if (Core.get(this).sound.wanted && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        else ask()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = ask()

    private fun ask() = startActivityForResult(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent(), 2)

    @Deprecated("Activity result API: a see-through activity with no Compose")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val core = Core.get(this)
        asking = false
        if (resultCode == RESULT_OK && data != null)
            startForegroundService(Intent(this, SoundService::class.java).putExtra("code", resultCode).putExtra("data", data))
        else {
            val why = tr("Screen capture wasn’t allowed on the phone")
            if (core.mirror.wanted) core.mirror.failed(why)
            if (core.sound.wanted) core.sound.failed(why)
        }
        finish()
    }

    companion object {
        /** The consent is being asked: Capture doesn't open a second question. */
        @Volatile var asking = false
    }
}
