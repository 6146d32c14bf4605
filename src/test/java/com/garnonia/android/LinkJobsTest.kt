package com.garnonia.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.garnonia.stub.Computer
import java.io.File
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Reaching the computer by QR link and by cable (with the stand-in computer), and files both ways. */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var core: Core
    private lateinit var link: TestLink
    private val heard = CopyOnWriteArrayList<JSONObject>()
    private var computer: Computer? = null
    private val pc by lazy { Computer(freePort(), out = { heard += JSONObject(it) }).start().also { computer = it } }

    @Before fun up() { core = freshCore(app) }
    @After fun down() { computer?.stop(); endCore(core) }

    /**
     * The socket is closed at once, so nothing listens on the returned port.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
    private fun heard(t: String) = heard.filter { it.optString("t") == t }
    private fun sha(s: String) = hex(Proto.sha256(s.toByteArray()))
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun share(uri: Uri, alias: String = "ShareActivity") = Robolectric.buildActivity(ShareActivity::class.java,
        Intent(Intent.ACTION_SEND).setComponent(ComponentName(app, "com.garnonia.android.$alias")).putExtra(Intent.EXTRA_STREAM, uri)).create()
    private fun file(name: String, text: String) = FileProvider.getUriForFile(app, "com.garnonia.android.files",
        File(app.cacheDir, "clip/$name").apply { parentFile!!.mkdirs(); writeText(text) })
    private fun computerSends(id: String, text: String, sum: String = sha(text), drop: String = "send") {
        link.hear("file.offer", "id" to id, "drop" to drop, "name" to "$id.txt", "size" to text.length)
        link.hear("file.chunk", "id" to id, "seq" to 0, "data" to b64(text))
        link.hear("file.end", "id" to id, "sha256" to sum)
    }

    @Test fun qrLinkPairsOnceTheCodesMatch() {
        fun scan(port: Int) = Robolectric.buildActivity(QrActivity::class.java, Intent(Intent.ACTION_VIEW,
            Uri.parse("garnonia://pair?id=${pc.id}&a=127.0.0.1&p=$port&n=Desk&k=qr1"))).create()
        // Nothing listens on a fresh free port, so this scan ends in the "Can’t reach" toast.
        scan(freePort())
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Can’t reach Desk") == true }
        scan(pc.port)
        // The code is compared, as in any pairing over the network: nothing is confirmed before the user does.
        waitFor { core.link.pair?.phase == "code" }
        // Gives an unasked confirmation time to arrive before checking that none did.
        Thread.sleep(300)
        assertTrue(heard("pair.confirm").isEmpty() && core.link.pair?.phase == "code")
        core.link.confirmCode()
        waitFor { core.link.connected }
        assertEquals(pc.id, core.host!!.id)
        // The QR's k value is sent as "wired" in pair.start.
        assertEquals("qr1", heard("pair.start").single().getString("wired"))
    }

    @Test fun sessionThroughTailscaleKeepsTheStoredAddress() {
        val h = Host("mac-1", "Studio", "mac", "10.0.0.2", 47800, "ab:cd", "tok", 5L).also { core.store.putHost(it) }
        // A session over another address leaves the stored address as it was.
        TestLink(core, h.copy(address = "100.101.47.1"))
        assertEquals("10.0.0.2", core.store.hosts().single().address)
    }

    @Test fun addressesNoUrlCanTakeEndInAFailedPairing() {
        // Both a host with a port and an IPv6 address must fail with an error that starts with the
        // address as given.
        for (a in listOf("10.47.0.1:47802", "fe80::1")) {
            core.pairAddress(a)
            waitFor { core.link.pair?.let { it.address == a && it.phase == "failed" } == true }
            assertTrue(core.link.pair!!.error, core.link.pair!!.error.startsWith("Couldn’t connect to $a ("))
        }
    }

    @Test fun cableBroadcastPairsAndConnectsOverUsb() {
        app.sendBroadcast(Intent().setComponent(ComponentName(app, WiredReceiver::class.java))
            .putExtra("host", pc.id).putExtra("port", pc.port).putExtra("nonce", "usb1"))
        waitFor { heard("phone.wired").isNotEmpty() }
        assertTrue(core.link.connected && core.link.wired)
        assertEquals("usb1", heard("phone.wired").single().getString("nonce"))
        // Given a Bluetooth port too, the cable still wins: the session is not a Bluetooth one.
        core.link.connect(core.host!!, usbPort = pc.port, blePort = pc.port)
        waitFor { core.link.connected }
        assertTrue(core.link.wired && !core.link.ble)
    }

    @Test fun filesGoToTheComputerAndComeBackChecked() {
        link = TestLink(core)
        val picked = file("a.txt", "abc")
        // The bytes as the provider streams them: Robolectric's descriptors can't be closed on this JVM.
        shadowOf(app.contentResolver).registerInputStream(picked, "abc".byteInputStream())
        share(picked)
        waitFor { link.sent("file.offer").isNotEmpty() }
        val offer = link.sent("file.offer").single()
        assertEquals("a.txt" to 3, offer.getString("name") to offer.getInt("size"))
        link.hear("file.accept", "id" to offer.getString("id"))
        waitFor { link.sent("file.end").isNotEmpty() }
        assertEquals(b64("abc"), link.sent("file.chunk").single().getString("data"))
        assertEquals(sha("abc"), link.sent("file.end").single().getString("sha256"))

        // f2's checksum is of other text, so it fails with "checksum".
        computerSends("f1", "hey"); computerSends("f2", "hey", sum = sha("hex"))
        waitFor { link.sent("file.done").size == 2 }
        val (good, bad) = link.sent("file.done")
        // Received files are saved under Download/GarnoNia with the offered name.
        assertEquals(true to "Download/GarnoNia/f1.txt", good.getBoolean("ok") to good.getString("path"))
        assertEquals(false to "checksum", bad.getBoolean("ok") to bad.getString("error"))
    }

    @Test fun phonesFilesOfferedOnTheComputersClipboard() {
        link = TestLink(core)
        share(file("a.txt", "abc"), "CopyToComputer")
        waitFor { link.sent("fclip.offer").isNotEmpty() }
        val ours = link.sent("fclip.offer").single()
        assertEquals("a.txt", ours.getJSONArray("items").getJSONObject(0).getString("name"))
        link.hear("fclip.paste", "id" to ours.getString("id"))
        waitFor { link.sent("file.offer").isNotEmpty() }
        // Pasting sends the files with drop "paste" and the clip offer's id as batch.
        assertEquals("paste" to ours.getString("id"), link.sent("file.offer").single().let { it.getString("drop") to it.getString("batch") })
    }

    @Test fun savedFileClipEndsItsNotificationAndOffer() {
        link = TestLink(core)
        link.hear("fclip.offer", "id" to "c2", "items" to JSONArray().put(JSONObject().put("name", "c2.txt")), "files" to 1, "bytes" to 2)
        // Fetching shows a "Saving" notification until the file is in.
        core.fclip.fetch("c2", true)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Saving c2.txt from Studio" })
        computerSends("c2", "hi", drop = "paste")
        waitFor { core.fclip.incoming == null }
        // Once saved, the status clears and the saving notice is replaced by a finished one.
        assertEquals("" to listOf("c2.txt from Studio"), core.fclip.status to nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test fun computersCopiedFileComesOverFx2OntoTheClipboard() {
        assertTrue(core.connectQr(pc.id, listOf("127.0.0.1"), pc.port, "", ""))
        waitFor { core.link.pair?.phase == "code" }
        core.link.confirmCode()
        waitFor { core.link.connected }
        val f = File(pc.dir, "c1.txt").apply { writeText("hi") }
        pc.send("""{"t":"fclip.offer","id":"c1","items":[{"name":"c1.txt"}],"files":1,"bytes":2}""")
        fun copyHere() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title == "Copy here" }
        waitFor { copyHere() != null }
        copyHere()!!.actionIntent.send()
        waitFor { heard("fclip.paste").isNotEmpty() }
        // The offer carries the computer's path. The file must arrive without a file.pull
        // fallback.
        pc.send("""{"t":"file.offer","path":"${f.path}","drop":"paste","batch":"c1"}""")
        val cm = app.getSystemService(ClipboardManager::class.java)
        waitFor { cm.primaryClip?.getItemAt(0)?.uri != null && heard("file.done").isNotEmpty() }
        assertTrue(heard("file.done").single().getBoolean("ok") && heard("file.pull").isEmpty())   // no fall back from fx2
        // Pasted files land in the cache under clip/<batch>/<name>.
        val got = File(app.cacheDir, "clip/c1/c1.txt")
        assertEquals("hi", got.readText())
        assertEquals(FileProvider.getUriForFile(app, "com.garnonia.android.files", got), cm.primaryClip!!.getItemAt(0).uri)
    }
}
