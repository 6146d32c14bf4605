package com.garnonia.android

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** The launcher: the first-run checklist, then the pages of [Tab] in a pager with a bottom bar. */
class MainActivity : ComponentActivity() {
    /** The page the `tab` extra asks for, until the pager has gone there. */
    private val want = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val core = Core.get(this)
        TwinService.start(this)
        want.value = intent.getStringExtra("tab")
        setContent { Theme { Main(core, want) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        want.value = intent.getStringExtra("tab")
    }

    override fun onStart() {
        super.onStart()
        shown = true
        Core.get(this).foreground()
        Core.get(this).changed()   // back from a settings screen: re-read what it may have allowed
    }

    override fun onStop() {
        super.onStop()
        shown = false
        Core.get(this).background()
    }

    companion object {
        /** Whether the main screen is on screen. */
        @Volatile var shown = false
    }
}

@Composable
private fun Main(core: Core, want: MutableState<String?>) {
    val ctx = LocalContext.current
    val v by core.version.collectAsState()
    var setupDone by rememberSaveable { mutableStateOf(false) }
    val history = History.view.value
    // The pages keep their state (the pager's page) while a history or the guide covers them.
    val pages = rememberSaveableStateHolder()
    when {
        !setupDone && SetupCheck.shouldShow(ctx, core) -> SetupScreen(core, ctx, v) { setupDone = true }
        Guide.open.value -> WirelessGuide(core, ctx, v)
        history != null -> HistoryScreen(core, v, history)
        else -> pages.SaveableStateProvider("pages") { Pages(core, v, want) }
    }
}

@Composable
private fun Pages(core: Core, v: Int, want: MutableState<String?>) {
    NavOrder.version.intValue // re-read the order when it is arranged
    val tabs = NavOrder.sort(core.store, Tab.entries.filter { core.moduleOn(it.name.lowercase()) }) { it.name }
    val bar = NavOrder.load(core.store)?.bar ?: 4
    val pager = rememberPagerState { tabs.size }
    val scope = rememberCoroutineScope()
    val go = { id: String -> tabs.indexOfFirst { it.name == id }.let { i -> if (i >= 0) scope.launch { animateToPage(pager, i) } } }
    LaunchedEffect(want.value) { want.value?.let { go(it); want.value = null } }
    // After Arrange the pager goes to the first page once the new order has composed.
    var toFirst by remember { mutableStateOf(false) }
    LaunchedEffect(toFirst) { if (toFirst) { resetPager(pager); toFirst = false } }
    var more by remember { mutableStateOf(false) }
    val here = tabs.getOrNull(pager.currentPage)

    Column(Modifier.fillMaxSize().background(pal.content).safeDrawingPadding()) {
        HorizontalPager(pager, Modifier.weight(1f), key = { tabs[it].name }) { i ->
            Box(Modifier.fillMaxSize().testTag(tabs[i].name)) { Page(core, v, tabs[i]) { go(it) } }
        }
        Box {
            NavigationBar(containerColor = pal.card) {
                tabs.take(bar).forEach { t ->
                    NavigationBarItem(t == here, { go(t.name) }, { Icon(t.icon, null) },
                        label = { Text(tr(t.title), fontSize = 11.sp, maxLines = 1) })
                }
                if (NavOrder.searchButton(core.store)) NavigationBarItem(false, { Search.open.value = true },
                    { Icon(Icons.Default.Search, null) }, label = { Text(tr("Search"), fontSize = 11.sp) })
                NavigationBarItem(here in tabs.drop(bar), { more = true }, { Icon(Icons.Default.MoreVert, null) },
                    label = { Text(tr("More"), fontSize = 11.sp) })
            }
            Box(Modifier.align(Alignment.TopEnd)) {
                DropdownMenu(more, { more = false }) {
                    DropdownMenuItem({ Text(tr("Search")) }, { more = false; Search.open.value = true })
                    tabs.drop(bar).forEach { t -> DropdownMenuItem({ Text(tr(t.title)) }, { more = false; go(t.name) }) }
                }
            }
        }
    }
    if (Search.open.value) SearchDialog(tabs) { Search.open.value = false; go(it) }
    if (NavOrder.open.value) ArrangeDialog(core.store, tabs.map { ArrangeItem(it.name, it.icon, it.colors, tr(it.title)) }, bar) {
        NavOrder.open.value = false
        toFirst = true
    }
}

/** The settings search over the pages shown; picking a result opens its page. */
@Composable
private fun SearchDialog(tabs: List<Tab>, pick: (String) -> Unit) {
    var q by remember { mutableStateOf("") }
    val items = remember(tabs) { Search.items(tabs.map { it.name to it.title }) }
    AlertDialog(
        onDismissRequest = { Search.open.value = false },
        confirmButton = {},
        dismissButton = { TextButton({ Search.open.value = false }) { Text(tr("Cancel")) } },
        title = { OutlinedTextField(q, { q = it }, placeholder = { Text(tr("Search")) }, singleLine = true) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Search.match(q, items).forEachIndexed { i, r -> MacRow(r.title, r.where, i == 0, { pick(r.page) }) }
            }
        },
        containerColor = pal.card,
    )
}

