package com.garnonia.android

import java.io.OutputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** Request body that streams one outgoing file through [pumpTo]. Mirror of [RangeRequestBody]. */
class UploadRequestBody(
    private val out: Files.Outgoing,
    private val pumpTo: (OutputStream) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = "application/octet-stream".toMediaType()
    /**
     * Known in advance, so the body is sent with a fixed Content-Length rather than chunked.
     */
    override fun contentLength(): Long = out.size
    override fun writeTo(sink: BufferedSink) = pumpTo(sink.outputStream())
    /**
     * The pump can't be replayed, so OkHttp must not retry the request by writing this body again.
     */
    override fun isOneShot() = true // the stream can be written only once
}
