package com.garnonia.android

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    /**
     * Getters, so each use reads the application the current test runs in.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val mgr get() = ctx.getSystemService(NotificationManager::class.java)
    private val nm get() = shadowOf(mgr)
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun button(n: Notification, label: String) = n.actions.first { it.title == label }

    @Before fun fresh() { freshCore(ctx) }

    /** TwinService posts the link notification, in the app's language, with the default quick actions only while connected; their Exit ends GarnoNia. */
    @Test fun linkNotificationExit() {
        val core = Core.get(ctx)
        Robolectric.buildService(TwinService::class.java).create()
        assertNotNull(mgr.getNotificationChannel("alerts"))
        // Notification 1 is the link notification.
        assertEquals("Not connected", title(nm.getNotification(1)))
        // Not connected, so no quick actions are shown.
        assertNull(nm.getNotification(1).actions)
        // A language change reposts the notification; idleMain runs that update.
        core.setLanguage("ru"); idleMain()
        assertEquals("Не подключено", title(nm.getNotification(1)))
        core.setLanguage("en"); idleMain()
        // A connected link adds the quick actions.
        TestLink(core)
        // The Exit intent is taken while connected and still works after the actions are gone.
        val exit = button(nm.getNotification(1), "Exit").actionIntent
        core.disconnect()
        waitFor { nm.getNotification(1).actions == null }
        exit.send()
        idleMain()
        // Exit records the "exited" flag and clears every notification.
        assertTrue(core.store.flag("exited", false))
        assertTrue(nm.allNotifications.isEmpty())
    }

    /** The code typed into the pairing notification reaches Adb.sendPairCode, whose answer replaces it. */
    @Test fun pairCodeReply() {
        Core.get(ctx).adb.askForCode()
        val reply = button(nm.allNotifications.single { title(it) == "Pair with your computer" }, "Enter code")
        // The typed code goes under the RemoteInput key "code", as the reply action expects.
        val fill = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putCharSequence("code", "123 456") }) }
        reply.actionIntent.send(ctx, 0, fill)
        idleMain()
        // The pairing notification is gone, and only the link one stays.
        assertEquals(listOf("Not connected"), nm.allNotifications.map(::title))
    }
}
