package com.garnonia.android

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.projection.MediaProjectionManager
import android.text.format.Formatter
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

// The TextButton labels are the lambdas of PeerUiLabels. label() gives each back its composable type.

/**
 * The phone-to-phone browser. Above everything, what this phone is asked: a phone wanting in, or
 * wanting its screen. Then: who browses this phone; or the other phone's messages, photos, files
 * and screen; or, with no session, the phones nearby.
 */
@Composable
fun PeerBrowse(core: Core, what: String, onClose: () -> Unit) {
    // Each part showing Peer's and Discovery's plain fields reads the version, to recompose on a change.
    core.version.collectAsState().value
    val peer = core.peer
    // Seeded from what only on first composition; after that the saved tab survives recreation,
    // and a new what does not replace it.
    var tab by rememberSaveable { mutableStateOf(what) }
    Column(Modifier.fillMaxSize().background(pal.content).padding(16.dp)) {
        PeerPrompts(peer)
        // Hosting is tested before the connected state, so while this phone is being browsed the
        // host line shows instead of the other phone's tabs.
        if (peer.hosting) {
            Text(tr("{name} is looking at this phone.", "name" to peer.peerName), color = pal.text, fontSize = 16.sp)
            TextButton({ peer.disconnect() }, content = label(PeerUiLabels.hostDisconnectLabel))
        } else if (peer.state == "connected") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(peer.peerName, Modifier.weight(1f), color = pal.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                TextButton({ peer.disconnect(); onClose() }, content = label(PeerUiLabels.disconnectLabel))
            }
            PeerTabs(peer, tab) { tab = it }
            // Any tab value other than the three names falls to messages. PeerTabs uses the same
            // fallback to highlight Messages.
            when (tab) {
                "photos" -> PeerPhotos(peer)
                "files" -> PeerFiles(peer)
                "screen" -> PeerScreenTab(peer)
                else -> PeerMessages(peer)
            }
        } else PeerPhones(core)
    }
}

/** The questions this phone answers. */
@Composable
private fun PeerPrompts(peer: Peer) {
    peer.core.version.collectAsState().value
    val ctx = LocalContext.current
    // Anything but RESULT_OK with an intent refuses the other phone's request, including a
    // dismissed capture dialog.
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == Activity.RESULT_OK && data != null) PeerScreen.allowed(ctx, r.resultCode, data)
        else PeerScreen.refuse(peer)
    }
    // An asking entry with an empty code shows no card at all.
    val a = peer.asking?.takeIf { it.code.isNotEmpty() }
    if (a != null) MacCard(tr("Another phone")) {
        // A known phone is allowed without comparing codes. An unknown one shows the code to check
        // against the other screen.
        if (a.known) {
            PromptText(tr("{name} wants to see this phone’s messages, photos and files.", "name" to a.name))
            Row { TextButton({ peer.allow() }, content = label(PeerUiLabels.allowLabel)); TextButton({ peer.deny() }, content = label(PeerUiLabels.denyLabel)) }
        } else {
            PromptText(tr("{name} wants to see this phone’s messages, photos and files. Check that it shows this code:", "name" to a.name))
            Text(a.code, Modifier.padding(horizontal = 16.dp), color = pal.text, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            Row { TextButton({ peer.allow() }, content = label(PeerUiLabels.codesMatchLabel)); TextButton({ peer.deny() }, content = label(PeerUiLabels.cancelLabel)) }
        }
    }
    val s = PeerScreen.asking
    if (s != null) MacCard(tr("Screen")) {
        // Only a request whose "t" is "sound.start" is worded as sound. Every other request is
        // worded as the screen.
        PromptText(if (s.optString("t") == "sound.start") tr("{name} wants to hear this phone’s sound.", "name" to peer.peerName)
            else tr("{name} wants to see this phone’s screen.", "name" to peer.peerName))
        Row {
            // Opens the system capture consent. Its answer arrives in the capture launcher above.
            TextButton({ capture.launch(ctx.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()) },
                content = label(PeerUiLabels.allowScreenLabel))
            TextButton({ PeerScreen.refuse(peer) }, content = label(PeerUiLabels.notNowLabel))
        }
    }
}

