package com.garnonia.android

import java.io.InputStream

/** Reads into [buf] until it is full or the stream ends first; returns the number of bytes read. */
fun InputStream.readNBytesCompat(buf: ByteArray): Int {
    var n = 0
    while (n < buf.size) {
        val r = read(buf, n, buf.size - n)
        // A short read isn't the end; only -1 is, so the loop keeps reading until the buffer
        // fills.
        if (r < 0) break
        n += r
    }
    return n
}
