package com.garnonia.android

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

// The phone's Bluetooth Low Energy GATT server. It advertises PHONE_SERVICE, serves a hello object on INFO,
// takes control messages on CTRL and carries a byte pipe between a local TCP socket and the connected
// computer: UP writes come in, DOWN notifications go out.
class BleServe(
    private val ctx: Context,
    private val hello: () -> JSONObject,          // served on every INFO read
    private val onChange: () -> Unit,
    // Handed a found computer and the local pipe port; returning false closes the pipe again.
    private val onOpen: (Found, Int) -> Boolean
) {
    companion object {
        val PHONE_SERVICE: UUID = UUID.fromString("b7f30006-2c4e-4d1a-9a57-3e8c2f6d0a91")

        /**
         * Below API 31 the array is empty, so allowed() is always true there.
         */
        fun permissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
            else arrayOf()
    }

    private val mgr get() = ctx.getSystemService(BluetoothManager::class.java)

    private var server: BluetoothGattServer? = null
    @Volatile private var advertising = false
    val found = ConcurrentHashMap<String, Found>()   // id to computer, filled from hello messages

    @Volatile var lastRx = 0L   // time of the last UP write

    // Notifications go out one at a time from a single thread.
    private class Note(val dev: BluetoothDevice, val c: BluetoothGattCharacteristic,
                       val v: ByteArray, val peer: Peer? = null, val gen: Int = 0)
    private val notes = java.util.concurrent.LinkedBlockingQueue<Note>()
    private val noteSent = java.util.concurrent.Semaphore(0)   // released by onNotificationSent

    private val responses = java.util.concurrent.LinkedBlockingQueue<() -> Unit>()
    private val responding = java.util.concurrent.atomic.AtomicInteger()

    // Linux peers get their write responses from the responder thread, retried until one goes out;
    // the notify loop holds off while any of them are pending. Other peers are answered at once.
    private fun respond(p: Peer, dev: BluetoothDevice, req: Int, off: Int, v: ByteArray) {
        if (p.os != "linux") { server?.sendResponse(dev, req, BluetoothGatt.GATT_SUCCESS, off, v); return }
        /**
         * Counted before queueing, so the notify loop sees the response as pending even before the
         * responder thread picks it up.
         */
        responding.incrementAndGet()
        responses.put {
            var ok = false
            // 400 tries 5 ms apart keep retrying for about 2 s.
            repeat(400) { if (!ok) server?.let {
                ok = runCatching { it.sendResponse(dev, req, BluetoothGatt.GATT_SUCCESS, off, v) }
                    .getOrDefault(false)
                if (!ok) Thread.sleep(5)
            } }
            if (!ok) Log.w("GarnoNia", "blp: a write's response didn't go out")
            responding.decrementAndGet()
        }
    }
    init {
        thread(isDaemon = true, name = "td-blp-notify") {
            while (true) {
                val n = notes.take()
                if (n.peer != null && n.peer.gen != n.gen) continue   // notification from a pipe that is gone
                // wait, bounded, while write responses are pending
                var w = 0; while (responding.get() > 0 && w++ < 1500) Thread.sleep(2)
                val s = server ?: continue
                // Permits left over from earlier notifications are dropped, so the wait below can
                // only be ended by a notification sent after this point.
                noteSent.drainPermits()
                // 100 tries 10 ms apart give about 1 s before the note counts as unsendable.
                var ok = false; repeat(100) {
                    if (!ok) ok = runCatching {
                        if (Build.VERSION.SDK_INT >= 33)
                            s.notifyCharacteristicChanged(n.dev, n.c, false, n.v) == BluetoothStatusCodes.SUCCESS
                        else { @Suppress("DEPRECATION") n.c.setValue(n.v); s.notifyCharacteristicChanged(n.dev, n.c, false) }
                    }.getOrDefault(false)
                    if (!ok) Thread.sleep(10)
                }
                // a notification that can't be sent closes the pipe
                if (!ok) { peers[n.dev.address]?.closePipe(true); continue }
                // Waits up to 2 s for onNotificationSent; on timeout the loop goes on to the next
                // note anyway.
                noteSent.tryAcquire(2, java.util.concurrent.TimeUnit.SECONDS)
            }
        }
        thread(isDaemon = true, name = "td-blp-respond") {
            while (true) responses.take()()
        }
    }

    fun allowed() = permissions().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    fun get(id: String) = found[id]

    // Asks the computer to open a pipe and, once it agrees, returns the local port to dial; null if it doesn't.
    fun open(id: String, timeoutMs: Long = 15_000): Int? {
        val f = found[id] ?: return null
        // Found addresses carry the "blp:" prefix, and peers are keyed by the bare device address.
        val peer = peers[f.address.removePrefix("blp:")] ?: return null
        val latch = CountDownLatch(1)
        peer.asked = latch
        peer.ctrlNote(JSONObject().put("op", "want"))
        // After a timeout asked is cleared, so a late "open" goes the path of a pipe the computer
        // started.
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) { peer.asked = null; return null }
        return peer.listen()
    }

    fun advertise(on: Boolean) {
        // Asking for the state already in force does nothing.
        if (on == advertising) return
        val adv = runCatching { mgr?.adapter?.bluetoothLeAdvertiser }.getOrNull()
        if (on) {
            if (!allowed() || adv == null) return
            if (!openServer()) return
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true).setTimeout(0).build()
            val data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(PHONE_SERVICE))
                .setIncludeDeviceName(false).build()
            // advertising is set only if the start call doesn't throw; an asynchronous failure
            // clears it again in onStartFailure.
            runCatching { adv.startAdvertising(settings, data, advCb); advertising = true }
                .onFailure { Log.w("GarnoNia", "blp: advertise: ${it.message}") }
        } else {
            advertising = false
            runCatching { adv?.stopAdvertising(advCb) }
        }
    }

    private val advCb = object : AdvertiseCallback() {
        override fun onStartSuccess(s: AdvertiseSettings) { Log.i("GarnoNia", "blp: advertising") }
        override fun onStartFailure(code: Int) { Log.w("GarnoNia", "blp: advertising failed $code"); advertising = false }
    }

    // Disconnects centrals that have no pipe.
    fun trim() {
        for (p in peers.values.toList()) {
            if (!p.piped) runCatching { server?.cancelConnection(p.dev) }
        }
    }

    fun stop() {
        advertise(false)
        // No "closed" is sent, since the whole server is going away.
        peers.values.forEach { it.closePipe(false) }
        peers.clear(); found.clear()
        runCatching { server?.close() }; server = null
    }

    private var ctrl: BluetoothGattCharacteristic? = null
    private var down: BluetoothGattCharacteristic? = null
    private val peers = ConcurrentHashMap<String, Peer>()

    private inner class Peer(val dev: BluetoothDevice) {
        @Volatile var mtu = 23              // per central; sets the DOWN chunk size
        @Volatile var os = ""
        // At most one pipe per peer: listen() closes any earlier one.
        private val pending = java.io.ByteArrayOutputStream()   // UP bytes kept until a pipe is accepted
        @Volatile private var listener: java.net.ServerSocket? = null
        @Volatile private var sock: java.net.Socket? = null
        @Volatile var gen = 0   // pipe generation: notifications from a dead pipe are discarded
            private set
        @Volatile var asked: java.util.concurrent.CountDownLatch? = null
        // a long value comes as prepared writes: its pieces are kept at their offsets until the execute write
        val prep = LinkedHashMap<BluetoothGattCharacteristic, ByteArray>()
        val piped get() = sock != null || listener != null

        fun ctrlNote(o: JSONObject) {
            val c = ctrl ?: return
            notes.add(Note(dev, c, o.toString().toByteArray()))
        }

        fun onCtrl(v: ByteArray) {
            val o = runCatching { JSONObject(String(v)) }.getOrNull() ?: return
            when (o.optString("op")) {
                "hello" -> {
                    val id = o.optString("id").ifEmpty { return }
                    // Anything other than "linux" gets its write responses at once in respond().
                    os = o.optString("os", "win")
                    // The id is cut to 64 characters and the name to 100; the port defaults to
                    // 47800.
                    val f = Found(id.take(64), o.optString("name").take(100).ifEmpty { "Computer" },
                        o.optString("os", "win"), "blp:" + dev.address, o.optInt("port", 47800),
                        Proto.normFingerprint(o.optString("fp")), System.currentTimeMillis(),
                        false)
                    val prev = found.put(f.id, f)
                    // onChange fires only for a new computer or a changed name or address.
                    if (prev == null || prev.name != f.name || prev.address != f.address) onChange()
                }
                "open" -> {
                    // An answer to our own "want" releases open()'s wait instead of starting a pipe here.
                    asked?.let { asked = null; it.countDown(); return }
                    val f = found.values.firstOrNull { it.address == "blp:" + dev.address }
                        ?: run { ctrlNote(JSONObject().put("op", "closed")); return }
                    val port = listen()
                    if (!onOpen(f, port)) closePipe(true)
                }
                "close" -> closePipe(false)
            }
        }

        fun listen(): Int {
            closePipe(false)
            // Port 0 picks a free port, the backlog is 1 and only loopback is bound.
            val ss = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))
            listener = ss
            thread(isDaemon = true, name = "td-blp-pipe") {
                // Accept gives up after 15 s and the computer is told "closed".
                val s = runCatching { ss.soTimeout = 15_000; ss.accept() }.getOrNull()
                runCatching { ss.close() }
                // A later listen() or closePipe() has taken over, so a socket accepted here is
                // closed and not used.
                if (listener !== ss) { runCatching { s?.close() }; return@thread }
                listener = null
                if (s == null) { ctrlNote(JSONObject().put("op", "closed")); return@thread }
                s.tcpNoDelay = true
                // hand the socket over and flush what arrived before it, under the same lock as up()
                synchronized(pending) {
                    // The generation is bumped under the lock, so pump's notes carry the new value
                    // and notes from the previous pipe are skipped.
                    sock = s; gen++
                    if (pending.size() > 0) runCatching { s.getOutputStream().write(pending.toByteArray()) }
                    pending.reset()
                }
                pump(s, gen)
            }
            return ss.localPort
        }

        fun up(v: ByteArray) {
            // Updated even when the bytes are dropped because the buffer is full.
            lastRx = System.currentTimeMillis()
            synchronized(pending) {
                sock?.let {
                    // A failed write closes the pipe and tells the computer.
                    if (runCatching { it.getOutputStream().write(v) }.exceptionOrNull() != null) closePipe(true)
                    return
                }
                // no pipe yet: keep up to 1 MiB for it
                if (pending.size() < (1 shl 20)) pending.write(v)
            }
        }

        private fun pump(s: java.net.Socket, g: Int) {
            val buf = ByteArray(4096)
            val ins = s.getInputStream()
            val c = down ?: run { closePipe(true); return }   // no characteristic, no path
            var n = 0
            // Ends when the socket is replaced, the generation moves on, or read returns -1 or
            // throws.
            while (sock === s && gen == g && run { n = runCatching { ins.read(buf) }.getOrDefault(-1); n } >= 0) {
                // The 3-byte ATT header comes off the MTU, clamped to 20..512: the default 23
                // gives 20-byte chunks, an MTU of 185 gives 182.
                val p = (mtu - 3).coerceIn(20, 512)
                var o = 0
                while (o < n) {
                    val l = minOf(p, n - o)
                    notes.add(Note(dev, c, buf.copyOfRange(o, o + l), this, g))
                    o += l
                }
                // hold off while the notify queue is long
                while (notes.size > 64 && sock === s) Thread.sleep(5)
            }
            if (sock === s) closePipe(true)
        }

        // Closes the pipe and its listener; with tell, the computer is sent "closed".
        fun closePipe(tell: Boolean) {
            synchronized(pending) {
                pending.reset()
                val l = listener
                listener = null
                runCatching { l?.close() }
                val cur = sock
                // Calling it again is a no-op: no generation bump, no log and no "closed" note.
                if (cur == null && l == null) return   // already closed
                sock = null; gen++
                runCatching { cur?.close() }
            }
            Log.i("GarnoNia", "blp: pipe closed${if (tell) "" else " by the PC"}")
            if (tell) ctrlNote(JSONObject().put("op", "closed"))
        }
    }

    private fun openServer(): Boolean {
        if (server != null) return true
        val s = runCatching { mgr.openGattServer(ctx, cb) }.getOrNull() ?: return false
        val service = BluetoothGattService(PHONE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(Ble.INFO, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ))
        Ble.CTRL.let {
            val c = BluetoothGattCharacteristic(it,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE)
            c.addDescriptor(cccd()); service.addCharacteristic(c)
        }
        service.addCharacteristic(BluetoothGattCharacteristic(Ble.UP,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        Ble.DOWN.let {
            val c = BluetoothGattCharacteristic(it, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            c.addDescriptor(cccd()); service.addCharacteristic(c)
        }
        // wait for onServiceAdded, at most 3 seconds
        added = java.util.concurrent.CountDownLatch(1)
        if (!s.addService(service)) { runCatching { s.close() }; return false }
        // The wait's result is ignored, so the server is used after at most 3 s even if
        // onServiceAdded never came.
        added.await(3, java.util.concurrent.TimeUnit.SECONDS)
        server = s
        // The characteristics are taken back from the server, so notifications use the instances
        // it holds.
        ctrl = s.getService(PHONE_SERVICE)?.getCharacteristic(Ble.CTRL)
        down = s.getService(PHONE_SERVICE)?.getCharacteristic(Ble.DOWN)
        return true
    }
    @Volatile private var added = java.util.concurrent.CountDownLatch(0)
    private fun cccd() = BluetoothGattDescriptor(Ble.CCCD,
        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)

    private val cb = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) { added.countDown() }
        override fun onConnectionStateChange(dev: BluetoothDevice, status: Int, state: Int) {
            when (state) {
                // A repeated connect keeps the existing Peer and its pipe.
                BluetoothProfile.STATE_CONNECTED -> peers.getOrPut(dev.address) { Peer(dev) }
                BluetoothProfile.STATE_DISCONNECTED -> peers.remove(dev.address)?.let {
                    it.closePipe(false)
                    // drop the computers this peer announced
                    if (found.values.removeIf { f -> f.address == "blp:" + dev.address }) onChange()
                }
            }
        }
        override fun onMtuChanged(dev: BluetoothDevice, mtu: Int) { peers[dev.address]?.mtu = mtu }
        override fun onCharacteristicReadRequest(dev: BluetoothDevice, req: Int, off: Int,
                                                 c: BluetoothGattCharacteristic) {
            val s = server ?: return
            if (c.uuid != Ble.INFO) { s.sendResponse(dev, req, BluetoothGatt.GATT_READ_NOT_PERMITTED, off, null); return }
            val b = hello().toString().toByteArray()
            // An offset equal to the length returns an empty tail. hello() is rebuilt on every
            // read, so long-read pieces only fit together while it stays the same.
            if (off > b.size) { s.sendResponse(dev, req, BluetoothGatt.GATT_INVALID_OFFSET, off, null); return }
            s.sendResponse(dev, req, BluetoothGatt.GATT_SUCCESS, off, b.copyOfRange(off, b.size))
        }
        override fun onCharacteristicWriteRequest(dev: BluetoothDevice, req: Int,
            c: BluetoothGattCharacteristic, prepared: Boolean, responseNeeded: Boolean, off: Int, v: ByteArray?) {
            // Writes can come before the connect callback; a Peer is made for them here.
            val peer = peers.getOrPut(dev.address) { Peer(dev) }
            val b = v ?: ByteArray(0)
            // Each piece is copied at its offset into a buffer grown to cover it: 18 bytes at 0
            // and then 10 at 18 make 28 bytes.
            if (prepared) peer.prep[c] = (peer.prep[c] ?: ByteArray(0)).let { it.copyOf(maxOf(it.size, off + b.size)) }
                .also { b.copyInto(it, off) }
            else when (c.uuid) {
                Ble.UP -> peer.up(b)
                Ble.CTRL -> peer.onCtrl(b)
            }
            // see respond
            if (responseNeeded) respond(peer, dev, req, off, b)
        }
        // the whole long value is handled as a plain write is, or dropped when the central cancels
        override fun onExecuteWrite(dev: BluetoothDevice, req: Int, execute: Boolean) {
            val peer = peers.getOrPut(dev.address) { Peer(dev) }
            val held = peer.prep.toList(); peer.prep.clear()
            // Replayed with responseNeeded false, so the execute request gets just the one
            // response below.
            if (execute) for ((c, v) in held) onCharacteristicWriteRequest(dev, req, c, false, false, 0, v)
            respond(peer, dev, req, 0, ByteArray(0))
        }

        override fun onDescriptorWriteRequest(dev: BluetoothDevice, req: Int,
            d: BluetoothGattDescriptor, prepared: Boolean, respond: Boolean, off: Int, v: ByteArray?) {
            if (respond) server?.sendResponse(dev, req, BluetoothGatt.GATT_SUCCESS, off, v)
        }
        override fun onDescriptorReadRequest(dev: BluetoothDevice, req: Int, off: Int,
                                             d: BluetoothGattDescriptor) {
            server?.sendResponse(dev, req, BluetoothGatt.GATT_SUCCESS, 0, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
        }
        // lets the notify loop send the next notification
        override fun onNotificationSent(dev: BluetoothDevice, status: Int) { noteSent.release() }
    }

}