/** One page: the Overview, Deck and Media pages draw themselves; the rest get a head with
 *  the module switch and the cards that exist for them. */
@Composable
private fun Page(core: Core, v: Int, tab: Tab, go: (String) -> Unit) {
    when (tab) {
        Tab.Overview -> OverviewPage(core, v, go)
        Tab.Deck -> DeckPage(core, v)
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 20.dp)) {
            if (tab == Tab.Media) MediaPage(core, v) else Cards(core, v, tab)
        }
    }
}

@Composable
private fun Cards(core: Core, v: Int, tab: Tab) {
    val ctx = LocalContext.current
    val id = tab.name.lowercase()
    PageHead(tr(tab.title), "", if (id in Modules.FIXED) null else id !in Modules.off(core.store)) {
        Modules.set(core.store, id, it); core.changed()
    }
    val name = core.host?.name ?: tr("the computer")
    when (tab) {
        Tab.Connection -> ConnectionCards(core, v)
        Tab.Calls, Tab.Messages, Tab.Photos, Tab.FileAccess -> {
            val what = mapOf(Tab.Calls to "calls", Tab.Messages to "messages", Tab.Photos to "media").getOrElse(tab) { "files" }
            val perm = core.hub.perm(what)
            MacCard {
                MacRow(Hub.label(what), if (perm == "ok") "" else core.hub.missing(what).joinToString(", "), true) {
                    if (perm == "ok") Pill(tr("Allowed"), "good")
                    else if (perm != "none") TextButton({ core.hub.askHere(what) }) { Text(tr("Allow"), color = pal.accent) }
                }
                SwitchRow(mapOf(Tab.Calls to tr("Calls on the computer"), Tab.Messages to tr("Text messages on the computer"),
                    Tab.Photos to tr("Phone photos on the computer")).getOrElse(tab) { tr("Browse the phone’s storage") },
                    "", core.hub.on(what)) { core.hub.set(what, it) }
            }
        }
        Tab.Screen -> MacCard {
            MacRow(tr("See the computer’s screen on the phone"), "", true) {
                TextButton({ ctx.startActivity(Intent(ctx, ViewerActivity::class.java)) }) { Text(tr("Open"), color = pal.accent) }
            }
            listOf("screen.sound" to tr("Sound"), "screen.smooth" to tr("Smooth"), "screen.touchpad" to tr("Touchpad"),
                "screen.pen" to tr("Pen"), "screen.penFast" to tr("Fast pen")).forEach { (k, label) ->
                val on = core.store.flag(k, k == "screen.touchpad" || k == "screen.pen")
                SwitchRow(label, "", on) { core.screen.setOpt(k, it) }
            }
            SwitchRow(tr("See the phone’s screen on the computer"), "", core.adb.viewed || core.mirror.wanted) { core.adb.showOnComputer(it) }
        }
        Tab.Remote -> MacCard {
            MacRow(tr("Use the phone as a touchpad"), "", true) {
                TextButton({ ctx.startActivity(Intent(ctx, RemoteActivity::class.java)) }) { Text(tr("Open"), color = pal.accent) }
            }
            MacRow(tr("Pointer speed"), "") {
                MacSlider(core.remote.speed, 0.5f..2f, 5, { "${(it * 100).roundToInt()}%" }) { core.remote.speed = it }
            }
            SwitchRow(tr("Tap to click"), "", core.remote.tapClick) { core.remote.tapClick = it }
            // The gamepad stays made once started: there is no way to stop it.
            val pad = core.store.flag("remote.btpad", false)
            SwitchRow(tr("Gamepad"), "", pad, enabled = !pad) { core.btPad.start(); core.changed() }
        }
        Tab.Clipboard -> {
            HistoryCard(core, "clip")
            val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { core.changed() }
            MacCard(tr("Shared clipboard")) {
                val linked = core.link.host != null
                if (linked) {
                    SwitchRow(tr("From {name}", "name" to name), "", core.sync.get("clipboard", "in"), true) {
                        core.sync.set("clipboard", "in", it); core.clip.sendPolicy()
                    }
                    SwitchRow(tr("To {name}", "name" to name), "", core.sync.get("clipboard", "out")) { core.sync.set("clipboard", "out", it) }
                }
                SwitchRow(tr("Pictures"), "", core.clip.picturesOn, !linked) { core.clip.setPictures(it); core.shots.watch() }
                SwitchRow(tr("Screenshots"), "", core.shots.on, enabled = core.clip.picturesOn) {
                    core.shots.on = it
                    if (it && !core.shots.canRead) ask.launch(core.shots.permission)
                }
            }
        }
        Tab.Notifications -> { HistoryCard(core, "notifs"); NotifAppsCard(core, name) }
        Tab.Files -> {
            MacCard(tr("Recent"), action = { TextButton({ core.files.clearRecent() }) { Text(tr("Clear"), color = pal.accent) } }) {
                if (core.files.recent.isEmpty()) MacRow(tr("Nothing yet"), "", true)
                core.files.recent.forEachIndexed { i, line -> MacRow(line, "", i == 0) }
            }
            val tree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { it?.let(core.share::choose) }
            MacCard(action = { TextButton({ tree.launch(null) }) { Text(tr("Choose"), color = pal.accent) } }) {
                SwitchRow(tr("Share a folder with {name}", "name" to name), core.share.shown(), core.share.on, true) { core.share.setOn(it) }
                SwitchRow(tr("Open {name}’s shared folder", "name" to name), "", core.share.pcServe) { core.share.setPcServe(it) }
                if (core.share.pcServe) MacRow(core.share.pc?.name ?: name, if (core.share.opening) tr("Connecting…") else "") {
                    TextButton({ if (core.share.pc != null) openPcShare(ctx) else core.share.openOverWifi() }) { Text(tr("Open"), color = pal.accent) }
                }
            }
        }
        Tab.Sound -> MacCard {
            val waiting = core.sound.waiting
            MacRow(tr("Play the phone’s sound on the computer"),
                core.sound.error.ifEmpty { if (waiting) tr("{name} wants to hear this phone’s sound.", "name" to name) else "" }, true) {
                if (waiting) TextButton({ core.sound.start(ctx) }) { Text(tr("Start"), color = pal.accent) }
            }
        }
        Tab.Camera -> MacCard {
            SwitchRow(tr("Use the phone as a webcam"), core.adb.camera.error, core.adb.camera.on, true) {
                core.adb.cameraOnComputer(it, core.adb.camera.facing ?: "back")
            }
        }
        Tab.Cursor, Tab.Keyboard -> MacCard {
            MacRow(tr(if (tab == Tab.Cursor) "Use the phone as a touchpad" else "Type on the other computer"), "", true) {
                TextButton({ ctx.startActivity(Intent(ctx, RemoteActivity::class.java).putExtra("mode", if (tab == Tab.Cursor) "pad" else "keys")) }) {
                    Text(tr("Open"), color = pal.accent)
                }
            }
        }
        Tab.General -> GeneralCards(core, v)
        Tab.About -> AboutCards(core)
        else -> {}
    }
}

