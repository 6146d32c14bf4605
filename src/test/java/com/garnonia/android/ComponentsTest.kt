package com.garnonia.android

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.media.MediaFormat
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.garnonia.stub.Audio
import com.garnonia.stub.Projection
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import javax.net.ssl.SSLServerSocket
import kotlin.io.path.createTempDirectory
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

/** The components the code starts, each from its caller's path, with the computer's side of the
 *  link replaced by a recording socket and a TLS server holding the pinned key. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ComponentsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var core: Core
    private lateinit var link: TestLink

    @Before fun up() { core = freshCore(app) }
    @After fun down() = endCore(core)

    /** The link after a welcome from 127.0.0.1:[port], pinned to the test key. */
    private fun connect(port: Int) { link = TestLink(core, Host("mac-1", "Studio", "mac", "127.0.0.1", port, fp, "tok", 5L)) }

    private fun sent(t: String) = link.sent(t)
    private fun server() = ssl.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 } as SSLServerSocket

    @Test fun refusedCaptureIsToldToTheComputer() {
        val pc = server(); connect(pc.localPort)
        core.onMessage(msg("phone.mirror.want", "on" to true)); idleMain()
        Robolectric.buildService(SoundService::class.java, Intent().putExtra("code", Activity.RESULT_CANCELED).putExtra("data", Intent()))
            .create().startCommand(0, 1)
        assertEquals("Screen capture wasn’t allowed on the phone", sent("phone.mirror.state").last().getString("error"))
        // A capture allowed later (as the sound's asks for one) starts the mirror, and the refusal is gone.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { i, o -> o.put(i) })
        val ok = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection()) })
        val svc = Robolectric.buildService(SoundService::class.java, Intent().putExtra("code", Activity.RESULT_OK).putExtra("data", ok))
            .create().startCommand(0, 1)
        assertEquals(true to "", sent("phone.mirror.state").last().let { it.getBoolean("on") to it.getString("error") })
        svc.destroy(); pc.close()
    }

    @Config(shadows = [Audio::class])
    @Test fun screenAndSoundStreamToTheComputerAfterConsent() {
        val pc = server(); connect(pc.localPort)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { i, o -> o.put(i) })
        core.onMessage(msg("phone.mirror.want", "on" to true, "maxSize" to 640, "key" to "k1")); idleMain()
        val act = Robolectric.buildActivity(SoundActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val ask = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK,
            Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection(audio = true)) }))
        assertTrue(act.isFinishing)
        val svc = Robolectric.buildService(SoundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // maxSize halves the 720x1280 screen; the stream carries the key and opens with the size.
        assertEquals(listOf(360, 640, 720, 1280), core.mirror.size.toList())
        pc.accept().use { s ->
            val inp = DataInputStream(s.getInputStream())
            @Suppress("DEPRECATION") val head = generateSequence { inp.readLine() }.takeWhile { it.isNotEmpty() }.toList()
            assertEquals("POST /garnonia/mirror?key=k1 HTTP/1.1", head[0])
            @Suppress("DEPRECATION") inp.readLine()
            assertEquals(listOf(1 shl 31, 360, 640), List(3) { inp.readInt() })
        }
        assertTrue(sent("phone.mirror.state").last().getBoolean("on"))
        // Sound joins the running capture on its own stream.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(64, 64) { i, o -> o.put(i) })
        core.onMessage(msg("phone.sound.want", "on" to true)); idleMain()
        pc.accept().use { @Suppress("DEPRECATION") assertEquals("POST /garnonia/sound HTTP/1.1", DataInputStream(it.getInputStream()).readLine()) }
        assertTrue(sent("phone.sound.state").last().getBoolean("on"))
        core.onMessage(msg("phone.mirror.want", "on" to false)); idleMain()
        assertFalse(sent("phone.mirror.state").last().getBoolean("on"))
        core.onMessage(msg("phone.sound.want", "on" to false)); idleMain()
        assertEquals(SoundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc.destroy()
        assertNull(SoundService.running)
    }

    @Test fun refusedConsentIsReportedToTheComputer() {
        connect(1)
        core.onMessage(msg("phone.sound.want", "on" to true)); idleMain()
        val act = Robolectric.buildActivity(SoundActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Playback capture needs the microphone permission first.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        act.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(sent("phone.sound.state").last().getString("error").isNotEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun computerLocksThroughInputServiceAndTakesAPhoto() {
        connect(1)
        val input = Robolectric.buildService(InputService::class.java).create().get()
        InputService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(input)
        core.onMessage(msg("dev.do", "do" to "lock")); idleMain()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(input).globalActionsPerformed)
        input.onUnbind(null)   // the user turns it off again, so no later test finds it running

        core.onMessage(msg("cam.capture", "on" to true)); idleMain()
        val cam = Robolectric.buildActivity(CaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val shot = shadowOf(cam).nextStartedActivityForResult
        @Suppress("DEPRECATION") val out = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.cacheDir, "clip/" + out.lastPathSegment).writeText("jpeg")   // the camera app's photo
        shadowOf(cam).receiveResult(shot.intent, Activity.RESULT_OK, null)
        assertEquals(out.lastPathSegment, sent("file.offer").single().getString("name"))
        assertTrue(cam.isFinishing && sent("cam.capture").single().getBoolean("ok"))
        // The computer calls a second capture off.
        core.onMessage(msg("cam.capture", "on" to true)); idleMain()
        val again = Robolectric.buildActivity(CaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        core.onMessage(msg("cam.capture", "on" to false)); idleMain()
        assertTrue(again.isFinishing && !sent("cam.capture").last().getBoolean("ok"))
    }

    @Test fun computersShareOpensAndReadsThroughTheProvider() {
        connect(1)
        val root = createTempDirectory().toFile().also { File(it, "notes.txt").writeText("hi") }
        val dav = Dav(root, "0123456789abcdef", "Studio", ssl) { true }.apply { start() }
        core.share.openOverWifi()
        core.onMessage(msg("share.host", "on" to true, "port" to dav.port, "token" to "0123456789abcdef", "name" to "Studio")); idleMain()
        assertEquals(DocumentsContract.buildRootUri(PcShareProvider.authority(app), "pc"), shadowOf(app).nextStartedActivity.data)
        val p = Robolectric.buildContentProvider(PcShareProvider::class.java).create().get()
        p.queryRoots(null).use { it.moveToFirst(); assertEquals("Studio", it.getString(2)) }
        p.queryChildDocuments("/", null, null as String?).use { it.moveToFirst(); assertEquals("/notes.txt" to "notes.txt", it.getString(0) to it.getString(1)) }
        // Robolectric's pipe is a file the copy fills while it's read.
        val inp = ParcelFileDescriptor.AutoCloseInputStream(p.openDocument("/notes.txt", "r", null))
        val got = StringBuilder(); repeat(250) { if (got.length < 2) { got.append(String(inp.readBytes())); Thread.sleep(20) } }
        assertEquals("hi", got.toString())
        dav.stop()
    }

    @Test fun quickActionsSendTheClipboardAndOpenThePad() {
        connect(1)
        QuickActions.set(core, "exit", false); QuickActions.set(core, "remote", true)
        val (clip, _, remote) = QuickActions.actions(app, core).map { shadowOf(it.actionIntent).savedIntent }
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "hello"))
        Robolectric.buildActivity(ClipActivity::class.java, clip).setup().windowFocusChanged(true)
        assertEquals("hello", sent("clip").last().getString("text"))
        val r = Robolectric.buildActivity(RemoteActivity::class.java, remote).setup()
        val view = r.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/web/pad.html", shadowOf(view).lastLoadedUrl)
        assertTrue(core.remote.active)
        r.pause()
        assertFalse(core.remote.active)
    }

    @Test fun installerAnswerReachesUpdates() {
        val i = Intent(app, UpdateReceiver::class.java).setPackage(app.packageName)
        app.sendBroadcast(Intent(i).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("confirm"))); idleMain()
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
        assertEquals("", core.updates.installError)
        app.sendBroadcast(Intent(i).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space")); idleMain()
        assertEquals("no space", core.updates.installError)
    }

    companion object {
        /** The computer's TLS key. */
        private val held by lazy { HeldCertificate.Builder().build() }
        private val ssl by lazy { HandshakeCertificates.Builder().heldCertificate(held).build().sslContext() }
        private val fp by lazy { hex(Proto.sha256(held.certificate.encoded)) }
    }
}
