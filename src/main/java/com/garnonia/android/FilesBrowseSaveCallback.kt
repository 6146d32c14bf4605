/*
 * Sets note from a result object: a message with f's "name" when "ok" is true, otherwise its
 * "error" text.
 */
package com.garnonia.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class FilesBrowseSaveCallback(private val f: JSONObject, private val note: MutableState<String>) : (JSONObject) -> Unit {
  override fun invoke(x: JSONObject) {
    note.value = if (x.optBoolean("ok")) tr("Saving {file} in Downloads › GarnoNia…", "file" to f.optString("name")) else x.optString("error")
  }
}
