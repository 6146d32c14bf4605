package com.garnonia.android

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The Overview and Deck pages, the viewer and the remote page, on a link whose socket records what is sent. */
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
    private fun main(tab: String) = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("tab", tab)).setup()
    /** The page's TD bridge, called as the page's script would. */
    private fun td(view: WebView, name: String, vararg args: Any) = shadowOf(view).getJavascriptInterface("TD").let { b ->
        b.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(b, *args) }

    @Test fun overviewTileOpensItsPageAndResetBringsTheDefaultBack() {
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
        ui.onNodeWithText("2 items").assertIsDisplayed()
        ui.onNodeWithText("View").performClick()
        ui.onNodeWithText("Clear").performClick()
        ui.onNodeWithText("two").assertDoesNotExist()
    }

    /** The Deck page, on a deck of one tile, "Lock it" (t1). */
    private fun deck() {
        core.onMessage(msg("deck.offer"))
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
        assertEquals(listOf("screen:s", "touchpad:w", "voice:s", "files:s"), Tiles.load(core.store).items.map { "${it.id}:${it.size}" })
    }

    @Test fun viewerTakesTheOfferToThePageAndItsAnswerToTheComputer() {
        val run = Robolectric.buildActivity(ViewerActivity::class.java).setup()
        val viewer = run.get()
        val view = (ViewerActivity::class.java.getDeclaredField("host").apply { isAccessible = true }.get(viewer) as WebHost).view
        assertEquals("file:///android_asset/web/viewer.html", shadowOf(view).lastLoadedUrl)
        assertTrue(app.assets.list("web")!!.toSet().containsAll(setOf("viewer.html", "pad.html")))
        td(view, "ready"); idleMain()
        assertTrue(sent("screen.policy").single().getBoolean("accept"))
        core.onMessage(msg("screen.state", "on" to true, "remote" to true))
        core.onMessage(msg("rtc.offer", "sdp" to "v=0 offer")); idleMain()
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("\"sdp\":\"v=0 offer\""))
        td(view, "send", """{"t":"rtc.answer","sdp":"v=0 answer"}""")
        assertEquals("v=0 answer", sent("rtc.answer").single().getString("sdp"))
        ui.onNodeWithText("Stop").performClick()
        assertEquals(false, sent("screen.ctl").last().getBoolean("share"))
        run.pause().stop().destroy(); idleMain()
        assertEquals(false, sent("screen.policy").last().getBoolean("accept"))
    }

    @Test fun remotePageMovesReachTheLink() {
        val remote = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
        val view = (RemoteActivity::class.java.getDeclaredField("host").apply { isAccessible = true }.get(remote) as WebHost).view
        assertEquals("file:///android_asset/web/pad.html", shadowOf(view).lastLoadedUrl)
        td(view, "move", 0, 3.0, 4.5, true)
        assertEquals("""{"t":"remote.mm","dx":3,"dy":4.5,"smooth":true}""", sent("remote.mm").single().toString())
    }
}
