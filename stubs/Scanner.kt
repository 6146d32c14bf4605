// A stand-in for Google's code scanner, which runs inside Play services, which the host lacks (its own
// startScan answers "not supported on current Google Play Services version"). ML Kit's own client is
// still made, so its setup runs as on a phone; only the scan is answered here: each startScan waits for
// the start command's `scan TEXT`, which completes it with a QR code whose value is TEXT.
package com.garnonia.stub

import android.content.Context
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(GmsBarcodeScanning::class, isInAndroidSdk = false)
class Scanner {
    @ForType(GmsBarcodeScanning::class)
    private interface Lib { @Static @Direct fun getClient(ctx: Context, opts: GmsBarcodeScannerOptions): GmsBarcodeScanner }

    companion object {
        /** Scans under way, oldest first. */
        private val open = ConcurrentLinkedQueue<TaskCompletionSource<Barcode>>()

        @Implementation @JvmStatic
        fun getClient(ctx: Context, opts: GmsBarcodeScannerOptions): GmsBarcodeScanner =
            object : GmsBarcodeScanner by reflector(Lib::class.java).getClient(ctx, opts) {
                // No scanner screen opens here. The task stays pending until answer() completes
                // it, instead of ending with the user's scan.
                override fun startScan() = TaskCompletionSource<Barcode>().also { open.add(it) }.task
            }

        /** The oldest open scan reads a QR code holding [text]; false when none is open. */
        fun answer(text: String): Boolean {
            val scan = open.poll() ?: return false
            scan.setResult(Barcode(Proxy.newProxyInstance(Scanner::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ ->
                when (m.name) {
                    "getFormat" -> Barcode.FORMAT_QR_CODE
                    "getValueType" -> Barcode.TYPE_TEXT
                    "getRawValue", "getDisplayValue" -> text
                    "getRawBytes" -> text.toByteArray()
                    else -> null
                }
            } as BarcodeSource))
            return true
        }
    }
}
