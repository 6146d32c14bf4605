package com.garnonia.android

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** Peer.OutFile piped into an OkHttp body; one-shot, so OkHttp never replays it. */
class FileRequestBody(private val file: Peer.OutFile, private val peer: Peer) : RequestBody() {
    override fun contentType(): MediaType = "application/octet-stream".toMediaType()
    /**
     * Must match the byte count pumpFile writes.
     */
    override fun contentLength() = file.size
    /**
     * The file is streamed once, so OkHttp must not retry or redirect with this body.
     */
    override fun isOneShot() = true
    override fun writeTo(sink: BufferedSink) = peer.pumpFile(file, sink.outputStream())
}