/** The paired computers, the ones nearby, the pairing in progress and the other ways in. */
@Composable
private fun ConnectionCards(core: Core, v: Int) {
    val ctx = LocalContext.current
    val hosts = core.hosts()
    core.link.pair?.let { p ->
        MacCard(tr("Pairing with {name}", "name" to p.name)) {
            MacRow(when (p.phase) {
                "code" -> tr("Check that {name} shows this code", "name" to p.name)
                "failed" -> p.error
                else -> tr("Connecting…")
            }, "", true) {
                if (p.phase == "code") TextButton({ core.link.confirmCode() }) { Text(tr("Codes match"), color = pal.accent) }
                TextButton({ core.link.cancelPairing() }) { Text(tr("Cancel"), color = pal.muted) }
            }
            if (p.code.isNotEmpty()) Text(p.code, Modifier.padding(16.dp, 0.dp, 16.dp, 14.dp), color = pal.text, fontSize = 28.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
        }
    }
    core.invite?.let { f ->
        MacCard(tr("{name} invites this phone", "name" to f.name)) {
            MacRow(f.address, "", true) {
                TextButton({ core.pair(f) }) { Text(tr("Pair"), color = pal.accent) }
                TextButton({ core.dismissInvite() }) { Text(tr("Not now"), color = pal.muted) }
            }
        }
    }
    if (hosts.isNotEmpty()) MacCard(tr("Your computers")) {
        hosts.forEachIndexed { i, h ->
            val on = core.host?.id == h.id
            MacRow(h.name, if (on) tr("Connected") + " · " + tr(core.net.via) else "", i == 0) {
                when {
                    on -> TextButton({ core.disconnect() }) { Text(tr("Disconnect"), color = pal.accent) }
                    core.host != null -> TextButton({ core.bg.execute { core.switchTo(h) } }) { Text(tr("Switch"), color = pal.accent) }
                    else -> TextButton({ core.bg.execute { core.connect(h) } }) { Text(tr("Connect"), color = pal.accent) }
                }
                TextButton({ core.forget(h.id) }) { Text(tr("Forget"), color = pal.muted) }
            }
        }
    }
    MacCard(tr("Nearby")) {
        val near = core.nearby().filter { f -> hosts.none { it.id == f.id } }
        if (near.isEmpty()) MacRow(tr("Looking for computers…"), "", true)
        near.forEachIndexed { i, f ->
            MacRow(f.name, f.address, i == 0) { TextButton({ core.pair(f) }) { Text(tr("Pair"), color = pal.accent) } }
        }
    }
    MacCard(tr("Other ways to pair")) {
        var address by rememberSaveable { mutableStateOf("") }
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth().padding(16.dp),
            placeholder = { Text(tr("Pair by address")) }, singleLine = true,
            trailingIcon = { TextButton({ core.pairAddress(address) }) { Text(tr("Pair"), color = pal.accent) } })
        MacRow(tr("Scan the QR code"), tr("Shown on the computer"), onClick = { QrScan.start(ctx, { if (!QrActivity.open(ctx, it))
            android.widget.Toast.makeText(ctx, tr("That isn\u2019t a GarnoNia pairing code"), android.widget.Toast.LENGTH_SHORT).show() },
            { android.widget.Toast.makeText(ctx, tr("Couldn’t open the QR scanner"), android.widget.Toast.LENGTH_LONG).show() }) })
        MacRow(tr("Wireless debugging"), tr("Set up once"), onClick = { Guide.open.value = true })
    }
    MacCard { MacRow(tr("Phones nearby"), "", true, { PeerActivity.open(ctx, "messages") }) }
    if (core.peer.connected) MacCard(core.peer.peerName) {
        listOf("messages" to tr("Messages"), "photos" to tr("Photos"), "files" to tr("Files")).forEachIndexed { i, (what, label) ->
            MacRow(label, "", i == 0, { PeerActivity.open(ctx, what) })
        }
    }
    TailscaleCard(core, v)
}

