package com.garnonia.android

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garnonia.stub.Computer
import com.garnonia.stub.Scanner
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The "tab" extra names a Tab by its enum name, as the loop below passes t.name.
     */
    private fun open(tab: String) = Intent(ctx, MainActivity::class.java).putExtra("tab", tab)

    // Each test gets its own Core. The device gets a shared storage volume, as phones have (SetupCheck
    // asks about all-files access on it).
    @Before fun up() {
        freshCore(ctx)
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @Test fun firstRunShowsTheChecklistThenThePages() {
        // No SetupCheck.skip has run, so the checklist comes before the pages.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(MainActivity.shown)
        ui.onNodeWithText("Set up GarnoNia").assertIsDisplayed()
        // The button may lie below the fold, so it is scrolled into view before the click.
        ui.onNodeWithText("Skip for now").performScrollTo().performClick()
        ui.onNodeWithTag("Overview").assertIsDisplayed()
    }

    @Test @Config(shadows = [Scanner::class]) fun scannedPairingCodePairs() {
        // Port 0 asks the system for a free port; the socket closes at once and the stub computer
        // binds that number.
        val pc = Computer(ServerSocket(0).use { it.localPort }).start()
        // Skipping the checklist lets the Connection tab open directly.
        SetupCheck.skip(ctx, Core.get(ctx))
        Robolectric.buildActivity(MainActivity::class.java, open("Connection")).setup()
        // A phone starts ML Kit through its provider as the app starts; Robolectric makes a provider when it is first asked for.
        ctx.contentResolver.acquireContentProviderClient("com.garnonia.android.mlkitinitprovider")!!.close()
        ui.onNodeWithText("Scan the QR code").performScrollTo().performClick()
        // The scanned link carries the stub's id, the loopback address and its port; answer must
        // accept it.
        assertTrue(Scanner.answer("garnonia://pair?id=${pc.id}&a=127.0.0.1&p=${pc.port}&n=Desk"))
        ui.waitForIdle()
        // Robolectric only records the started scanner activity, so it is built from that intent
        // by hand.
        Robolectric.buildActivity(QrActivity::class.java, shadowOf(ctx as Application).nextStartedActivity).create()
        // Pairing runs off the test thread, so its phase is polled until both sides show a code.
        waitFor { Core.get(ctx).link.pair?.phase == "code" }
        ui.onNodeWithText("Codes match").performScrollTo().performClick()
        waitFor { Core.get(ctx).link.connected }
        assertEquals(pc.id, Core.get(ctx).host!!.id)
        // Stopping both ends keeps the socket and the Core from running on into later tests.
        pc.stop(); endCore(Core.get(ctx))
    }

    @Test fun tabExtraSelectsItsPageAndSearchFindsOne() {
        SetupCheck.skip(ctx, Core.get(ctx))
        val main = Robolectric.buildActivity(MainActivity::class.java, open("Media")).setup()
        ui.onNodeWithTag("Media").assertIsDisplayed()
        // newIntent reuses the running activity; every Tab must be reachable by its name.
        for (t in Tab.entries) { main.newIntent(open(t.name)); ui.onNodeWithTag(t.name).assertIsDisplayed() }
        ui.onNodeWithText("More").performClick()
        ui.onNodeWithText("Search").performClick()
        // Only a text field inside the dialog matches, not one on the page behind it.
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("dark mode")
        ui.onNodeWithText("Dark mode").performClick()
        ui.onNodeWithTag("General").assertIsDisplayed()
    }

    // "on the phone" names the phone as where things go, as "on phone" does: the computer's notifications come first.
    @Test fun searchReadsTheSideAfterAnArticleAsTheDestination() {
        // Search items come from each tab's name and title.
        val items = Search.items(Tab.entries.map { it.name to it.title })
        assertEquals("Computer notifications on the phone", Search.match("notifications on the phone", items).first().en)
    }

    // Each literal tr("…") key of src/main is in every catalogue the picker loads, with its {placeholders}.
    @Test fun everyLanguageCarriesEveryKeyAndItsPlaceholders() {
        val core = Core.get(ctx)
        val esc = Regex("""\\(u\p{XDigit}{4}|.)""")   // the Kotlin escapes \n, \u2019, \"
        val keys = File("src/main/java").walk().filter { it.extension == "kt" }.flatMap {
            // The lookbehind skips calls such as x.tr( or str(; keys holding a $ template are left
            // out, and the literal must end at a comma or a closing bracket.
            Regex("""(?<![\w.])tr\("((?:[^"\\$]|\\.)*)"[,)]""").findAll(it.readText()).map { m -> m.groupValues[1] }
        }.map { esc.replace(it) { e -> e.groupValues[1].let { c -> if (c == "n") "\n" else if (c.length == 5) "${c.drop(1).toInt(16).toChar()}" else c } } }.toSet()
        // An empty set would pass the loop trivially, so a wrong path or regex fails here instead.
        assertTrue(keys.size > 400)
        // The first entry of LANGUAGES is not checked against a catalogue.
        for ((code, _) in I18n.LANGUAGES.drop(1)) {
            core.setLanguage(code)
            // A catalogue that did not load would leave tr returning the English key.
            assertNotEquals(code, "Language", tr("Language"))
            val cat = JSONObject(ctx.assets.open("i18n/$code.json").reader().readText())
            // A key needs a non-empty translation, and every {name} in the key must also appear in
            // the translated text.
            for (k in keys) assertTrue("$code: $k", cat.optString(k).isNotEmpty() && Regex("""\{\w+\}""").findAll(k).all { it.value in tr(k) })
        }
        // Later tests in the same process expect English text.
        core.setLanguage("en")
        assertEquals("Language", tr("Language"))
    }

    @Test fun arrangeResetLandsOnTheFirstPage() {
        val core = Core.get(ctx)
        SetupCheck.skip(ctx, core)
        // The saved order puts Deck first, so Reset must land on Overview and not on Deck.
        NavOrder.save(core.store, listOf("Deck", "Overview"), 4)
        Robolectric.buildActivity(MainActivity::class.java, open("General")).setup()
        ui.onNodeWithText("Arrange the pages").performScrollTo().performClick()
        ui.onNodeWithText("Reset").performClick()
        ui.onNodeWithTag("Overview").assertIsDisplayed()
    }
}
