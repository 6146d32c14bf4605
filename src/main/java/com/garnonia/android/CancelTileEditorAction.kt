/*
 * Wraps the five arguments to cancelTileEditor in a no-argument callback that passes them on each
 * time it is invoked.
 */
package com.garnonia.android

import org.json.JSONObject

internal class CancelTileEditorAction(
    private val fresh: Boolean,
    private val d: Deck,
    private val close: () -> Unit,
    private val page: JSONObject,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        cancelTileEditor(fresh, d, close, page, id)
    }
}