/** Look, language, modules, notification buttons, the banking guard and the background switches. */
@Composable
private fun GeneralCards(core: Core, v: Int) {
    val ctx = LocalContext.current
    MacCard(tr("Appearance"), content = Appearance.content)
    LanguageCard(core)
    MacCard(tr("Modules")) {
        MacRow(tr("Arrange the pages"), "", true, { NavOrder.open.value = true })
        val off = Modules.off(core.store)
        Tab.entries.map { it.name.lowercase() to tr(it.title) }.filter { it.first !in Modules.FIXED }.forEach { (id, label) ->
            SwitchRow(label, "", id !in off) { Modules.set(core.store, id, it); core.changed() }
        }
        if (off != core.modulesAtStart) MacRow(tr("Restart GarnoNia to apply"), "") {
            TextButton({ Modules.restart(ctx) }) { Text(tr("Restart"), color = pal.accent) }
        }
    }
    NotifButtonsCard(core)
    BankCard(core, v)
    // What the link over Bluetooth LE, Wi-Fi Direct and the computer's lock need: the prompt, or the settings screen.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { core.changed() }
    MacCard(tr("Permissions")) {
        listOf(Triple(tr("Bluetooth"), tr("For the link over Bluetooth LE"), (Ble.permissions() + BleServe.permissions()).distinct()),
            Triple(tr("Nearby Wi-Fi devices"), tr("For Wi-Fi Direct"), listOf(Direct.permission()))).forEachIndexed { i, (label, hint, perms) ->
            MacRow(label, hint, i == 0) {
                if (perms.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) Pill(tr("Allowed"), "good")
                else TextButton({ ask.launch(perms.toTypedArray()) }) { Text(tr("Allow"), color = pal.accent) }
            }
        }
        MacRow(tr("Accessibility service"), tr("Lets your computer lock this phone")) {
            if (InputService.running != null) Pill(tr("Allowed"), "good")
            else TextButton({ ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) { Text(tr("Allow"), color = pal.accent) }
        }
    }
    MacCard {
        SwitchRow(tr("Run in the background"), tr("Lets your computer connect to this device at any time"), core.background, true) { core.background = it }
        SwitchRow(tr("Prioritize performance"), tr("Keeps the link pinging while idle"), core.performance) { core.performance = it }
        SwitchRow(tr("Reconnect in the background"), "", core.reconnectBg) { core.reconnectBg = it }
    }
    MacCard(tr("Device name")) {
        var name by rememberSaveable { mutableStateOf(core.store.deviceName) }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().padding(16.dp), singleLine = true,
            trailingIcon = { TextButton({ core.store.setDeviceName(name); core.changed() }) { Text(tr("Save"), color = pal.accent) } })
    }
}

