package com.garnonia.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.telephony.SmsManager
import java.io.ByteArrayOutputStream

/** Hand-rolled WAP M-Send.req encoder. */
object MmsPdu {
    class Part(val type: String, val name: String, val data: ByteArray)
    const val DEFAULT_LIMIT = 300 * 1024

    /** The carrier's own max message size when sane, else the default. */
    fun limit(sm: SmsManager): Int =
        (runCatching { sm.carrierConfigValues }.getOrNull()?.getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 0) ?: 0)
            .takeIf { it in 50 * 1024..2 * 1024 * 1024 } ?: DEFAULT_LIMIT

    /** Shrinks the image to a JPEG within [budget]. Returns the bytes unchanged when they are
     * already a small enough JPEG; null if they aren't a decodable image or no encode fits. */
    fun fit(bytes: ByteArray, budget: Int): ByteArray? {
        // Bounds only; no pixels are decoded here.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        val w0 = opts.outWidth; val h0 = opts.outHeight
        if (w0 <= 0 || h0 <= 0) return null
        // Already a JPEG that fits: send as-is.
        if (opts.outMimeType == "image/jpeg" && bytes.size <= budget && maxOf(w0, h0) <= 2048) return bytes
        // Power-of-two subsampled decode, keeping the long edge from dropping below 1600.
        val sample = generateSequence(1) { it * 2 }.first { maxOf(w0, h0) / (it * 2) < 1600 }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        // White background under any transparency.
        val flat = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888)
        Canvas(flat).apply { drawColor(Color.WHITE); drawBitmap(decoded, 0f, 0f, null) }
        var edge = minOf(1600, maxOf(flat.width, flat.height))
        var quality = 85
        // Lower the quality first, then shrink the long edge, until the JPEG fits.
        while (true) {
            val ratio = edge.toFloat() / maxOf(flat.width, flat.height)
            val scaled = if (ratio >= 1f) flat else Bitmap.createScaledBitmap(flat,
                maxOf(1, (flat.width * ratio).toInt()), maxOf(1, (flat.height * ratio).toInt()), true)
            val out = java.io.ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= budget) return out.toByteArray()
            // Ends the loop once the smallest edge and lowest quality tier have both been tried.
            if (edge <= 240 && quality <= 60) return null
            // Quality steps 85, 73, 61, 49; once it is 60 or below the edge shrinks by a quarter,
            // floored at 240, and quality resets to 75.
            if (quality > 60) quality -= 12 else { edge = (edge * 0.75f).toInt().coerceAtLeast(240); quality = 75 }
        }
    }

    /** Builds an M-Send.req with a SMIL part, the optional JPEG and the text. */
    fun sendReq(to: List<String>, text: String, picture: ByteArray?, txId: String): ByteArray {
        val parts = mutableListOf<Part>()
        val smil = buildString {
            append("<smil><head><layout><root-layout/>")
            if (picture != null) append("<region id=\"Image\" fit=\"meet\" top=\"0\" left=\"0\" height=\"80%\" width=\"100%\"/>")
            if (text.isNotEmpty()) append("<region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\"/>")
            append("</layout></head><body><par dur=\"5000ms\">")
            if (picture != null) append("<img src=\"image.jpg\" region=\"Image\"/>")
            if (text.isNotEmpty()) append("<text src=\"text.txt\" region=\"Text\"/>")
            append("</par></body></smil>")
        }
        parts += Part("application/smil", "smil.xml", smil.toByteArray())
        if (picture != null) parts += Part("image/jpeg", "image.jpg", picture)
        if (text.isNotEmpty()) parts += Part("text/plain", "text.txt", text.toByteArray())
        return encode(to, txId, parts)
    }

    fun encode(to: List<String>, txId: String, parts: List<Part>): ByteArray {
        val o = java.io.ByteArrayOutputStream()
        o.write(0x8C); o.write(0x80)             // message type: m-send-req
        o.write(0x98); text(o, txId)             // TID
        o.write(0x8D); o.write(0x92)             // MMS 1.2
        o.write(0x89); o.write(0x01); o.write(0x81)  // from: insert-address-token
        // Values without '@' are marked as phone numbers.
        to.forEach { n -> o.write(0x97); text(o, if ('@' in n) n else "$n/TYPE=PLMN") }
        o.write(0x8A); o.write(0x80)             // message class: personal
        o.write(0x8F); o.write(0x81)             // priority normal
        o.write(0x86); o.write(0x81)             // delivery report: no
        o.write(0x90); o.write(0x81)             // read report: no
        o.write(0x84)                            // content-type
        val body = java.io.ByteArrayOutputStream()
        body.write(0xB3); body.write(0x8A)                                 // multipart/related, start param = the SMIL
        text(body, "<smil>"); body.write(0x89); text(body, "application/smil")  // type param
        // Short lengths up to 30 fit in one byte; longer ones take the 31 quote byte followed by a
        // uintvar.
        valueLength(o, body.size()); body.writeTo(o)
        uintvar(o, parts.size.toLong())
        parts.forEach { part ->
            val hdr = java.io.ByteArrayOutputStream()
            when (part.type) {
                "image/jpeg" -> hdr.write(0x9E); "image/gif" -> hdr.write(0x9D); "image/png" -> hdr.write(0xA0)
                "text/plain" -> { hdr.write(0x83); hdr.write(0x81); hdr.write(0xEA) }  // text/plain UTF-8 well-known
                else -> text(hdr, part.type)
            }
            hdr.write(0x85); text(hdr, part.name)
            val pm = java.io.ByteArrayOutputStream()
            // The content-type header is length-prefixed so the reader can skip its parameters.
            valueLength(pm, hdr.size()); hdr.writeTo(pm)
            pm.write(0xC0); pm.write(0x22)   // Content-ID
            pm.write(("<" + part.name.substringBefore('.') + ">").toByteArray()); pm.write(0)
            pm.write(0x8E); text(pm, part.name)  // Content-Location
            // Each part is header length, data length, headers, then the data, in that order.
            uintvar(o, pm.size().toLong()); uintvar(o, part.data.size.toLong())
            pm.writeTo(o); o.write(part.data)
        }
        return o.toByteArray()
    }

    /**
     * A leading byte of 0x80 or above gets the 0x7F quote so it cannot be read as a short integer;
     * every string ends in a zero byte.
     */
    private fun text(o: java.io.ByteArrayOutputStream, s: String) { val b = s.toByteArray(); if (b.isNotEmpty() && (b[0].toInt() and 0xFF) >= 0x80) o.write(0x7F); o.write(b); o.write(0) }

    private fun valueLength(o: java.io.ByteArrayOutputStream, n: Int) { if (n <= 30) o.write(n) else { o.write(31); uintvar(o, n.toLong()) } }

    fun uintvar(o: java.io.ByteArrayOutputStream, v: Long) {
        val groups = mutableListOf<Int>(); var n = v
        // Splits into 7-bit groups, least significant first; zero still yields one group.
        do { groups.add((n and 0x7F).toInt()); n = n shr 7 } while (n > 0)
        // Most significant group first, with the high bit set on all but the last; 300 encodes as
        // 0x82 0x2C.
        groups.withIndex().reversed().forEach { (i, g) -> o.write(if (i > 0) g or 0x80 else g) }
    }
}
