/*
 * Draws one message from items as a chat bubble in a lazy list row. The item at index is read as a
 * JSONObject whose "out" flag picks both the alignment and the colours. Sender name, body and
 * picture line follow in that order, each only when its data is present; t supplies only the
 * "addrs" count.
 */
package com.garnonia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Item content for items(): one message bubble, outgoing ones aligned to the end
class ConversationItemContent(
  private val items: List<Any?>,
  private val t: JSONObject,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if the item at this index is not a JSONObject.
    val m = items[index] as JSONObject
    // A missing "out" reads as false, so the message shows as incoming.
    val out = m.optBoolean("out")
    Box(
      Modifier.fillMaxWidth().padding(vertical = 3.dp),
      contentAlignment = if (out) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
      // Clip comes before background so the fill keeps the rounded corners.
      Column(
        Modifier.widthIn(max = 300.dp)
          .clip(RoundedCornerShape(16.dp))
          .background(if (out) pal.accent else pal.card)
          .padding(12.dp, 8.dp)
      ) {
        // Sender name only for incoming messages in conversations with several addresses
        if (!out && m.optString("fromName").isNotEmpty() && (t.optJSONArray("addrs")?.length() ?: 0) > 1) {
          Text(m.optString("fromName"), color = pal.muted, fontSize = 12.sp)
        }
        val body = m.optString("body")
        if (body.isNotEmpty()) {
          Text(body, color = if (out) Color.White else pal.text, fontSize = 15.sp)
        }
        // One label stands for any number of parts, and a missing array counts as zero.
        if ((m.optJSONArray("parts")?.length() ?: 0) > 0) {
          Text(tr("Picture"), color = if (out) Color.White else pal.muted, fontSize = 13.sp)
        }
      }
    }
  }
}
