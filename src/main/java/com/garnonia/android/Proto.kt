package com.garnonia.android

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The computations both ends of a pairing share. Nonces and fingerprints are lowercase hex text;
 * every hash is SHA-256 over the UTF-8 bytes of that text.
 */
object Proto {
    /**
     * One SecureRandom serves every call.
     */
    private val random = SecureRandom()

    /**
     * getInstance gives a fresh MessageDigest each call, since one instance must not be shared
     * between threads.
     */
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /** [n] random bytes as lowercase hex (2n characters). */
    fun randomHex(n: Int): String = hex(ByteArray(n).also { random.nextBytes(it) })

    /** The commitment sent in pair.start before the nonce is revealed: hex(sha256(nonce)). */
    fun commitOf(nonce: String): String = hex(sha256(nonce.toByteArray()))

    /**
     * The pairing code both screens show: sha256 of "fp:a:b", where a and b are the two nonces
     * in sorted order (so each side gets the same code whichever nonce it calls its own); the
     * first 4 bytes as an unsigned big-endian number, mod 10^6, as 6 digits.
     */
    fun sasCode(certFp: String, ourNonce: String, theirNonce: String): String {
        // Plain string order. Lowercase hex nonces of equal length sort as their values.
        val (a, b) = listOf(ourNonce, theirNonce).sorted()
        val h = sha256("${normFingerprint(certFp)}:$a:$b".toByteArray())
        // Built in a Long, so a first byte of 0x80 or more stays positive. Bytes 12 34 56 78 give
        // 305419896, and 305419896 % 1000000 = 419896.
        val n = ((h[0].toLong() and 0xff) shl 24) or ((h[1].toLong() and 0xff) shl 16) or
            ((h[2].toLong() and 0xff) shl 8) or (h[3].toLong() and 0xff)
        // Pads to six digits, so 42 becomes "000042".
        return "%06d".format(n % 1_000_000)
    }

    /** A certificate fingerprint as lowercase hex without separators ("AB:CD" -> "abcd"). */
    fun normFingerprint(fp: String): String = fp.lowercase().filter { it != ':' && !it.isWhitespace() }
}
