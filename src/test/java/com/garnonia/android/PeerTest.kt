package com.garnonia.android

import android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.READ_SMS
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.garnonia.stub.Device
import java.io.BufferedOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.Security
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Two phones in one JVM: this app (phone A, through PeerActivity) finds phone B (a second Core
 * hosting on its PeerServer) by B's beacon, is turned away once, then let in after the codes
 * match, and browses B's messages, photos and files, saving one of B's files into its Downloads.
 */
@RunWith(RobolectricTestRunner::class)
class PeerTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun browsesTheOtherPhone() {
        Security.addProvider(Device.Keys)
        shadowOf(app).grantPermissions(READ_SMS, READ_CONTACTS, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, MANAGE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(Rows::class.java, "sms")
        Robolectric.setupContentProvider(Rows::class.java, "media")
        ShadowEnvironment.addExternalDir("sdcard")
        File(Environment.getExternalStorageDirectory().apply { mkdirs() }, "notes.txt").writeText("hello")
        val a = freshCore(app)
        val b = Core::class.java.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }.newInstance(app)
        b.peer.start()
        Robolectric.buildActivity(PeerActivity::class.java).setup()
        val beacon = JSONObject().put("t", "beacon").put("v", 1).put("id", "phone-b").put("name", "Phone B")
            .put("os", "android").put("ap", 1).put("phost", b.discovery.peerPort).toString().toByteArray()
        val udp = DatagramSocket()
        // Core.version is a StateFlow set from network threads: the test clock lets its collector run.
        fun see(text: String, meanwhile: () -> Unit = {}) = ui.waitUntil(10_000) {
            meanwhile(); ui.mainClock.advanceTimeByFrame(); runCatching { ui.onNodeWithText(text).assertExists() }.isSuccess
        }
        fun knock() {
            see("Phone B") { udp.send(DatagramPacket(beacon, beacon.size, InetAddress.getLoopbackAddress(), 47801)) }
            ui.onNodeWithText("Phone B").performClick()
            ui.waitUntil(10_000) { b.peer.asking?.code?.isNotEmpty() == true }
        }
        knock(); b.peer.deny()
        see("Phone B didn’t let this phone in.")
        knock()
        assertEquals(b.peer.asking!!.code, a.peer.code)
        b.peer.allow()
        see("+15550100"); ui.onNodeWithText("+15550100").performClick()
        see("‹ Back"); see("Hi there")
        ui.onNodeWithText("Photos").performClick(); see("▶")
        ui.onNodeWithText("Files").performClick(); see("notes.txt")
        ui.onNodeWithText("notes.txt").performClick(); see("Saving notes.txt in Downloads › GarnoNia…")
        ui.waitUntil(10_000) { Rows.got.exists() && Rows.got.readText() == "hello" }
    }

    /** A refusal is sent and the socket closed at once (Peer.deny): both frames reach the other phone,
     *  also when the writer takes them only after the close. */
    @Test fun refusalArrivesBeforeTheSocketCloses() = ServerSocket(0).use { server ->
        val phone = Socket(InetAddress.getLoopbackAddress(), server.localPort)
        val s = server.accept()
        val ws = PeerServer.Ws(s, BufferedOutputStream(s.getOutputStream()))
        ws.send("""{"t":"peer.no"}"""); ws.close()
        ws.startWriter().join()
        assertEquals("\u0081\u000f{\"t\":\"peer.no\"}\u0088\u0000", String(phone.getInputStream().readBytes(), Charsets.ISO_8859_1))
    }

    /** One row for any query, with the columns asked for: an incoming SMS, a video. Inserts write to [got]. */
    class Rows : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(cols).apply { addRow(cols!!.map { ROW[it] }) }
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.parse("content://media/external/downloads/1")
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(got, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
        companion object {
            val got get() = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "got")
            val ROW = mapOf("_id" to 7, "thread_id" to 3, "address" to "+15550100", "body" to "Hi there",
                "date" to 1_700_000_000_000, "read" to 1, "type" to 1, "media_type" to 3, "date_added" to 1_700_000_000,
                "_display_name" to "clip.mp4")
        }
    }
}
