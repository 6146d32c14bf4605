/*
 * Sends an "fs.save" request with a one-element "paths" array holding p. It hands the JSONObject
 * given to its callback to FilesBrowseSaveCallback, which updates note.
 */
package com.garnonia.android

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class FilesBrowseSaveAction(private val peer: Peer, private val p: String, private val f: JSONObject, private val note: MutableState<String>) : () -> Unit {
  override fun invoke() {
    peer.ask("fs.save", JSONObject().put("paths", JSONArray().put(p))) { x: JSONObject -> FilesBrowseSaveCallback(f, note)(x) }
  }
}
