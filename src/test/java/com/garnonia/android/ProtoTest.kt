package com.garnonia.android

import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtoTest {
    private val phone = "11".repeat(16)
    private val mac = "22".repeat(16)

    @Test fun bothSidesShowTheSameCodeAndAnotherNonceChangesIt() {
        // The phone sees the certificate as hex; the computer may print it with colons, in capitals.
        val code = Proto.sasCode("abcd01", phone, mac)
        assertTrue(code, code.matches(Regex("\\d{6}")))
        assertEquals(code, Proto.sasCode("AB:CD:01", mac, phone))
        assertNotEquals(code, Proto.sasCode("abcd01", phone, "33".repeat(16)))
        assertNotEquals(code, Proto.sasCode("abcd02", phone, mac))
    }

    @Test fun commitIsTheHexSha256OfTheNonceRevealedLater() {
        val sha = MessageDigest.getInstance("SHA-256").digest(phone.toByteArray())
        assertEquals(sha.joinToString("") { "%02x".format(it) }, Proto.commitOf(phone))
        assertNotEquals(Proto.commitOf(phone), Proto.commitOf(mac))
    }

    @Test fun wireStringsAreTrimmedAndCut() {
        val m = JSONObject().put("name", "  Studio Mac  ")
        assertEquals("Studio", str(m, "name", 6))
        assertEquals("Studio Mac", str(m, "name", 60))
        assertEquals("", str(m, "gone", 6))
    }
}
