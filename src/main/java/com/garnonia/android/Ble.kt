package com.garnonia.android

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The BLE transport. Computers advertising [SERVICE] are found by scanning, their info
 * characteristic names them, and a local TCP socket can be piped to one over the UP and
 * DOWN characteristics, with control messages on CTRL.
 */
class Ble(
    private val ctx: Context,
    private val hello: () -> JSONObject,
    private val isPaired: (String) -> Boolean,
    private val onChange: () -> Unit,
    /** Called when a computer invites this device. */
    private val onInvite: (Found) -> Unit,
) {
    /** One GATT link to a computer. */
    private inner class Conn(val dev: BluetoothDevice, val keep: Boolean) {
        @Volatile var gatt: BluetoothGatt? = null
        /** The whole link is serialized: GATT answers one request at a time, by callback. */
        private val ops = LinkedBlockingDeque<Pair<String, () -> Boolean>>()
        @Volatile private var opLatch = CountDownLatch(0)
        @Volatile private var opKind = ""

        /**
         * Queue one GATT request. The op loop runs it and waits for its callback, unless the
         * stack rejects the request.
         */
        private fun op(kind: String, block: () -> Boolean) =
            ops.add(kind to block)

        private fun opLoop() {
            while (alive) {
                // The one-second poll lets the loop notice a closed link and end its thread even
                // when nothing is queued.
                val (kind, block) = ops.poll(1, TimeUnit.SECONDS) ?: continue
                val latch = CountDownLatch(1)
                // The callback is matched by kind: opDone with any other kind leaves this latch
                // alone, so a late answer to a timed-out request cannot release the wrong one.
                opKind = kind; opLatch = latch
                // A request the stack refuses, or one that throws, counts as false; nothing is
                // waited for and the next request runs.
                val ok = runCatching { block() }.getOrDefault(false)
                // A callback that does not come within five seconds is given up on.
                if (ok && !latch.await(5, TimeUnit.SECONDS))
                    Log.w("GarnoNia", "ble: GATT $kind timed out")
            }
        }
        private fun opDone(kind: String) { if (kind == opKind) opLatch.countDown() }
        var ctrl: BluetoothGattCharacteristic? = null
        var up: BluetoothGattCharacteristic? = null
        @Volatile private var sock: Socket? = null
        /** Bumped on every open and close; UP writes queued for an older pipe are dropped. */
        @Volatile private var pipeGen = 0
        @Volatile var ready = false
        @Volatile private var opened: CountDownLatch? = null
        @Volatile private var alive = true
        private val readyWait = CountDownLatch(1)
        var mtu = 23
        /** One credit per outstanding UP write, returned by its callback. */
        val upSlots = Semaphore(16)
        @Volatile var hostId = ""

        private val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, st: Int) {
                when (st) {
                    // A dropped link is closed and its GATT handle freed.
                    BluetoothProfile.STATE_DISCONNECTED -> close()
                    // A bonded device may be served from a stale service cache; drop it
                    // before discovering.
                    BluetoothProfile.STATE_CONNECTED -> {
                        if (runCatching { dev.bondState }.getOrNull() == BluetoothDevice.BOND_BONDED)
                            refresh(g)
                        // Everything later is a GATT *request*, so all of them are queued
                        // behind the MTU answer.
                        op("mtu") { g.requestMtu(517) }
                    }
                }
            }
            override fun onMtuChanged(g: BluetoothGatt, m: Int, status: Int) {
                // A failed negotiation falls back to 23, the ATT default, so pump never sizes
                // chunks past what the link took.
                mtu = if (status == BluetoothGatt.GATT_SUCCESS) m else 23
                opDone("mtu")
                // Service discovery is queued only after the MTU answer, so it never overlaps the
                // MTU request.
                op("services") { g.discoverServices() }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                opDone("services")
                // A computer without the service, or without INFO, is closed; CTRL and UP may
                // still be null and their writes then do nothing.
                val s = g.getService(SERVICE) ?: return close()
                ctrl = s.getCharacteristic(CTRL); up = s.getCharacteristic(UP)
                val info = s.getCharacteristic(INFO) ?: return close()
                op("read") { g.readCharacteristic(info) }
            }
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                onRead(g, c.value ?: ByteArray(0), status)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) =
                onRead(g, v, status)
            private fun onRead(g: BluetoothGatt, v: ByteArray, status: Int) {
                opDone("read")
                val info = runCatching { JSONObject(String(v)) }.getOrNull()
                val id = info?.optString("id") ?: ""
                // A failed read, unparsable JSON or a missing id all end the link.
                if (status != BluetoothGatt.GATT_SUCCESS || id.isEmpty()) return close()
                hostId = id
                val found = Found(id, info!!.optString("name").take(100).ifEmpty { "Computer" },
                    info.optString("os", "mac"),
                    "ble:${dev.address}", info.optInt("port", 47800),
                    Proto.normFingerprint(info.optString("fp")), System.currentTimeMillis(), false)
                // The entry is stored even when the link is closed just after, so an unpaired
                // computer still shows as found.
                val before = this@Ble.found.put(id, found)
                // Only a new computer, or one whose name or address changed, is reported.
                if (before == null || before.name != found.name || before.address != found.address)
                    onChange()
                // Links are kept only to paired computers, or when asked for.
                if (!isPaired(id) && !keep) return close()
                // Subscribe to notifications before saying hello.
                for (u in listOf(CTRL, DOWN)) {
                    val chr = g.getService(SERVICE)?.getCharacteristic(u) ?: continue
                    g.setCharacteristicNotification(chr, true)
                    // Without a CCCD the local notification flag is set but the remote side is
                    // never told.
                    val cccd = chr.getDescriptor(CCCD) ?: continue
                    op("descriptor") { writeDescriptor(g, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) }
                }
                // The subscriptions are queued ahead of this, so the hello cannot overtake them.
                ctrlWrite(hello().put("op", "hello"))
                // Returns false on purpose: no GATT callback follows, so the op loop moves on at
                // once. It runs only after every subscription and the hello have been handed to
                // the stack.
                op("") { ready = true; readyWait.countDown(); false }
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = opDone("descriptor")
            // A finished UP write returns its credit.
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // Only UP writes hold credits; CTRL writes use the same callback and only end the
                // op.
                if (c.uuid == UP) upSlots.release()
                opDone("write")
            }
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
                onNotify(c.uuid, c.value ?: return) }
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray) =
                onNotify(c.uuid, v)

            /** Notifications, whichever overload the framework delivers through. */
            private fun onNotify(uuid: UUID, v: ByteArray) {
                when (uuid) {
                    DOWN -> {
                        lastDown = System.currentTimeMillis()
                        val s = sock
                        // A failed write means the local side of the pipe is gone.
                        if (s != null && runCatching { s.getOutputStream().write(v) }.isFailure)
                            closePipe(false)
                    }
                    CTRL -> {
                        val m = runCatching { JSONObject(String(v)) }.getOrNull() ?: return
                        when (m.optString("op")) {
                            "invite" -> found[hostId]?.let { onInvite(it.copy(invited = true)) }
                            "closed" -> closePipe(false)
                        }
                    }
                }
            }
        }

        fun start() {
            thread(isDaemon = true, name = "td-ble-ops") { opLoop() }
            gatt = runCatching { dev.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE) }.getOrNull()
            if (gatt == null) close()
        }

        /** A loopback port piped to the computer; null if the link does not get ready in time. */
        fun openPipe(timeoutMs: Long): Int? {
            // Returns null if the link never got ready, and also if it closed first (close counts
            // this latch down too).
            if (!readyWait.await(timeoutMs, TimeUnit.MILLISECONDS) || !alive) return null
            // A second demand replaces the first: one socket, whoever holds it now.
            closePipe(true)
            opened = CountDownLatch(1)
            // Backlog 1 on loopback: one local client, on a free port the system picks.
            val ss = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
            thread(isDaemon = true, name = "td-ble-pipe") {
                val s = runCatching {
                    // The same timeout bounds the wait for a local client; on timeout the port is
                    // closed and nothing is sent.
                    ss.soTimeout = timeoutMs.toInt()
                    ss.accept()
                }.getOrNull()
                runCatching { ss.close() }
                if (s == null) return@thread
                s.tcpNoDelay = true
                sock = s
                // Bumped only when the socket is taken, so writes queued by an earlier pump are
                // stranded.
                pipeGen++
                gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                ctrlWrite(JSONObject().put("op", "open"))
                pump(s)
            }
            return ss.localPort
        }

        /** TCP bytes onto UP, one ATT payload per write. */
        private fun pump(s: Socket) {
            val buf = ByteArray(4096)
            // ATT takes 3 bytes of header, so an MTU of 247 gives 244-byte chunks. The default 23
            // gives 20, and 517 is capped to 512, the largest attribute value.
            val chunkSize = (mtu - 3).coerceIn(20, 512)
            val ins = s.getInputStream()
            // The generation this pump writes for.
            val myGen = pipeGen
            // Checked before each read and after each chunk, so a pump whose socket was replaced
            // or closed stops at the next chunk, not just at end of stream.
            while (alive && sock === s) {
                val n = runCatching { ins.read(buf) }.getOrDefault(-1)
                if (n < 0) break
                var off = 0
                while (off < n && sock === s) {
                    val end = minOf(off + chunkSize, n)
                    val piece = buf.copyOfRange(off, end); off = end
                    // Take a credit before queueing the write; its callback returns it.
                    if (!upSlots.tryAcquire(10, TimeUnit.SECONDS)) {
                        Log.w("GarnoNia", "ble: UP stalled")
                        // Ten seconds with no credit back means the computer has stopped taking UP
                        // writes.
                        return closePipe(true)
                    }
                    op("write") {
                        // The generation and the socket are checked again when the op loop reaches
                        // this write: a close in between has bumped pipeGen, and the write is
                        // skipped with its credit returned.
                        if (pipeGen == myGen && sock === s) {
                            val w = writeRetry(up, piece, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                            if (!w) {
                                Log.w("GarnoNia", "ble: UP write failed, closing the pipe")
                                // Returned now only because no callback is coming to do it.
                                upSlots.release()
                                if (sock === s) closePipe(true)
                            }
                            w
                        } else { upSlots.release(); false }
                    }
                }
            }
            // Checked first so a pump whose pipe was already replaced does not close the newer
            // one.
            if (sock === s) closePipe(true)
        }

        /** Queues a JSON control message on CTRL. */
        private fun ctrlWrite(o: JSONObject) {
            val c = ctrl ?: return
            val bytes = o.toString().toByteArray()
            op("write") { writeRetry(c, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) }
        }

        /** Retries a write the stack refuses while busy, rather than dropping it. */
        private fun writeRetry(c: BluetoothGattCharacteristic?, v: ByteArray, type: Int): Boolean {
            if (c == null) return false
            // 300 tries with a 10 ms sleep between them is about 3 s, well inside the op loop's 5
            // s wait for the callback.
            repeat(300) { // about 3 s
                val g = gatt ?: return false
                if (writeChr(g, c, v, type)) return true
                Thread.sleep(10)
            }
            return false
        }

        private fun closePipe(tell: Boolean) {
            sock?.let {
                Log.i("GarnoNia", "ble: pipe closed${if (tell) "" else " by the computer"}")
                sock = null
                // Writes already queued for this pipe see a newer generation and are skipped.
                pipeGen++ // strand the pump's queued writes
                runCatching { it.close() } // unblocks its read
                // Only this side's closing tells the computer; a close the computer asked for
                // sends nothing back.
                if (tell && alive) ctrlWrite(JSONObject().put("op", "close"))
                gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
            }
        }

        /** Idempotent: several callbacks may reach it for one dead link. */
        fun close() {
            // Links closed from several callbacks do the teardown once.
            if (!alive) return
            alive = false; ready = false
            runCatching { sock?.close() }; sock = null
            runCatching { gatt?.disconnect(); gatt?.close() }
            gatt = null
            // Let go of the address so the next sighting can connect again.
            conns.remove(dev.address, this)
            // Wakes any openPipe waiting for readiness, which then sees the link is not ready.
            readyWait.countDown() // nothing is coming now
        }

        /** Drops Android's GATT service cache through its hidden refresh method. */
        fun refresh(g: BluetoothGatt) {
            // Reflection: any failure is only logged, and discovery goes on with whatever cache
            // the stack holds.
            runCatching { g.javaClass.getMethod("refresh").invoke(g) }
                .onFailure { Log.w("GarnoNia", "ble: refresh: ${it.message}") }
        }

        private fun writeChr(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, type: Int): Boolean =
            if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(c, v, type) == BluetoothGatt.GATT_SUCCESS
            else { @Suppress("DEPRECATION") run { c.writeType = type; c.value = v; g.writeCharacteristic(c) } }

        private fun writeDescriptor(g: BluetoothGatt, d: BluetoothGattDescriptor, v: ByteArray): Boolean =
            if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, v) == BluetoothGatt.GATT_SUCCESS
            else { @Suppress("DEPRECATION") run { d.value = v; g.writeDescriptor(d) } }

        val piped get() = sock != null
    }

    /** Live links by device address. */
    private val conns = ConcurrentHashMap<String, Conn>()
    /** Last connection attempt per unknown address. */
    private val tried = ConcurrentHashMap<String, Long>()
    @Volatile var lastDown = 0L

    val found = ConcurrentHashMap<String, Found>()
    @Volatile var scanning = false; private set

    fun allowed(): Boolean = permissions().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    private val mgr get() = ctx.getSystemService(BluetoothManager::class.java)
    val radioOn get() = runCatching { mgr?.adapter?.isEnabled == true }.getOrDefault(false)

    fun get(id: String): Found? = found[id]

    fun scan(on: Boolean) {
        if (on == scanning) return
        val sc = runCatching { mgr?.adapter?.bluetoothLeScanner }.getOrNull()
        if (on) {
            // Scanning starts only with permissions, the radio on and a scanner; otherwise
            // scanning stays false and a later call retries.
            if (!allowed() || !radioOn || sc == null) return
            val filter = ScanFilter.Builder().setServiceUuid(android.os.ParcelUuid(SERVICE)).build()
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
            runCatching { sc.startScan(listOf(filter), settings, scanCb); scanning = true }
                .onFailure { Log.w("GarnoNia", "ble: scan: ${it.message}") }
        } else {
            scanning = false
            runCatching { sc?.stopScan(scanCb) }
        }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(type: Int, r: ScanResult) = seen(r.device)
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { seen(it.device) }
        override fun onScanFailed(code: Int) { Log.w("GarnoNia", "ble: scan failed $code"); scanning = false }
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun seen(d: BluetoothDevice) {
        val addr = d.address
        // Known computers are matched by address, so a device is linked to its id only after an
        // INFO read.
        val f = found.values.firstOrNull { it.address == "ble:${addr}" }
        if (f != null) {
            found[f.id] = f.copy(lastSeen = System.currentTimeMillis())
            // A known computer is reconnected on sight only if paired; unpaired ones are linked
            // only through open.
            if (isPaired(f.id) && conns[addr] == null) connect(d)
        } else if (conns[addr] == null) {
            val now = System.currentTimeMillis()
            // An unknown device is tried at most once per RETRY_MS.
            if (now - (tried[addr] ?: 0L) >= RETRY_MS) { tried[addr] = now; connect(d) }
        }
    }

    /** Drops computers not seen for STALE_MS, unless their link is ready. */
    fun prune() {
        val now = System.currentTimeMillis()
        var gone = false
        for ((id, f) in found) {
            val a = f.address.removePrefix("ble:")
            // A ready link keeps a computer listed even if scans stop reporting it.
            val linked = conns[a]?.ready == true
            if (!linked && now - f.lastSeen > STALE_MS) { found.remove(id); gone = true }
        }
        if (gone) onChange()
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun connect(d: BluetoothDevice, keep: Boolean = false) {
        if (!allowed()) return
        val c = Conn(d, keep)
        // Stored before start, so a start that fails and closes removes the entry again.
        conns[d.address] = c
        c.start()
    }

    /** A loopback port piped to the computer, connecting to it first if needed. Blocking:
     * waits up to [timeoutMs] for the link to get ready. */
    fun open(id: String, timeoutMs: Long = 15_000): Int? {
        val f = found[id] ?: return null
        val addr = f.address.removePrefix("ble:")
        val c = conns[addr] ?: run {
            val d = runCatching { mgr?.adapter?.getRemoteDevice(addr) }.getOrNull() ?: return null
            connect(d, keep = true) // kept even when the computer is not paired
            // Null here means the link failed while being started.
            conns[addr] ?: return null
        }
        return c.openPipe(timeoutMs)
    }

    /** Closes every link that is not carrying a pipe. */
    fun trim() = conns.values.toList().forEach { if (!it.piped) it.close() }

    /**
     * Links are closed before the map is cleared, so no link is left running unreachable.
     */
    fun stop() { scan(false); conns.values.forEach { it.close() }; conns.clear(); found.clear() }

    companion object {
        const val RETRY_MS = 15_000L
        const val STALE_MS = 20_000L

        val SERVICE: UUID = UUID.fromString("b7f30001-2c4e-4d1a-9a57-3e8c2f6d0a91")
        val INFO: UUID = UUID.fromString("b7f30002-2c4e-4d1a-9a57-3e8c2f6d0a91")
        val CTRL: UUID = UUID.fromString("b7f30003-2c4e-4d1a-9a57-3e8c2f6d0a91")
        val UP: UUID = UUID.fromString("b7f30004-2c4e-4d1a-9a57-3e8c2f6d0a91")
        val DOWN: UUID = UUID.fromString("b7f30005-2c4e-4d1a-9a57-3e8c2f6d0a91")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun permissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= 31)
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
