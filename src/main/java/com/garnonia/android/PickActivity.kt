/*
 * Lets the user pick files with the system picker and passes them to core.files for sending:
 * onCreate checks for a host and opens the picker, and onActivityResult collects the chosen URIs,
 * sends them, shows a toast and finishes.
 */
package com.garnonia.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/** Shows Android's own file picker, then sends the chosen files to the
 *  connected computer. */
class PickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity already has its picker open, so it is not opened again.
        if (savedInstanceState != null) return
        val core = Core.get(this)
        if (core.host == null) {
            Toast.makeText(applicationContext, tr("Not connected to your computer"), Toast.LENGTH_SHORT).show()
            finish(); return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // If no app can handle the picker intent, the activity closes.
        try { startActivityForResult(intent, 1) } catch (_: Throwable) { finish() }
    }

    @Deprecated("Activity result API: a see-through activity with no Compose")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A multiple pick arrives in clipData, while a single pick may arrive only in data. That
        // is added only when clipData gave nothing, so no URI appears twice.
        val uris = buildList {
            data?.clipData?.let { for (i in 0 until it.itemCount) add(it.getItemAt(i).uri) }
            data?.data?.let { if (isEmpty()) add(it) }
        }
        if (resultCode == RESULT_OK && uris.isNotEmpty()) {
            val core = Core.get(this)
            core.files.send(core.files.describe(uris), "send")
            val name = core.host?.name ?: tr("your computer")
            Toast.makeText(applicationContext, tr("Sending to {name}", "name" to name), Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}
