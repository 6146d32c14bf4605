package com.garnonia.android

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.DocumentsContract
import android.provider.Settings
import android.provider.MediaStore.Images.Media
import android.util.Base64
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The pages and their controls, the viewer and the remote page, on a link whose socket records what is sent. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var core: Core
    private lateinit var link: TestLink

    @Before fun up() {
        core = freshCore(app)
        ShadowEnvironment.addExternalDir("sdcard")   // a phone has one; the setup checklist reads it
        SetupCheck.skip(app, core)
        link = TestLink(core).apply { wire.clear() }   // the tests count frames from here, not the welcome's
    }

    @After fun down() { History.view.value = null; link.close() }   // the history screen is shown app-wide

    private fun sent(t: String) = link.sent(t)
    private fun open(tab: String) = Intent(app, MainActivity::class.java).putExtra("tab", tab)
    private fun main(tab: String) = Robolectric.buildActivity(MainActivity::class.java, open(tab)).setup()
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)
    /** Taps the switch (or the control that has [key]) that follows [label] (a SwitchRow's switch has no text of its own). */
    private fun toggle(label: String, key: SemanticsPropertyKey<*> = SemanticsProperties.ToggleableState) {
        val text = ui.onNodeWithText(label).fetchSemanticsNode()
        // The control must follow its label among the label's siblings; the first one after it
        // with [key] is taken.
        val sw = text.parent!!.children.dropWhile { it.id != text.id }.first { key in it.config }
        // The switch has no text, so it is matched by its semantics id.
        ui.onNode(SemanticsMatcher("switch after $label") { it.id == sw.id }).performScrollTo().performClick()
    }
    /** The web page an activity of the app shows (its WebHost's view). */
    private fun page(a: Activity) = (a.javaClass.getDeclaredField("host").apply { isAccessible = true }.get(a) as WebHost).view
    /** The page's TD bridge, called as the page's script would. */
    private fun td(view: WebView, name: String, vararg args: Any) = shadowOf(view).getJavascriptInterface("TD").let { b ->
        b.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(b, *args) }

    @Test fun overviewTileOpensItsPageAndResetBringsTheDefaultBack() {
        // With the Files tile off, Overview offers "+ Files" to add it back.
        Tiles.set(core.store, "files", false)
        main("Overview")
        ui.onNodeWithText("+ Files").assertIsDisplayed()
        ui.onNodeWithText("Reset to default").performClick()
        assertTrue(Tiles.has(core.store, "files"))
        ui.onNodeWithText("Remote").performClick()
        ui.onNodeWithTag("Remote").assertIsDisplayed()
    }

    @Test fun clipboardHistoryRedrawsOnANewClipAndAfterClear() {
        link.hear("clip", "text" to "one")
        main("Clipboard")
        ui.onNodeWithText("1 items").assertIsDisplayed()
        link.hear("clip", "text" to "two")
        // The open page redraws when a new clip arrives.
        ui.onNodeWithText("2 items").assertIsDisplayed()
        ui.onNodeWithText("View").performClick()
        ui.onNodeWithText("Clear").performClick()
        ui.onNodeWithText("two").assertDoesNotExist()
    }

    /** The Deck page, on a deck of one tile, "Lock it" (t1). */
    private fun deck() {
        // The deck is offered before its layout arrives; idleMain lets the main thread apply both.
        core.onMessage(msg("deck.offer"))
        // "can" lists sys, so a sys tile is allowed.
        core.onMessage(JSONObject("""{"t":"deck.layout","can":["sys"],"layout":{"spaces":[{"id":"s","name":"Main",
            "pages":[{"id":"p","name":"First","tiles":[{"id":"t1","label":"Lock it","action":{"k":"sys","what":"lock"}}]}]}]}}"""))
        idleMain()
        main("Deck")
    }

    @Test fun deckTileTapRunsItAndACancelledNewTileIsTakenBack() {
        deck()
        ui.onNodeWithText("Lock it").performClick()
        assertEquals("t1", sent("deck.run").single().getString("id"))
        ui.onNodeWithText("+").performClick()
        ui.onNodeWithText("Cancel").performScrollTo().performClick()
        val saves = sent("deck.save").map { it.getJSONObject("layout").toString() }
        // Two saves: one adds the new tile, and the other takes it back after Cancel.
        assertEquals(2, saves.size)
        assertEquals(1, core.deck.find("t1")!!.second.getJSONArray("tiles").length())
    }

    @Test fun deckTileEditorDeleteSavesTheLayoutWithoutTheTile() {
        deck()
        ui.onNodeWithText("Lock it").performTouchInput { longClick() }
        ui.onNodeWithText("Delete").performScrollTo().performClick()
        assertEquals(1, sent("deck.save").size)   // the layout without the tile, which the deck now holds
        assertNull(core.deck.find("t1"))
    }

    @Test fun overviewLongPressSizesAndMovesATile() {
        main("Overview")
        ui.onNodeWithText("Remote").performTouchInput { longClick() }
        ui.onNodeWithText("Wide").performClick()
        ui.onNodeWithText("Remote").performTouchInput { longClick() }
        ui.onNodeWithText("Move earlier").performClick()
        // The Remote tile has id touchpad; Wide sets size w, and Move earlier puts it second here.
        assertEquals(listOf("screen:s", "touchpad:w", "voice:s", "files:s"), Tiles.load(core.store).items.map { "${it.id}:${it.size}" })
    }

    @Test fun overviewRowsLetABigTileStandTwoTall() {
        main("Overview")
        ui.onNodeWithText("Remote").performTouchInput { longClick() }
        ui.onNodeWithText("Big").performClick()
        // The rows button goes from 1 to 2, and a Big tile then stands two rows tall.
        ui.onNodeWithText("Rows: 1").performClick()
        val l = Tiles.load(core.store)
        assertEquals(2 to 2, l.rows to Tiles.pack(l.items, l.rows).single { it.item.id == "touchpad" }.h)
        ui.onNodeWithText("Rows: 2").assertIsDisplayed()
    }

    @Test fun permissionsCardAsksForBluetoothNearbyDevicesAndTheAccessibilityService() {
        val run = main("General")
        toggle("Bluetooth", SemanticsActions.OnClick)
        // distinct drops a permission that both lists name, so it is asked once.
        assertEquals(listOf(*Ble.permissions(), *BleServe.permissions()).distinct(), shadowOf(run.get()).lastRequestedPermission.requestedPermissions.toList())
        toggle("Nearby Wi-Fi devices", SemanticsActions.OnClick)
        assertEquals(listOf(Direct.permission()), shadowOf(run.get()).lastRequestedPermission.requestedPermissions.toList())
        toggle("Accessibility service", SemanticsActions.OnClick)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Granted in the system's prompt or settings: the row says so once the app is back.
        shadowOf(app).grantPermissions(*Ble.permissions(), *BleServe.permissions())
        // Stopping and resuming makes the row read the grants again.
        run.pause().stop().start().resume()
        ui.onNodeWithText("Allowed").assertExists()
    }

    @Test fun viewerTakesTheOfferToThePageAndItsAnswerToTheComputer() {
        val run = Robolectric.buildActivity(ViewerActivity::class.java).setup()
        val viewer = run.get()
        val view = page(viewer)
        assertEquals("file:///android_asset/web/viewer.html", shadowOf(view).lastLoadedUrl)
        assertTrue(app.assets.list("web")!!.toSet().containsAll(setOf("viewer.html", "pad.html")))
        // The page's ready call makes the phone accept the screen.
        td(view, "ready"); idleMain()
        assertTrue(sent("screen.policy").single().getBoolean("accept"))
        core.onMessage(msg("screen.state", "on" to true, "remote" to true))
        core.onMessage(msg("rtc.offer", "sdp" to "v=0 offer")); idleMain()
        // The offer reaches the page's script as JSON.
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("\"sdp\":\"v=0 offer\""))
        td(view, "send", """{"t":"rtc.answer","sdp":"v=0 answer"}""")
        assertEquals("v=0 answer", sent("rtc.answer").single().getString("sdp"))
        ui.onNodeWithText("Stop").performClick()
        // Stop asks the computer to end the share.
        assertEquals(false, sent("screen.ctl").last().getBoolean("share"))
        run.pause().stop().destroy(); idleMain()
        // Destroying the viewer withdraws the acceptance.
        assertEquals(false, sent("screen.policy").last().getBoolean("accept"))
    }

    // Expanded back to fullscreen, the viewer leaves picture-in-picture before it resumes: the session stays open.
    @Test fun viewerExpandedFromPictureInPictureStaysOpen() {
        val run = Robolectric.buildActivity(ViewerActivity::class.java).setup()
        val viewer = run.pause().get()
        // The viewer enters and leaves picture-in-picture while paused, and the resume after that
        // must not finish it.
        viewer.onPictureInPictureModeChanged(true, viewer.resources.configuration)
        viewer.onPictureInPictureModeChanged(false, viewer.resources.configuration)
        run.resume()
        assertFalse(viewer.isFinishing)
    }

    @Test fun viewerOnANewLinkAcceptsAgainAndStartsTheShare() {
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java).setup().get()
        td(page(viewer), "ready")
        // The wire is cleared after the drop, so only frames sent after the welcome are counted.
        core.onClosed(link.host, "local"); idleMain(); link.wire.clear()
        core.onWelcome(link.host); idleMain()
        assertTrue(sent("screen.policy").single().getBoolean("accept"))
        link.hear("screen.state", "on" to false, "remote" to true)
        // The computer is not sharing but the viewer is open, so the phone asks it to share.
        assertTrue(sent("screen.ctl").single().getBoolean("share"))
    }

    @Test fun remotePageMovesReachTheLink() {
        val remote = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
        val view = page(remote)
        assertEquals("file:///android_asset/web/pad.html", shadowOf(view).lastLoadedUrl)
        td(view, "move", 0, 3.0, 4.5, true)
        // The JSON writes 3.0 as 3.
        assertEquals("""{"t":"remote.mm","dx":3,"dy":4.5,"smooth":true}""", sent("remote.mm").single().toString())
    }

    @Test fun keyboardPageOpensThePadOnItsKeys() {
        main("Keyboard")
        ui.onNode(hasText("Open") and hasAnyAncestor(hasTestTag("Keyboard"))).performClick()
        val remote = Robolectric.buildActivity(RemoteActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val view = page(remote)
        td(view, "ready"); idleMain()
        // The quotes come escaped because the JSON is embedded in a string in the evaluated
        // script.
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("""\"panel\":\"keys\""""))
    }

    @Test fun clipboardSwitchesSendCopiedPicturesAndNewScreenshots() {
        val act = main("Clipboard").get()
        link.hear("clip.policy", "accept" to true, "images" to true)
        toggle("Pictures")
        assertTrue(sent("clip.policy").last().getBoolean("images"))
        // Another app copies a picture.
        val pic = Uri.parse("content://com.other/p.png")
        // Registering the stream lets the resolver open the made-up URI.
        shadowOf(app.contentResolver).registerInputStream(pic, ByteArrayInputStream(PNG))
        clipboard.setPrimaryClip(ClipData(ClipDescription("", arrayOf("image/png")), ClipData.Item(pic)))
        waitFor { sent("clip.image.part").isNotEmpty() }
        // The header's byte count equals the picture's size.
        assertEquals(PNG.size, sent("clip.image").single().getInt("bytes"))
        // Without all-files access, Screenshots ask for the photos permission; then the system saves one.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        toggle("Screenshots")
        assertEquals(core.shots.permission, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(core.shots.permission)
        val shot = app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_display_name", "Shot.png"); put("mime_type", "image/png"); put("_size", PNG.size)
            // A finished row (is_pending 0) under Pictures/Screenshots/.
            put("relative_path", "Pictures/Screenshots/"); put("is_pending", 0); put("date_added", System.currentTimeMillis() / 1000) })!!
        shadowOf(app.contentResolver).registerInputStream(shot, ByteArrayInputStream(PNG))
        app.contentResolver.notifyChange(Media.EXTERNAL_CONTENT_URI, null)
        // One second of main-looper time lets the change observer act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { sent("clip.image").size == 2 }
        // A screenshot is flagged with shot = true.
        assertTrue(sent("clip.image").last().getBoolean("shot"))
        // This computer's clipboard, each way.
        toggle("From Studio")
        assertFalse(sent("clip.policy").last().getBoolean("accept"))
        toggle("To Studio")
        assertFalse(core.sync.get("clipboard", "out"))
    }

    @Test fun computersPictureIsCopiedAgainAsAPictureAndBackReturnsToThePage() {
        core.clip.setPictures(true)
        link.hear("clip.image", "id" to "p1", "w" to 1, "h" to 1, "bytes" to PNG.size, "parts" to 1)
        link.hear("clip.image.part", "id" to "p1", "i" to 0, "data" to Base64.encodeToString(PNG, Base64.NO_WRAP))
        waitFor { clipboard.primaryClip?.getItemAt(0)?.uri != null }
        val pic = clipboard.primaryClip!!.getItemAt(0).uri
        // Another clip replaces the picture, so restoring it from the history can be seen.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "other"))
        main("Clipboard")
        ui.onNodeWithText("View").performClick()
        // A picture entry shows its width × height.
        ui.onNodeWithText("Picture · 1 × 1").performClick()
        assertEquals(pic, clipboard.primaryClip!!.getItemAt(0).uri)
        ui.onNodeWithText("‹ Back").performClick()
        ui.onNodeWithTag("Clipboard").assertIsDisplayed()
    }

    @Test fun twoPicturesOfOneSizeAreBothInTheClipboardHistory() {
        core.clip.setPictures(true)
        // Each picture comes whole in "png" with no parts; the two have the same size but
        // different ids.
        for (id in listOf("p1", "p2")) link.hear("clip.image", "id" to id, "w" to 1, "h" to 1, "png" to Base64.encodeToString(PNG, Base64.NO_WRAP))
        waitFor { core.history.clip().size == 2 }
    }

    @Test fun connectionPageOffersAnInviteAndNotNowDismissesIt() {
        val invite = JSONObject().put("t", "invite").put("v", 1).put("id", "pc2").put("name", "Other computer").put("os", "linux")
            .toString().toByteArray()
        // An invite datagram goes to the loopback address on port 47801.
        DatagramSocket().use { it.send(DatagramPacket(invite, invite.size, InetAddress.getLoopbackAddress(), 47801)) }
        // 0x10001 is the invite notification's id.
        fun asked() = app.getSystemService(NotificationManager::class.java).activeNotifications.any { it.id == 0x10001 }
        waitFor { core.invite != null && asked() }
        main("Connection")
        ui.onNodeWithText("Other computer invites this phone").assertIsDisplayed()
        ui.onNodeWithText("Not now").performClick()
        assertNull(core.invite)
        assertFalse(asked())   // nor is it asked in the notification any more
    }

    @Test fun connectionPageSaysWhichWayTheSessionRuns() {
        main("Connection")
        // The test link is not Bluetooth, so the page shows Wi-Fi.
        ui.onNodeWithText("Connected · Wi-Fi").assertIsDisplayed()
    }

    @Test fun pageSwitchesAskTheComputer() {
        val m = main("Screen")
        toggle("See the phone’s screen on the computer")
        assertTrue(sent("phone.mirror").single().getBoolean("open"))
        m.newIntent(open("Camera"))
        toggle("Use the phone as a webcam")
        // The webcam asks for the back camera.
        assertEquals("back", sent("phone.camera").single().getString("facing"))
        m.newIntent(open("Calls"))
        toggle("Calls on the computer")
        assertEquals("calls", sent("hub.set").single().getString("what"))
        // The hub switch is also kept on the phone.
        assertTrue(core.hub.on("calls"))
    }

    @Test fun remotePageSetsSpeedAndTapAndMakesTheGamepad() {
        main("Remote")
        ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        assertEquals(1.5f, core.remote.speed)
        toggle("Tap to click")
        assertFalse(core.remote.tapClick)
        toggle("Gamepad")
        // The gamepad is made, and the choice is stored for next time.
        assertTrue(core.btPadMade && core.store.flag("remote.btpad", false))
    }

    @Test fun soundStartShowsWhileTheComputerAsks() {
        main("Sound")
        ui.onNodeWithText("Start").assertDoesNotExist()
        link.hear("phone.sound.want", "on" to true)
        shadowOf(app).clearNextStartedActivities()   // the consent asked at once
        ui.onNodeWithText("Start").performClick()
        assertEquals(SoundActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun deviceNameIsSavedFromGeneral() {
        main("General")
        // General's device name is the only text field there.
        ui.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("Ann’s phone")
        ui.onNodeWithText("Save").performScrollTo().performClick()
        assertEquals("Ann’s phone", core.store.deviceName)
    }

    @Test fun filesPageChoosesTheSharedFolderAndOpensTheComputers() {
        val act = main("Files").get()
        ui.onNodeWithText("Choose").performClick()
        val pick = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies")))
        assertEquals(File(Environment.getExternalStorageDirectory(), "Movies"), core.share.folder)
        // Once the computer shares a folder, Open goes to the provider's "pc" root.
        link.hear("share.host", "on" to true, "port" to 4000, "token" to "0123456789abcdef", "name" to "Studio")
        ui.onNodeWithText("Open").performScrollTo().performClick()
        assertEquals(DocumentsContract.buildRootUri(PcShareProvider.authority(app), "pc"), shadowOf(app).nextStartedActivity.data)
    }

    companion object {
        /** A 1 × 1 PNG. */
        private val PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    }
}
