// A second phone for phone to phone (test scope, the host's part, not the app's). Robolectric has one
// application per JVM, and the phone's system data (its providers and storage) and the app's process-wide
// parts (Core.get in its services and activities, PeerScreen) are one per process, so a second Core in this
// JVM would share them with the first. The second phone is therefore a second JVM started by the start
// command in its network namespace: the app's own Core (Core.get: its Discovery, PeerServer and Hub) on a
// Robolectric of its own, with its own data from Device. `phone2 STEP` sends it a step (the first one
// starts it); its lines come back as `phone2< …`. Its steps: allow | deny (a phone asking in, or asking
// for the screen) | hangup | quit.
package com.garnonia.stub

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.garnonia.android.Core
import com.garnonia.android.PeerScreen
import com.garnonia.android.PeerScreenService
import java.lang.management.ManagementFactory
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/** The second phone's side, in the start command: its JVM, started on the first `phone2` step. */
object SecondPhone {
    private var proc: Process? = null

    fun step(arg: String) {
        val p = proc ?: ProcessBuilder(listOf(ProcessHandle.current().info().command().get()) +
            ManagementFactory.getRuntimeMXBean().inputArguments + listOf("-cp", System.getProperty("java.class.path"), "com.garnonia.stub.Phone2Kt"))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start().also { p ->
                proc = p
                thread(isDaemon = true) { p.inputStream.bufferedReader().forEachLine { println("phone2< $it") } }
                Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            }
        if (arg.isNotEmpty()) p.outputStream.run { write("$arg\n".toByteArray()); flush() }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Audio::class])   // its playback capture, for its sound with its screen
class Phone2 {
    @Test fun run() {
        val app: Application = ApplicationProvider.getApplicationContext()
        ShadowEnvironment.addExternalDir("sdcard")
        Device.install(app, "2")
        // Its owner named it, and let GarnoNia read its messages, photos and files and take its sound before.
        Settings.Global.putString(app.contentResolver, "device_name", "Sam’s phone")
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            android.Manifest.permission.RECORD_AUDIO)
        val core = Core.get(app)
        val steps = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { steps.put(it.trim()) }; steps.put("quit") }
        var said = ""
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val peer = core.peer
            when (steps.poll(50, TimeUnit.MILLISECONDS)) {
                null, "" -> {}
                "allow" -> if (peer.asking != null) peer.allow() else if (PeerScreen.asking != null) {
                    // The system's consent to capture the screen, handed to the app as its dialog would.
                    PeerScreen.allowed(app, Activity.RESULT_OK, Intent().putExtras(Bundle().apply {
                        putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection(true)) }))
                    Robolectric.buildService(PeerScreenService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
                }
                "deny" -> if (peer.asking != null) peer.deny() else PeerScreen.refuse(peer)
                "hangup" -> peer.disconnect()
                "quit" -> break
                else -> println("steps: allow | deny | hangup | quit")
            }
            val now = when {
                peer.asking?.code?.isNotEmpty() == true -> "${peer.asking!!.name} asks to come in; its code should be ${peer.asking!!.code} (allow | deny)"
                PeerScreen.asking != null -> "${peer.peerName} asks to see the screen (allow | deny)"
                peer.hosting -> "${peer.peerName} is looking at this phone (hangup)" + if (PeerScreen.screenActive) ", at its screen" else ""
                else -> "${core.store.deviceName} is on, no phone in"
            }
            if (now != said) { println(now); said = now }
        }
    }
}

/** The system's token for a screen capture the user allowed. */
class Projection(private val audio: Boolean = false) : IMediaProjection.Stub() {
    /**
     * start and stop do nothing here and registered callbacks are never kept, so no onStop is ever
     * delivered and isValid stays true. The system's token calls onStop on its callbacks when the
     * capture stops.
     */
    override fun start(c: IMediaProjectionCallback?) {}
    override fun stop() {}
    override fun canProjectAudio() = audio
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(c: IMediaProjectionCallback?) {}
    override fun unregisterCallback(c: IMediaProjectionCallback?) {}
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(c: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(id: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(id: Int) {}
}

/** Runs [Phone2]: `phone2` from the start command. */
fun main() { exitProcess(if (JUnitCore.runClasses(Phone2::class.java).wasSuccessful()) 0 else 1) }