/** Software update: the version, a manual check, downloading and installing a newer one, and automatic checks and installs. */
@Composable
private fun AboutCards(core: Core) {
    val u = core.updates
    MacCard(tr("Software update")) {
        MacRow(tr("Version {v}", "v" to u.current), when {
            u.checking -> tr("Checking…")
            u.error.isNotEmpty() -> u.error
            u.available -> tr("Version {v} is out", "v" to u.latest)
            u.checkedAt > 0 -> tr("Up to date")
            else -> ""
        }, true) {
            if (u.available) TextButton({ u.installNow() }) { Text(tr("Install now"), color = pal.accent) }
            else TextButton({ u.checkNow() }) { Text(tr("Check now"), color = pal.accent) }
        }
        // The install's stage, and the new version's file (or its release page) to download.
        if (u.available) MacRow(when (u.stage) {
            "downloading" -> tr("Downloading… {percent}%", "percent" to (u.progress * 100).toInt())
            "installing" -> tr("Installing…")
            "ready" -> tr("Downloaded")
            else -> tr("Version {v}", "v" to u.latest)
        }, "") { TextButton({ u.open() }) { Text(tr("Download"), color = pal.accent) } }
        if (u.installError.isNotEmpty()) MacRow(u.installError, "")
        SwitchRow(tr("Check automatically"), "", u.auto) { u.auto = it }
        SwitchRow(tr("Install automatically"), tr("While no computer is connected"), u.install) { u.install = it }
    }
}
