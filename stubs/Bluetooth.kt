// A plain stand-in for the desktop program's Bluetooth LE side, on Robolectric's Bluetooth shadows (the
// host's radio, with no other device on the air). It gives the stand-in computer (Computer.kt) a radio of
// its own: while it is on, the computer advertises its GATT service (Ble.SERVICE: INFO, CTRL, UP, DOWN) to
// the phone's scans and answers the phone's GATT link to it; and it opens the phone's own GATT server
// (BleServe.PHONE_SERVICE) as a central, as the computer does. Either way the pipe on CTRL's "open" carries
// the bytes of the computer's own TLS WebSocket (it dials the computer's listener for pipes), so pairing and
// sessions are Computer.kt's. The shadows Gatt and GattServer hand it what the phone writes and notifies,
// which Robolectric's own keep to themselves. HidDevice is the phone's HID device profile, which Robolectric
// doesn't hand out: the computer, paired with the phone, connects to the app's gamepad as its HID host.
package com.garnonia.stub

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.garnonia.android.Ble
import com.garnonia.android.BleServe
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class BleComputer(private val ctx: Context, private val pc: Computer, private val out: (String) -> Unit = ::println) {
    /** The computer's radio address. */
    val address = HOST
    @Volatile var on = false; private set
    private val adapter get() = ctx.getSystemService(BluetoothManager::class.java).adapter
    private val dev: BluetoothDevice by lazy { adapter.getRemoteDevice(address) }
    /** What INFO and the hello say: the computer, as its beacon does. */
    private fun info() = Computer.j("id" to pc.id, "name" to pc.name, "os" to "linux", "port" to pc.port, "fp" to pc.fp)
    /** The phone's link to our service (it is the central), and ours to its server. */
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var central: Side? = null
    @Volatile private var served: Side? = null
    private val req = AtomicInteger()

    /** One GATT link with the phone: [send] puts a value on CTRL or on the data characteristic [data]; the
     *  pipe on it is a socket to the computer's TLS port, and [closed] is the op that says we closed it. */
    private inner class Side(val data: UUID, val closed: String, val send: (UUID, ByteArray) -> Unit) {
        @Volatile var sock: Socket? = null
        fun ctrl(o: JSONObject) = send(Ble.CTRL, o.toString().toByteArray())
        /** A value from the phone: CTRL's JSON, or the pipe's bytes. */
        fun got(u: UUID, v: ByteArray) {
            if (u != Ble.CTRL) { sock?.let { s -> if (runCatching { s.getOutputStream().write(v) }.isFailure) close(true) }; return }
            val m = runCatching { JSONObject(String(v)) }.getOrNull() ?: return
            out("ble< $m")
            when (m.optString("op")) {
                "open" -> open()
                "want" -> { open(); ctrl(JSONObject().put("op", "open")) }
                "close", "closed" -> close(false)
            }
        }
        fun open() {
            close(false)
            val s = Socket("127.0.0.1", pc.blePort).apply { tcpNoDelay = true }
            sock = s
            thread(isDaemon = true, name = "ble-computer-pipe") {
                val buf = ByteArray(512)   // a 517 MTU's payload
                while (sock === s) {
                    val n = runCatching { s.getInputStream().read(buf) }.getOrDefault(-1)
                    if (n < 0) break
                    runCatching { send(data, buf.copyOf(n)) }
                }
                if (sock === s) close(true)
            }
        }
        fun close(tell: Boolean) {
            val s = sock ?: return
            sock = null; runCatching { s.close() }
            if (tell && on) runCatching { ctrl(JSONObject().put("op", closed)) }
        }
    }

    /** The radio: on, it advertises (each active scan of the phone's hears it every second); off, every link drops. */
    fun radio(on: Boolean) {
        if (on == this.on) return
        this.on = on
        if (on) {
            now = this
            shadowOf(dev).setGattConnectionInterceptor(::linked)
            thread(isDaemon = true, name = "ble-computer-advertise") { while (this.on) { runCatching { advertise() }; Thread.sleep(1000) } }
        } else {
            central?.close(false); served?.close(false)
            gatt?.let { Shadow.extract<Gatt>(it).notifyDisconnection(address) }
            if (served != null) server?.notifyDisconnection(dev)
            gatt = null; central = null; served = null
        }
    }

    /** Our advertisement (flags, and the service's 128-bit UUID) to each of the phone's scans that takes it. */
    private fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(Ble.SERVICE.leastSignificantBits).putLong(Ble.SERVICE.mostSignificantBits).array()
        // The signal strength is always -50 dBm here, where a real scan result carries the
        // strength measured for each advertisement heard.
        val r = ScanResult(dev, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 17, 7) + uuid), -50, System.nanoTime())
        val scanner = adapter.bluetoothLeScanner ?: return
        for (s in shadowOf(scanner).activeScans.toList())
            // Every result goes out as CALLBACK_TYPE_ALL_MATCHES, whatever callback type the
            // scan's settings ask for, where a real scanner follows those settings.
            if (s.scanFilters().orEmpty().let { f -> f.isEmpty() || f.any { it.matches(r) } }) s.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r)
    }

    /** The phone connected to us: our service for it to discover, then the link comes up. */
    private fun linked(g: BluetoothGatt) {
        val sh = Shadow.extract<Gatt>(g)
        // Out of the air: the attempt times out, as a real one does (after 30 s there, 5 s here).
        if (!on) { thread(isDaemon = true) { Thread.sleep(5000); sh.gattCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED) }; return }
        val s = BluetoothGattService(Ble.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        s.addCharacteristic(BluetoothGattCharacteristic(Ble.INFO, PROPERTY_READ, PERMISSION_READ).apply { @Suppress("DEPRECATION") setValue(info().toString()) })
        for (u in listOf(Ble.CTRL, Ble.UP, Ble.DOWN)) s.addCharacteristic(BluetoothGattCharacteristic(u,
            if (u == Ble.UP) PROPERTY_WRITE else if (u == Ble.DOWN) PROPERTY_NOTIFY else PROPERTY_WRITE or PROPERTY_NOTIFY, PERMISSION_WRITE).apply {
            if (u != Ble.UP) addDescriptor(BluetoothGattDescriptor(Ble.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        })
        sh.addDiscoverableService(s)
        central?.close(false)
        gatt = g
        central = Side(Ble.DOWN, "closed") { u, v -> if (gatt === g) sh.gattCallback.onCharacteristicChanged(g, s.getCharacteristic(u), v) }
        thread(isDaemon = true) { Thread.sleep(200); if (gatt === g) sh.notifyConnection(address) }
    }

    /** The phone wrote [v] to our characteristic [u]; or its link to us ended. */
    fun written(g: Gatt, u: UUID, v: ByteArray) { if (gatt?.let { Shadow.extract<Gatt>(it) } === g) central?.got(u, v) }
    fun left(g: Gatt) { if (gatt?.let { Shadow.extract<Gatt>(it) } === g) { central?.close(false); gatt = null; central = null } }

    /** Opens the phone's own server as the computer does: connect, read its INFO, say hello, open a pipe. */
    fun open() {
        if (!on) return out("the computer's Bluetooth is off: ble on")
        val srv = server ?: return out("the phone's Bluetooth server isn't open (it opens with the Bluetooth permissions, while nothing is connected)")
        val s = srv.service ?: return
        served?.close(false)
        val side = Side(Ble.UP, "close") { u, v -> srv.notifyOnCharacteristicWriteRequest(dev, req.incrementAndGet(), s.getCharacteristic(u), false, true, 0, v) }
        served = side
        srv.notifyConnection(dev)
        // The MTU is fixed at 517 with no request from the phone, where on a real link it is the
        // one the two sides agree on.
        srv.gattServerCallback.onMtuChanged(dev, 517)
        srv.gattServerCallback.onCharacteristicReadRequest(dev, req.incrementAndGet(), 0, s.getCharacteristic(Ble.INFO))
        out("ble: the phone's INFO ${srv.responses.lastOrNull()?.let { String(it) }}")
        side.ctrl(info().put("op", "hello"))
        side.open(); side.ctrl(JSONObject().put("op", "open"))
    }

    /** The phone notified [v] on its characteristic [u]. */
    fun notified(u: UUID, v: ByteArray) = served?.got(u, v)

    companion object {
        const val HOST = "47:80:00:00:00:01"
        /** The one stand-in with a radio, and the phone's GATT server once it is open. */
        @Volatile var now: BleComputer? = null
        @Volatile var server: GattServer? = null
    }
}

/** The phone's GATT link to the computer: what it writes goes to the stand-in, as the air would carry it. */
@Implements(BluetoothGatt::class)
class Gatt : ShadowBluetoothGatt() {
    @Implementation(minSdk = 33)
    override fun writeCharacteristic(c: BluetoothGattCharacteristic, v: ByteArray, type: Int): Int {
        BleComputer.now?.written(this, c.uuid, v)
        return super.writeCharacteristic(c, v, type)
    }
    @Implementation override fun disconnect() { BleComputer.now?.left(this); super.disconnect() }
}

/** The phone's GATT server: its notifications go to the stand-in computer when that is connected, and every
 *  response goes out (Robolectric's own server never registers, so the framework's would refuse them). */
@Implements(BluetoothGattServer::class)
class GattServer : ShadowBluetoothGattServer() {
    @Volatile var service: BluetoothGattService? = null
    @Implementation override fun addService(s: BluetoothGattService): Boolean {
        if (s.uuid == BleServe.PHONE_SERVICE) { service = s; BleComputer.server = this }
        return super.addService(s).also { gattServerCallback?.onServiceAdded(BluetoothGatt.GATT_SUCCESS, s) }
    }
    @Implementation override fun sendResponse(d: BluetoothDevice, req: Int, status: Int, off: Int, v: ByteArray?): Boolean { super.sendResponse(d, req, status, off, v); return true }
    @Implementation(minSdk = 33)
    fun notifyCharacteristicChanged(d: BluetoothDevice, c: BluetoothGattCharacteristic, confirm: Boolean, v: ByteArray): Int {
        if (!isConnectedToDevice(d)) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
        BleComputer.now?.notified(c.uuid, v)
        gattServerCallback?.onNotificationSent(d, BluetoothGatt.GATT_SUCCESS)
        return BluetoothStatusCodes.SUCCESS
    }
}

/** The phone's HID device profile: the app's registration is answered, and the computer, paired with the phone as a
 *  desktop is, connects as its HID host and prints each report it receives. */
@Implements(BluetoothHidDevice::class)
class HidDevice {
    @RealObject private lateinit var real: BluetoothHidDevice
    @Volatile private var host: BluetoothDevice? = null

    @Implementation fun registerApp(sdp: BluetoothHidDeviceAppSdpSettings, inQos: BluetoothHidDeviceAppQosSettings?,
                                    outQos: BluetoothHidDeviceAppQosSettings?, executor: Executor, callback: BluetoothHidDevice.Callback): Boolean {
        if (host != null) return false   // one app at a time
        val d = real.adapter.getRemoteDevice(BleComputer.HOST).also { host = it }
        println("hid: ${sdp.name} registered as a ${sdp.description}; the computer connects as its host")
        executor.execute { callback.onAppStatusChanged(null, true); callback.onConnectionStateChanged(d, BluetoothProfile.STATE_CONNECTED) }
        return true
    }
    @Implementation fun sendReport(d: BluetoothDevice, id: Int, data: ByteArray): Boolean =
        (d == host).also { if (it) println("hid< report $id: ${data.joinToString(" ") { b -> "%02x".format(b) }}") }

    companion object {
        /** The adapter hands this profile out when the app asks for HID_DEVICE. */
        fun install(ctx: Context) {
            val a = ctx.getSystemService(BluetoothManager::class.java).adapter
            shadowOf(a).setProfileProxy(BluetoothProfile.HID_DEVICE, ReflectionHelpers.callConstructor(BluetoothHidDevice::class.java,
                ClassParameter.from(Context::class.java, ctx), ClassParameter.from(BluetoothAdapter::class.java, a)))
        }
    }
}
