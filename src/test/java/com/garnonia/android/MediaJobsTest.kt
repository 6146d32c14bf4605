package com.garnonia.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Jobs 14 and 15: the computer's media on the phone, and the phone's now playing on the computer. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var core: Core

    /**
     * The shared volume is added before the Core is built.
     */
    @Before fun up() { ShadowEnvironment.addExternalDir("sdcard"); core = freshCore(app) }
    /**
     * Each test ends its Core so its threads do not reach into the next test.
     */
    @After fun down() = endCore(core)

    @Test fun computersTrackShowsInTheShadeAndItsButtonsDriveTheComputer() {
        val link = TestLink(core)
        // A new link asks for the computer's media once, with on = true.
        assertTrue(link.sent("pc.media.want").single().getBoolean("on"))
        link.hear("pc.media", "title" to "Song", "artist" to "Band", "playing" to true)
        // single also fails if the pcmedia channel holds more than one notification.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId == "pcmedia" }
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE))
        // The notification's first action is expected to be "previous"; idleMain delivers its
        // intent.
        n.actions[0].actionIntent.send(); idleMain()
        // The Media page's play/pause button.
        SetupCheck.skip(app, core)
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("tab", "Media")).setup()
        // The track is playing, so the button is described as "Pause".
        ui.onNodeWithContentDescription("Pause").performScrollTo().performClick()
        // The notification's action is sent first, then the page's button.
        assertEquals(listOf("previous", "toggle"), link.sent("pc.media.ctl").map { it.getString("a") })
        // An older desktop reports its volume with no "can": the slider shows its level.
        link.hear("dev.state", "volume" to 0.4)
        // 0.4 is shown as "40%"; performScrollTo fails when no node matches, so it serves as the
        // check.
        ui.onNodeWithText("40%").performScrollTo()
    }

    @Test fun phonesPlayerReachesTheComputerAndTakesItsControls() {
        // The player's session, whose controller records what is asked of it.
        val asked = mutableListOf<String>()
        // A proxy stands in for the session binder and records each method name called; hashCode
        // must return an Int, so it gives 0, and every other call gives null.
        val c = MediaController(app, MediaSession.Token(Process.myUid(), Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(ISessionController::class.java)) { _, m, _ -> asked += m.name; if (m.name == "hashCode") 0 else null } as ISessionController))
        shadowOf(c).apply {
            setPackageName("com.player")
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Tune").build())
            // Only skip-to-previous is allowed, so "prev" is expected to be true.
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .setActions(PlaybackState.ACTION_SKIP_TO_PREVIOUS).build())
        }
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
        val link = TestLink(core)
        link.hear("phone.media.want", "on" to true)
        // 200 ms of main-looper time lets the burst of session changes go out as a single frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))   // a burst of changes goes out as one
        val m = link.sent("phone.media").single()
        assertEquals(listOf("Tune", true, true), listOf(m.getString("title"), m.getBoolean("playing"), m.getBoolean("prev")))
        link.hear("phone.media.ctl", "a" to "prev")
        // The computer's "prev" reaches the controller as a call named "previous".
        assertTrue("previous" in asked)
    }
}
