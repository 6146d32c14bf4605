package com.garnonia.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garnonia.stub.Computer
import com.garnonia.stub.Release
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app with the stand-ins: it pairs with the computer (the same code on both sides) and shares the clipboard
 *  both ways; it finds a newer release on the release host. */
@RunWith(RobolectricTestRunner::class)
class ComputerTest {
    @Test fun pairsAndSharesTheClipboard() {
        val heard = CopyOnWriteArrayList<String>()
        val pc = Computer(out = { heard.add(it) }).start()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val core = freshCore(ctx)
        core.pairAddress("127.0.0.1")
        // Both sides must show a code before comparing, or the assertion below could compare a
        // code the computer has not set yet.
        waitFor { core.link.pair?.phase == "code" && pc.code.isNotEmpty() }
        assertEquals(pc.code, core.link.pair!!.code)
        core.link.confirmCode()
        waitFor { core.link.connected }
        assertEquals(pc.id, core.host!!.id)

        // The phone only sends its clipboard once the computer's policy says it accepts, so the
        // wait below comes before the clip is set.
        pc.send("""{"t":"clip.policy","accept":true}""")
        waitFor { core.clip.peerAccepts }
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("", "from the phone"))
        waitFor { heard.any { "from the phone" in it } }
        pc.send("""{"t":"clip","text":"from the computer"}""")
        waitFor { cm.primaryClip?.getItemAt(0)?.text == "from the computer" }
        pc.stop(); endCore(core)
    }

    @Test fun checkFindsTheReleaseHostsNewerVersion() {
        val release = Release(File("target/resources.ap_"), out = {}).start().apply { trust(); tag = "3.3.0" }
        val core = freshCore(ApplicationProvider.getApplicationContext())
        core.updates.checkNow()
        // A failed check ends the wait too, and its error then shows in the assertion below.
        waitFor { core.updates.checkedAt > 0 || core.updates.error.isNotEmpty() }
        // The three values are compared as one list, so a failure shows all of them together.
        assertEquals(listOf("", "3.3.0", true), listOf(core.updates.error, core.updates.latest, core.updates.available))
        release.stop(); endCore(core)
    }
}
