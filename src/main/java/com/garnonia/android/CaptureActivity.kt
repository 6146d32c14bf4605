package com.garnonia.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/** The computer's cam.capture: takes a photo with the phone's camera app and sends it to the
 *  computer as a file; cam.capture {on:false} goes back either way. */
class CaptureActivity : Activity() {
    private lateinit var uri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        running = this
        val name = savedInstanceState?.getString("name") ?: "Photo ${System.currentTimeMillis()}.jpg"
        uri = FileProvider.getUriForFile(this, "$packageName.files",
            File(cacheDir, "clip").apply { mkdirs() }.resolve(name))
        // On recreation the camera is already open.
        if (savedInstanceState != null) return
        try {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1)
        } catch (_: Throwable) { end(false) }
    }

    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); out.putString("name", uri.lastPathSegment) }

    @Deprecated("Activity result API: a see-through activity with no Compose")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        end(resultCode == RESULT_OK)
    }

    /** Sends the photo when [ok], tells the computer and closes the camera and this. */
    fun end(ok: Boolean) {
        if (isFinishing) return
        val core = Core.get(this)
        if (ok) core.files.send(core.files.describe(listOf(uri)), "send")
        core.send(msg("cam.capture", "on" to false, "ok" to ok))
        finishActivity(1)
        finish()
    }

    override fun onDestroy() { if (running === this) running = null; super.onDestroy() }

    companion object {
        @Volatile var running: CaptureActivity? = null
            private set
    }
}
