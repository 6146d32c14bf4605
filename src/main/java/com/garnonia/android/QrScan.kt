package com.garnonia.android

import android.content.Context

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/** Reads a pairing QR via Google's ML Kit code scanner. */
object QrScan {
    /**
     * Always returns true. The result only arrives later through onCode or onFail.
     */
    fun start(ctx: Context, onCode: (String) -> Unit, onFail: () -> Unit): Boolean {
        val opts = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        // A QR code with no raw value is passed on as an empty string; a scanner that can't start
        // fails the same way as one that fails later.
        runCatching {
            GmsBarcodeScanning.getClient(ctx, opts).startScan()
                .addOnSuccessListener { onCode(it.rawValue ?: "") }
                .addOnFailureListener { onFail() }
        }.onFailure { onFail() }
        return true
    }
}
