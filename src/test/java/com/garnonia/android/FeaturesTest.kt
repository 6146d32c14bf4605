package com.garnonia.android

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

/** The features Core builds, each through the path the app takes, with the computer's side of the
 *  link replaced by a socket that records what is sent. */
@RunWith(RobolectricTestRunner::class)
class FeaturesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var core: Core
    private lateinit var link: TestLink
    private val host get() = link.host

    @Before fun up() { core = freshCore(app); link = TestLink(core) }

    @After fun down() = endCore(core)

    private fun sent(t: String) = link.sent(t)

    /**
     * The key comes from package and id, so different ids give the same app separate
     * notifications.
     */
    private fun sbn(pkg: String, title: String, id: Int = 1) = StatusBarNotification(pkg, pkg, id, null, 10_000, 0,
        Notification.Builder(app, "x").setContentTitle(title).setContentText("hi").build(), Process.myUserHandle(), null, 7L)

    private fun launcher(pkg: String, label: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }; nonLocalizedLabel = label })

    @Test fun postedNotificationReachesComputerAndHistory() {
        val listener = Robolectric.setupService(NotifListener::class.java)
        val n = sbn("com.chat", "Ann")
        // The same notification is posted twice but reported once; a repost is not sent again.
        listener.onNotificationPosted(n); listener.onNotificationPosted(n)
        assertEquals(listOf("Ann"), sent("notif").map { it.getString("title") })
        assertEquals("Ann", core.history.notifs().single().title)
        listener.onNotificationRemoved(n)
        assertEquals(n.key, sent("notif.gone").single().getString("key"))
    }

    @Test fun appChoiceDecidesWhichNotificationsGo() {
        val listener = Robolectric.setupService(NotifListener::class.java)
        // With chat switched off, Ann is dropped. In allow mode Bob's first post is dropped too,
        // and only the post after mail is switched on goes out.
        core.notifs.setSends("com.chat", false)
        listener.onNotificationPosted(sbn("com.chat", "Ann"))
        core.notifs.allowMode = true   // allow list: a new app stays off until switched on
        listener.onNotificationPosted(sbn("com.mail", "Bob", 2))
        core.notifs.setSends("com.mail", true)
        listener.onNotificationPosted(sbn("com.mail", "Bob", 3))
        assertEquals(listOf("Bob"), sent("notif").map { it.getString("title") })
        // The app choice is kept in the "notifs.apps" preference set.
        assertTrue("com.chat" in core.store.prefsSet("notifs.apps"))
    }

    @Test fun clipFromComputerIsKeptUnlessThisComputerIsSwitchedOff() {
        link.hear("clip", "text" to "hello")
        assertEquals("in" to "hello", core.history.clip().single().let { it.dir to it.text })
        // Switching incoming clipboard off for this host in its sync settings stops later clips
        // from being kept.
        core.store.setPairSync(host.id, JSONObject().put("clipboard", JSONObject().put("in", false)))
        link.hear("clip", "text" to "later")
        assertEquals(1, core.history.clip().size)
    }

    @Test fun sharedLinkOpensOnComputer() {
        fun share(text: String) = Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND)
            .setComponent(ComponentName(app, "com.garnonia.android.OpenOnComputer")).putExtra(Intent.EXTRA_TEXT, text)).create()
        share("look: example.com/a")
        assertEquals("https://example.com/a", sent("rezume.open").single().getString("url"))
        // Text with no link sends nothing; a toast tells the user instead.
        share("no link here")
        assertEquals(1, sent("rezume.open").size)
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun remoteKeepsLinkBusyAndTakesOnlyKnownPadKeys() {
        core.remote.active = true
        // An active remote counts as the link being busy.
        assertTrue(core.link.busyHere())
        val td = shadowOf(WebHost(app, "pad.html", core).view).getJavascriptInterface("TD")
        // setPad is called by reflection with access forced, the same way the page's "TD" bridge
        // reaches it.
        val setPad = td.javaClass.getMethod("setPad", String::class.java, String::class.java).apply { isAccessible = true }
        // "reboot" is not a known pad key, so only "a" is stored. idleMain lets the store write
        // happen.
        setPad.invoke(td, "a", "space"); setPad.invoke(td, "b", "reboot"); idleMain()
        assertEquals("{\"a\":\"space\"}", core.store.prefsString("remote.pad", ""))
    }

    @Test fun callActionWithoutLiveCallIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Calls are allowed first, so the refusal comes from having no live call. The error names
        // the refused action.
        link.hear("hub.policy", "calls" to true)
        link.hear("call.do", "a" to "dtmf", "key" to "5")
        val done = sent("call.done").single()
        assertFalse(done.getBoolean("ok"))
        assertEquals("dtmf", done.getString("error"))
    }

    @Test fun incomingFileKeepsPhoneAwakeUntilLinkCloses() {
        link.hear("file.offer", "id" to "f1", "drop" to "send", "name" to "a.txt", "size" to 4)
        waitFor { sent("file.accept").isNotEmpty() }
        link.hear("file.chunk", "id" to "f1", "seq" to 0, "data" to "YWI=")
        // Awake marks itself busy just before it takes the lock, on the files thread.
        waitFor { core.files.moving && ShadowPowerManager.getLatestWakeLock()?.isHeld == true }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Closing the link ends the transfer, so the phone is no longer kept busy.
        core.onClosed(host, "local"); idleMain()
        assertFalse(core.files.moving)
    }

    @Test fun computersOffRequestKeepsWirelessDebuggingOffUntilAskedAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // Reads "adb_wifi_enabled" after 3 s of main-looper time, counting an unset value as 0.
        fun wifiAfterAWhile(): Int { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); return Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled", 0) }
        link.hear("adb.enable", "on" to true)
        assertEquals(1, wifiAfterAWhile())
        link.hear("adb.enable", "on" to false)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))   // looks again, as an unlock does
        assertEquals(0, wifiAfterAWhile())
        // A ready bridge that needs it asks again, and wireless debugging comes back on.
        link.hear("adb.bridge", "state" to "ready", "need" to true)
        assertEquals(1, wifiAfterAWhile())
    }

    @Test fun bankChoiceFollowsDetectionAndUserPicks() {
        launcher("com.acme.mybank", "My Bank"); launcher("com.acme.notes", "Notes")
        // The app list fills in the background; wait for both launchers first.
        waitFor { core.appList.get().size == 2 }
        // Detection alone lists My Bank and leaves Notes out.
        assertEquals(listOf("My Bank"), core.bank.banks().map { it.label })
        // The user's picks override detection both ways.
        core.bank.setBank("com.acme.notes", true); core.bank.setBank("com.acme.mybank", false)
        assertEquals(listOf("Notes"), core.bank.banks().map { it.label })
    }

    @Test fun bankingAppClosesGarnoNiaAndDebuggingComesBackOnNextStart() {
        val cr = app.contentResolver
        // Usage-stats access lets the bank watcher see which app came to the front.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        Settings.Global.putInt(cr, "adb_wifi_enabled", 1)
        launcher("com.acme.mybank", "My Bank")
        waitFor { core.appList.get().isNotEmpty() }
        core.bank.on = true
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.acme.mybank", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
        // Two seconds of main-looper time lets the watcher notice the resumed bank app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("My Bank", core.bank.last)
        // Leaving is recorded in the "exited" flag, and wireless debugging is switched off.
        assertTrue(core.store.flag("exited", false))
        assertEquals(0, Settings.Global.getInt(cr, "adb_wifi_enabled"))
        endCore(core)
        // The next start turns wireless debugging back on.
        core = Core.wake(app)
        assertEquals(1, Settings.Global.getInt(cr, "adb_wifi_enabled"))
    }
}
