package com.garnonia.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/**
 * Photo-grid cell: shows the cached thumbnail, a video marker, and opens the
 * big viewer on tap.
 *
 * Shared state (the item list, the paging callback, and the thumb cache) is passed in
 * rather than re-derived here.
 */
class PeerPhotoItem(
    private val items: List<JSONObject>,
    private val peer: Peer,
    private val itemsState: SnapshotStateList<JSONObject>,
    private val page: () -> Unit,
    private val thumbs: SnapshotStateMap<String, ImageBitmap>,
    private val more: MutableState<Boolean>,
    private val big: MutableState<JSONObject?>,
) {
    /**
     * Draws the cell for index i; i must be a valid index into items, otherwise items[i] throws.
     * The paging check compares i against itemsState, so both lists are expected to hold the same
     * entries.
     */
    @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val obj = items[i]
        val id = obj.optString("id")
        // Keyed on id, so a recycled cell restarts the load when its item changes. A missing "id"
        // gives an empty key shared by every such item.
        LaunchedEffect(id) { loadThumb(thumbs, id, peer) }
        // keep the list growing: when the last cell is shown and more are available,
        // ask for the next page
        if (i == itemsState.size - 1 && more.value) LaunchedEffect(i) { page() }
        // Square cell; a tap stores the whole JSON object in big, which opens the viewer.
        Box(
            Modifier.aspectRatio(1f).clip(RoundedCornerShape(4.dp)).background(pal.card)
                .clickable { big.value = obj },
            contentAlignment = Alignment.TopStart
        ) {
            // Until the thumbnail for id is in the cache, only the card background shows.
            thumbs[id]?.let {
                Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // The play marker appears only when "video" is true; a missing key reads as false.
            if (obj.optBoolean("video")) Text("\u25b6", Modifier.align(Alignment.BottomStart).padding(4.dp), color = Color.White, fontSize = 14.sp)
        }
    }
}
