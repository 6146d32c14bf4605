package com.garnonia.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostTest {
    @Test fun pairedHostReadsBackFromItsJson() {
        val h = Host("mac-1", "Studio", "mac", "10.0.0.2", 47800, "ab:cd", "tok", 5L)
        val json = h.json()
        // The JSON has no "tail" key, yet the host read back from it still equals the original.
        assertFalse(json.has("tail"))
        assertEquals(h, Host.from(JSONObject(json.toString())))
    }
}
