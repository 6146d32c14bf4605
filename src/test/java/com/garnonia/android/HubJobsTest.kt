package com.garnonia.android

import android.Manifest.permission.ANSWER_PHONE_CALLS
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.MANAGE_EXTERNAL_STORAGE
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog.Calls
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Calls, messages and photos the computer asks the Hub for, answered from the phone's providers. */
@RunWith(RobolectricTestRunner::class)
class HubJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var core: Core
    private lateinit var link: TestLink

    @Before fun up() {
        ShadowEnvironment.addExternalDir("sdcard")   // a phone always has its shared storage
        // rows and deleted live in the companion and outlast each test, so they are cleared here.
        core = freshCore(app); link = TestLink(core); rows.clear(); deleted.clear()
    }
    @After fun down() = link.close()

    /** A system provider: each query is answered from [rows] by authority and path, in the columns asked. */
    class Table : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(cols).apply { rows[uri.authority + uri.path]?.forEach { r -> addRow(cols!!.map { r[it] }) } }
        // Each delete reports one row and records its uri for the test to check.
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 1.also { deleted += uri }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }
    /**
     * The provider is built by Robolectric, not by the test, so its data is shared through the
     * companion.
     */
    companion object { val rows = HashMap<String, List<Map<String, Any?>>>(); val deleted = ArrayList<Uri>() }

    private fun table(authority: String, path: String, vararg r: Map<String, Any?>) {
        Robolectric.setupContentProvider(Table::class.java, authority); rows[authority + path] = r.toList()
    }
    /**
     * Exactly one reply of that type is expected.
     */
    private fun answer(t: String): JSONObject { waitFor { link.sent(t).isNotEmpty() }; return link.sent(t).single() }
    private fun item(t: String) = answer(t).getJSONArray("items").getJSONObject(0)

    @Test fun callsLogContactsAndDial() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, READ_CONTACTS, CALL_PHONE)
        table("call_log", "/calls", mapOf(Calls.NUMBER to "+15550100", Calls.CACHED_NAME to "Ann", Calls.TYPE to Calls.MISSED_TYPE))
        table("com.android.contacts", "/data/phones", mapOf(Phone.CONTACT_ID to 1L, Phone.DISPLAY_NAME to "Bob",
            Phone.NUMBER to "+1 555-0101", Phone.TYPE to Phone.TYPE_MOBILE, "starred" to 1))
        link.hear("hub.policy", "calls" to true)
        // With calls allowed, the state is sent without being asked for.
        assertEquals("idle", answer("call.state").getString("state"))
        link.hear("call.log")
        // Calls.MISSED_TYPE is reported as "missed".
        assertEquals(listOf("+15550100", "Ann", "missed"), item("call.log").let { c -> listOf("number", "name", "type").map(c::get) })
        link.hear("contacts")
        val bob = item("contacts")
        // starred 1 reads as true, and Phone.TYPE_MOBILE gets the label "Mobile".
        assertEquals(listOf("Bob", true, "+1 555-0101", "Mobile"), listOf(bob["name"], bob["starred"],
            bob.getJSONArray("numbers").getJSONObject(0)["n"], bob.getJSONArray("numbers").getJSONObject(0)["label"]))
        link.hear("call.do", "a" to "dial", "number" to "+1 (555) 0102")
        assertTrue(answer("call.done").getBoolean("ok"))
        // The dialled number loses its spaces and brackets: "+1 (555) 0102" becomes "+15550102".
        assertEquals("+15550102", shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.schemeSpecificPart)
    }

    @Test fun allowedOnThePhoneBeforeAnyComputerAsksTheCallsPageRedraws() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG, CALL_PHONE, ANSWER_PHONE_CALLS, READ_CONTACTS)
        val v = core.version.value
        Robolectric.buildActivity(PermActivity::class.java, Intent(app, PermActivity::class.java).putExtra("what", "calls")).create()
        // Granting on the phone bumps core.version, so pages watching it redraw.
        assertTrue(core.version.value > v)
    }

    @Test fun messageThreadsAndSend() {
        shadowOf(app).grantPermissions(READ_SMS, SEND_SMS, READ_PHONE_STATE)
        // Two SIMs: the computer sends through the one it picked (Robolectric has no default SMS service).
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            *(1..2).map { SubscriptionInfoBuilder.newBuilder().setId(it).setSimSlotIndex(it - 1).buildSubscriptionInfo() }.toTypedArray())
        // recipient_ids "4" points at the canonical address with _id "4".
        table("mms-sms", "/canonical-addresses", mapOf("_id" to "4", "address" to "+15550100"))
        table("mms-sms", "/conversations", mapOf("_id" to 9L, "date" to 5L, "recipient_ids" to "4", "snippet" to "see you", "read" to 0))
        link.hear("hub.policy", "messages" to true)
        link.hear("sms.threads")
        val t = item("sms.threads")
        // Thread _id 9 is sent as the string "9", and read 0 becomes unread true.
        assertEquals(listOf("9", "+15550100", "see you", true), listOf(t["id"], t.getJSONArray("addrs")[0], t["snippet"], t["unread"]))
        // sim 2 picks subscription 2. "+1 555-0100" is sent as "+15550100".
        link.hear("sms.send", "ref" to "r1", "sim" to 2, "to" to "+1 555-0100", "body" to "hi")
        val sms = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(2)).lastSentMultipartTextMessageParams
        assertEquals("+15550100" to listOf("hi"), sms.destinationAddress to sms.parts)
        // The sent result RESULT_OK comes back as sms.sent ok for the same ref.
        sms.sentIntents.last().send(app, Activity.RESULT_OK, null)
        assertEquals("r1" to true, answer("sms.sent").let { it.getString("ref") to it.getBoolean("ok") })
    }

    @Test fun photosListedAndDeleted() {
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, MANAGE_EXTERNAL_STORAGE)
        table("media", "/external/file", mapOf("_id" to 5L, "media_type" to 1, "date_added" to 7L, "width" to 40,
            "height" to 30, "orientation" to 90, "_display_name" to "a.jpg"))
        link.hear("hub.policy", "media" to true)
        link.hear("media.list", "kind" to "photos")
        val p = item("media.list")
        // Image _id 5 becomes "i5". Orientation 90 swaps the sides, so 40x30 is sent as w 30 and h
        // 40. date_added 7 s becomes 7000 ms.
        assertEquals(listOf("i5", 30, 40, 7000, "a.jpg"), listOf("id", "w", "h", "at", "name").map { p[it] })
        // next is built from the last item's date_added and _id, 7 and 5.
        assertEquals("7:5", answer("media.list").getString("next"))
        link.hear("media.delete", "ids" to JSONArray(listOf("i5", "x1")))
        // Only ids the phone listed are deleted, so "x1" is dropped. i5 is removed through its
        // images uri.
        assertEquals("[\"i5\"]", answer("media.delete").getJSONArray("ids").toString())
        assertEquals(listOf(Uri.parse("content://media/external/images/media/5")), deleted)
    }

    @Test fun thumbnailsAskedAsTheLinkTurnsBluetoothWaitWithoutRespawningThePump() {
        link.hear("hub.policy", "media" to true)
        val gate = CountDownLatch(1)
        // Holds the hub thread until gate is released.
        core.hub.run { gate.await() }   // the hub thread is busy while the link turns Bluetooth
        link.hear("media.thumb", "ids" to JSONArray(listOf("i5")))
        // The link is marked Bluetooth while the hub is still blocked, so the thumbnail request is
        // handled after the switch.
        Link::class.java.getDeclaredField("ble").apply { isAccessible = true }.set(core.link, true)
        gate.countDown()
        val media = Hub::class.java.getDeclaredField("media").apply { isAccessible = true }.get(core.hub)
        val want = Media::class.java.getDeclaredField("want").apply { isAccessible = true }.get(media)
        val pumping = Media::class.java.getDeclaredField("pumping").apply { isAccessible = true }
        // The pump must end rather than start again. pumping is read under want's lock.
        waitFor { synchronized(want) { pumping.get(media) == false } }
    }

    @Test fun messagesStartedAgainSoonAfterAChangeStillPushNewOnes() {
        shadowOf(app).grantPermissions(READ_SMS)
        // Both tables must exist for the query; mms has no rows.
        table("mms", "")
        table("sms", "", mapOf("_id" to 1L, "address" to "+15550100", "body" to "old", "date" to 5L, "type" to 1, "thread_id" to 9L))
        val ms = Messages(core.hub, core).apply { start() }
        val changed = { app.contentResolver.notifyChange(Uri.parse("content://mms-sms/"), null); idleMain() }
        // Stops and starts again right after a change, before adding the new message.
        changed(); ms.stop(); ms.start()
        rows["sms"] = rows["sms"]!! + mapOf("_id" to 2L, "address" to "+15550100", "body" to "new", "date" to 6L, "type" to 1, "thread_id" to 9L)
        // The main-looper time lets the check that follows a change run.
        changed(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals("new", answer("sms.new").getJSONObject("msg").getString("body"))
    }
}
