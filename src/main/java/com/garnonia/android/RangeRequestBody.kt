package com.garnonia.android

import java.io.OutputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** Streams one range of a file through [pumpTo]. */
class RangeRequestBody(
    private val r: Fx2.Range,
    private val pumpTo: (OutputStream) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = "application/octet-stream".toMediaType()
    /**
     * Must match the bytes `pumpTo` writes, or the request is cut short or fails.
     */
    override fun contentLength(): Long = r.len
    override fun writeTo(sink: BufferedSink) = pumpTo(sink.outputStream())
    /**
     * Retries would need to rewind the range; one-shot keeps OkHttp from writing it twice.
     */
    override fun isOneShot() = true // the stream can be written only once
}
