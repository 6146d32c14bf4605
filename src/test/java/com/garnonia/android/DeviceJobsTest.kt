package com.garnonia.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 20 and 22: the computer controls the phone (ring, volume, quick settings) and reads its info. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var core: Core
    private lateinit var link: TestLink
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    // A phone has shared storage and a ringtone.
    @Before fun up() {
        ShadowEnvironment.addExternalDir("sdcard")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo())
        core = freshCore(app); link = TestLink(core)
    }
    @After fun down() = link.close()

    /** The state the phone reports once its changes have settled. */
    private fun state() = run { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); link.sent("dev.state").last() }

    @Test fun computerRingsThePhoneSetsItsVolumeAndDoNotDisturb() {
        // Ringing is offered before it is asked for; up() registers the default ringtone with the
        // media player.
        assertTrue(state().getJSONObject("can").getBoolean("ring"))
        link.hear("dev.do", "do" to "ring")
        assertTrue(state().getBoolean("ringing"))
        // The ringing notice's Stop button.
        shadowOf(nm).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Ringing" }.actions[0].actionIntent.send()
        assertFalse(state().getBoolean("ringing"))
        // Do not disturb can only be switched with notification-policy access, so it is granted
        // before the quick-settings command.
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        link.hear("dev.do", "do" to "volume", "level" to 0.2); link.hear("dev.do", "do" to "qs", "id" to "dnd", "on" to true)
        val qs = state().getJSONObject("qs")
        // The level read back is compared within 0.01, as it need not equal the 0.2 that was sent
        // exactly.
        assertEquals(0.2, qs.getDouble("volume"), 0.01)
        assertTrue(qs.getBoolean("dnd"))
        // A tile the phone can't switch itself opens the system panel.
        link.hear("dev.do", "do" to "qs", "id" to "wifi")
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun phoneInfoGoesOnWelcomeAndFollowsTheBattery() {
        // phone.info goes out as the link is welcomed, with nothing asked for first.
        waitFor { link.sent("phone.info").isNotEmpty() }
        val dm = app.resources.displayMetrics
        val d = link.sent("phone.info")[0].getJSONObject("display")
        assertEquals(listOf(dm.widthPixels, dm.heightPixels), listOf(d.getInt("w"), d.getInt("h")))
        // Level 45 of scale 50 is reported as 90 percent.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        // A single battery change gives exactly one more phone.info.
        waitFor { link.sent("phone.info").size == 2 }
        assertEquals(listOf(90, true), link.sent("phone.info")[1].let { listOf(it.getInt("battery"), it.getBoolean("charging")) })
    }
}