@Composable
private fun PromptText(text: String) = Text(text, Modifier.padding(16.dp, 14.dp, 16.dp, 4.dp), color = pal.text, fontSize = 15.sp)

/** No session: the phones Discovery found, and a dial under way. */
@Composable
private fun PeerPhones(core: Core) {
    core.version.collectAsState().value
    val peer = core.peer
    Text(tr("Phones nearby"), Modifier.padding(bottom = 12.dp), color = pal.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    // This is reached only when not hosting and not connected, so any non-empty state is a dial
    // still under way. The return hides the phone list meanwhile.
    if (peer.state.isNotEmpty()) {
        Note(if (peer.code.isEmpty()) tr("Waiting for {name} to let this phone in…", "name" to peer.peerName)
            else tr("Check that {name} shows {code}, then allow it there.", "name" to peer.peerName, "code" to peer.code))
        TextButton({ peer.disconnect() }, content = label(PeerUiLabels.cancelLabel))
        return
    }
    Note(peer.error, "bad")
    // Only entries with a port above 0 are offered. Sorting by name keeps the order fixed however
    // the map changes.
    val phones = core.discovery.phones.values.filter { it.port > 0 }.sortedBy { it.name }
    if (phones.isEmpty()) Note(tr("No other phone yet. Open GarnoNia on it, on the same Wi-Fi."))
    for (f in phones) Text(f.name, Modifier.fillMaxWidth().clickable { peer.connect(f) }.padding(vertical = 14.dp),
        color = pal.accent, fontSize = 17.sp)
}

@Composable
private fun PeerTabs(peer: Peer, tab: String, onPick: (String) -> Unit) {
    peer.core.version.collectAsState().value
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp).clip(RoundedCornerShape(50)).background(pal.chip).padding(4.dp)) {
        for ((key, label) in listOf("messages" to tr("Messages"), "photos" to tr("Photos"), "files" to tr("Files"), "screen" to tr("Screen"))) {
            // A section the other phone does not grant gets no tab.
            if (!peer.can(key)) continue
            // An unknown tab highlights Messages, matching the else branch in PeerBrowse.
            val on = key == tab || (key == "messages" && tab !in setOf("photos", "files", "screen"))
            Text(label, Modifier.weight(1f).clip(RoundedCornerShape(50)).background(if (on) pal.card else Color.Transparent)
                .clickable { onPick(key) }.padding(vertical = 9.dp),
                color = if (on) pal.text else pal.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
}

// ---- messages ----------------------------------------------------------------

@Composable
private fun PeerMessages(peer: Peer) {
    val threads = remember { mutableStateListOf<JSONObject>() }
    var open by remember { mutableStateOf<JSONObject?>(null) }
    // Asks once per peer with a limit of 60, and each answer replaces the whole list.
    LaunchedEffect(peer) { peer.ask("sms.threads", JSONObject().put("n", 60)) { threads.clear(); threads.addAll(objs(it.optJSONArray("items"))) } }
    val t = open
    if (t != null) return PeerThread(peer, t) { open = null }
    LazyColumn(Modifier.fillMaxSize()) {
        items(threads.size) { i ->
            val th = threads[i]
            Column(Modifier.fillMaxWidth().clickable { open = th }.padding(vertical = 10.dp)) {
                Text(th.optString("name"), color = pal.text, fontSize = 16.sp,
                    fontWeight = if (th.optBoolean("unread")) FontWeight.SemiBold else FontWeight.Normal)
                Text(th.optString("snippet"), color = pal.muted, fontSize = 14.sp, maxLines = 1)
            }
        }
    }
}

/** One conversation, newest at the bottom. */
@Composable
private fun PeerThread(peer: Peer, t: JSONObject, back: () -> Unit) {
    // Keyed on the thread, so opening another conversation starts empty rather than showing the
    // previous one.
    val msgs = remember(t) { mutableStateListOf<Any?>() }
    LaunchedEffect(t) { peer.ask("sms.thread", JSONObject().put("id", t.optString("id"))) { msgs.clear(); msgs.addAll(objs(it.optJSONArray("items"))) } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(back, content = label(PeerUiLabels.threadBackLabel))
        Text(t.optString("name"), color = pal.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
    val item = ConversationItemContent(msgs, t)
    // With reverseLayout, index 0 sits at the bottom, so the newest message has to come first in
    // msgs.
    LazyColumn(Modifier.fillMaxSize(), reverseLayout = true) {
        // Items are keyed by message id. LazyColumn requires keys to be unique, so a repeated id
        // in one answer would fail.
        items(msgs.size, ConversationItemKey({ (it as JSONObject).optString("id") }, msgs),
            ConversationItemContentType(ConversationItemNullKey, msgs)) { i -> item(this, i) }
    }
}

// ---- photos --------------------------------------------------------------------

@Composable
private fun PeerPhotos(peer: Peer) {
    val list = remember { mutableStateListOf<JSONObject>() }
    val thumbs = remember { mutableStateMapOf<String, ImageBitmap>() }
    val more = remember { mutableStateOf(false) }
    val big = remember { mutableStateOf<JSONObject?>(null) }
    val next = remember { mutableStateOf("") }
    // page reads next when it is called, not when it is built, so each call asks for 120 items
    // before the last "next" cursor; "" asks from the start. Answers are appended, and more and
    // next follow the latest answer.
    val page = remember(peer) {
        { peer.ask("media.list", JSONObject().put("n", 120).put("before", next.value)) {
            list.addAll(objs(it.optJSONArray("items"))); more.value = it.optBoolean("more"); next.value = it.optString("next")
        } }
    }
    // Only an empty list fetches the first page. Because page appends, a second run would add the
    // same items twice.
    LaunchedEffect(peer) { if (list.isEmpty()) page() }
    val b = big.value
    // The early return comes after the state above is remembered, so the loaded grid and
    // thumbnails are still there on coming back.
    if (b != null) return PeerPhoto(peer, b) { big.value = null }
    val cell = PeerPhotoItem(list, peer, list, page, thumbs, more, big)
    // Columns are at least 96dp wide: a 328dp grid fits (328 + 4) / (96 + 4) = 3 columns.
    LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        items(list.size) { i -> cell(this, i) }
    }
}

/** One photo (a video shows its frame), as large as the other phone makes it. */
@Composable
private fun PeerPhoto(peer: Peer, p: JSONObject, back: () -> Unit) {
    var img by remember(p) { mutableStateOf<ImageBitmap?>(null) }
    // img starts null for each photo. Until an answer decodes, or if none ever does, only the
    // header shows.
    LaunchedEffect(p) { peer.ask("media.view", JSONObject().put("id", p.optString("id"))) { img = bitmap(it.optString("data")) } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(back, content = label(PeerUiLabels.photoBackLabel))
        Text(p.optString("name"), color = pal.muted, fontSize = 14.sp, maxLines = 1)
    }
    img?.let { Image(it, p.optString("name"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
}

/**
 * Any failure gives null instead of throwing, whether bad Base64 or bytes BitmapFactory cannot
 * decode.
 */
private fun bitmap(data: String): ImageBitmap? = runCatching {
    // Drops a "data:...;base64," prefix. Text with no comma is decoded whole.
    val b = Base64.decode(data.substringAfter(','), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(b, 0, b.size).asImageBitmap()
}.getOrNull()

/** Fetches one thumbnail from the other phone into [thumbs] (Peer.ask sends the cells' asks together). */
suspend fun loadThumb(thumbs: SnapshotStateMap<String, ImageBitmap>, id: String, peer: Peer) {
    // Empty ids and thumbnails already loaded cost no request.
    if (id.isEmpty() || thumbs.containsKey(id)) return
    // Suspends until the answer comes. An ask that is never answered holds this call until its
    // coroutine is cancelled.
    val r = suspendCancellableCoroutine<JSONObject> { c -> peer.ask("media.thumb", JSONObject().put("ids", JSONArray().put(id))) { c.resume(it) } }
    // A thumbnail that does not decode stores nothing, so a later call asks again.
    bitmap(r.optString("data"))?.let { thumbs[id] = it }
}

// ---- files ---------------------------------------------------------------------

/** The other phone's storage; a tap on a file saves it here, in Downloads › GarnoNia. */
@Composable
private fun PeerFiles(peer: Peer) {
    val ctx = LocalContext.current
    val path = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val list = remember { mutableStateListOf<Any?>() }
    LaunchedEffect(path.value) {
        peer.ask("fs.list", JSONObject().put("path", path.value)) { r ->
            list.clear()
            // Folders come first, since false sorts before true, then names ignoring case. With
            // Music a folder, "b.txt", "Music", "a.txt" become "Music", "a.txt", "b.txt".
            list.addAll(objs(r.optJSONArray("items")).sortedWith(compareBy({ !it.optBoolean("dir") }, { it.optString("name").lowercase() })))
            // A missing "error" gives "", which clears the previous note.
            note.value = r.optString("error")
        }
    }
    val here = path.value
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Up drops the last segment: "DCIM/Camera" goes to "DCIM", and "DCIM", having no slash,
        // goes to "" (the top).
        if (here.isNotEmpty()) TextButton(FilesBrowseNavigate(here.substringBeforeLast('/', ""), path), content = label(PeerUiLabels.upLabel))
        Text(here.ifEmpty { tr("Storage") }, color = pal.muted, fontSize = 14.sp, maxLines = 1)
    }
    Note(note.value)
    LazyColumn(Modifier.fillMaxSize()) {
        // Keyed by name, which is unique within one folder.
        items(list.size, FilesBrowseItemKey({ (it as JSONObject).optString("name") }, list),
            FilesBrowseItemContentType(FilesBrowseItemNullKey, list)) { i ->
            val f = list[i] as JSONObject
            // Paths are relative with no leading slash: "Music" at the top, "Music/a.mp3" one
            // level down.
            val p = if (here.isEmpty()) f.optString("name") else here + "/" + f.optString("name")
            val dir = f.optBoolean("dir")
            Row(Modifier.fillMaxWidth().clickable(onClick = if (dir) FilesBrowseNavigate(p, path) else FilesBrowseSaveAction(peer, p, f, note))
                .padding(vertical = 12.dp)) {
                Text(f.optString("name") + if (dir) "/" else "", Modifier.weight(1f), color = if (dir) pal.accent else pal.text, fontSize = 15.sp)
                // A missing size reads as 0.
                if (!dir) Text(Formatter.formatShortFileSize(ctx, f.optLong("size")), color = pal.muted, fontSize = 13.sp)
            }
        }
    }
}

// ---- screen --------------------------------------------------------------------

@Composable
private fun PeerScreenTab(peer: Peer) {
    peer.core.version.collectAsState().value
    val ctx = LocalContext.current
    var note by remember { mutableStateOf("") }
    Text(tr("See {name}’s screen", "name" to peer.peerName),
        Modifier.fillMaxWidth().clickable { ctx.startActivity(Intent(ctx, PeerViewActivity::class.java)) }.padding(vertical = 14.dp),
        color = pal.accent, fontSize = 17.sp)
    if (peer.can("sound")) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("With its sound"), Modifier.weight(1f), color = pal.text, fontSize = 15.sp)
            MacSwitch(peer.screenSound, { peer.screenSound = it })
        }
        val on = PeerScreen.standaloneSoundActive
        // The note is cleared before each attempt, so only the latest failure shows.
        Text(if (on) tr("Stop its sound") else tr("Hear only its sound"),
            Modifier.fillMaxWidth().clickable { note = ""; PeerScreen.hear(peer, !on) { note = it } }.padding(vertical = 14.dp),
            color = pal.accent, fontSize = 17.sp)
    }
    Note(note, "bad")
}
