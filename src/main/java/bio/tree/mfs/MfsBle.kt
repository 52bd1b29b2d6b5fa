/*
 * Manages a BLE link to one station: scanning for devices advertising the station service,
 * connecting, subscribing to notifications, and reading and writing single characteristics. Every
 * read, characteristic write and descriptor write goes through a FIFO queue that runs one
 * operation at a time on the main thread; the matching completion callback clears the busy flag
 * and starts the next one. Read results and notifications both land in dispatchValue, which routes
 * by characteristic UUID into the public StateFlows. Authentication is a write followed by a read
 * of the same characteristic, and a successful read saves the code and queues reads of SSID, name
 * and config. Actions called before service discovery finishes find no characteristic and return
 * without queuing anything.
 */
package bio.tree.mfs

import android.bluetooth.BluetoothAdapter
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
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONObject

/**
 * All Bluetooth I/O for an MFS station. Exposes state as
 * StateFlows. One GATT connection at a time.
 */
class MfsBle(private val context: Context) {

    /**
     * Null on hardware without Bluetooth, so every use goes through a safe call.
     */
    private val adapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The single live connection; replaced by connect and nulled by disconnect.
     */
    private var gatt: BluetoothGatt? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Pending GATT operations, needed because the platform GATT client accepts only one
     * outstanding operation at a time.
     */
    private val opQueue = ArrayDeque<() -> Unit>()
    /**
     * Set when pumpOps dequeues an operation and cleared by the write and read completion
     * callbacks.
     */
    private var opBusy = false
    /**
     * Address from the last connect call; it keys the per-station saved code.
     */
    var currentAddress: String? = null
        private set

    // Public state
    val scanResults = MutableStateFlow<List<MfsDevice>>(emptyList())
    val connState = MutableStateFlow<ConnState>(ConnState.Idle)
    val status = MutableStateFlow(MfsStatus())
    val espTime = MutableStateFlow<String?>(null)
    val stationSsid = MutableStateFlow("")
    val stationName = MutableStateFlow("")
    val deviceCfg = MutableStateFlow<DeviceCfg?>(null)
    val authFailed = MutableStateFlow(false)
    /**
     * True only after a user-initiated authenticate, which separates a rejected user code from the
     * "not yet authed" read that follows connecting.
     */
    private var authAttempted = false

    private var autoAuthTried = false // a saved code is tried only once per connection

    val wifiNetworks = MutableStateFlow<List<Pair<String, Int>>>(emptyList())

    // scan accumulation
    private val found = LinkedHashMap<String, MfsDevice>()
    /**
     * Elapsed-realtime stamp of each address's latest advertisement, read by the pruner.
     */
    private val lastSeen = HashMap<String, Long>()
    /**
     * The pruner runs every 2 s, so a silent device disappears 6 to 8 s after its last
     * advertisement.
     */
    private val STALE_MS = 6000L

    /**
     * Holds one saved code per station address plus a fallback code shared by all stations.
     */
    private val authPrefs get() = context.getSharedPreferences("", Context.MODE_PRIVATE)

    // ---- scanning ---------------------------------------------------------
    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, r: ScanResult) {
            val name = r.scanRecord?.deviceName ?: r.device.name ?: "MFS station"
            // Keyed by address, so repeated advertisements update the RSSI in place instead of
            // adding duplicates.
            found[r.device.address] = MfsDevice(name, r.device.address, r.rssi)
            lastSeen[r.device.address] = android.os.SystemClock.elapsedRealtime()
            publishFound()
        }
    }

    private fun publishFound() {
        // Strongest first, e.g. -50 before -70; the sort is stable, so equal RSSIs keep first-seen
        // order.
        scanResults.value =
            found.values.sortedByDescending { it.rssi }
    }

    private val pruner = object : Runnable {
        override fun run() {
            val now = android.os.SystemClock.elapsedRealtime()
            // Strict comparison: with now = 10000, a device last seen at 3500 (6500 ms ago) is
            // stale, one seen at 4000 (exactly 6000 ms) is kept.
            val stale = lastSeen.filterValues { now - it > STALE_MS }.keys
            if (stale.isNotEmpty()) {
                stale.forEach {
                    found.remove(it)
                    lastSeen.remove(it)
                }
                publishFound()
            }
            // Reschedules itself; only removeCallbacks in stopScan or startScan ends the loop.
            main.postDelayed(this, 2000)
        }
    }

    /**
     * Clears earlier results so the list shows only devices heard during this scan.
     */
    fun startScan() {
        found.clear()
        lastSeen.clear()
        scanResults.value = emptyList()
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(MfsUuids.SERVICE)).build()
        val settings =
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
        adapter?.bluetoothLeScanner?.startScan(listOf(filter), settings, scanCb)
        // Removing first keeps a single pruner loop when startScan is called twice.
        main.removeCallbacks(pruner)
        main.postDelayed(pruner, 2000)
    }

    fun stopScan() {
        main.removeCallbacks(pruner)
        adapter?.bluetoothLeScanner?.stopScan(scanCb)
    }

    // ---- connection -------------------------------------------------------
    fun connect(address: String) {
        stopScan()
        // Pending operations belong to the old connection, so they are dropped with it.
        gatt?.close()
        synchronized(opQueue) { opQueue.clear() }
        // Without this reset, the first operation on the new link would wait for a callback from
        // the closed one.
        opBusy = false
        currentAddress = address
        authFailed.value = false
        authAttempted = false
        autoAuthTried = false
        lastCode = null
        connState.value = ConnState.Connecting
        // The Error branch is taken when there is no adapter.
        val device = adapter?.getRemoteDevice(address) ?: run {
            connState.value = ConnState.Error("Unknown device"); return
        }
        gatt = device.connectGatt(context, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Closes at once and sets Idle directly instead of waiting for a disconnect callback.
     */
    fun disconnect() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        connState.value = ConnState.Idle
    }

    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // Starts the chain connected, then requestMtu, then onMtuChanged, then
                // discoverServices, then onServicesDiscovered; 247 allows 244-byte payloads after
                // the 3-byte ATT header.
                BluetoothProfile.STATE_CONNECTED -> main.post { g.requestMtu(247) }
                BluetoothProfile.STATE_DISCONNECTED -> connState.value = ConnState.Idle
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery starts whatever the MTU status, so a failed negotiation falls back to the
            // default MTU.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connState.value = ConnState.Error("Service discovery failed"); return
            }
            // Subscribe to notifications, then read the initial values that
            // drive the UI.
            enableNotify(MfsUuids.STATUS)
            enableNotify(MfsUuids.DATA)
            enableNotify(MfsUuids.SCAN)
            // Queued after the three descriptor writes, so these reads run once notifications are
            // on; the AUTH result drives auto-authentication.
            read(MfsUuids.AUTH)
            read(MfsUuids.TIME)
            read(MfsUuids.STATUS)
            // Provisional state; the AUTH read result replaces it.
            connState.value = ConnState.Connected(authed = false)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
            // Write type is always with response, so this callback frees the queue after each
            // write.
            opBusy = false
            pumpOps()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) {
            opBusy = false
            pumpOps()
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int,
        ) {
            opBusy = false
            pumpOps()
            // Values dispatched here may enqueue more reads, such as after a successful AUTH; they
            // join the end of the queue.
            dispatchValue(c.uuid, c.value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Notifications are not queued operations, so the queue flags are left alone.
            dispatchValue(c.uuid, c.value)
        }
    }

    private fun dispatchValue(uuid: UUID, value: ByteArray?) {
        if (value == null) return
        when (uuid) {
            MfsUuids.STATUS -> status.value = parseStatus(String(value))

            MfsUuids.TIME -> espTime.value = String(value)

            MfsUuids.AUTH -> {
                // Success means a first byte of 1; an empty value or any other first byte counts
                // as not authed.
                val ok = value.isNotEmpty() && value[0].toInt() == 1
                if (!ok && authAttempted) authFailed.value = true
                // Trace: on connect, the AUTH read returns 0 with both flags false, so the saved
                // code is sent with auto = true; if that read also returns 0, autoAuthTried blocks
                // a retry and authFailed stays false.
                if (!ok && !authAttempted && !autoAuthTried) {
                    autoAuthTried = true
                    val saved =
                        authPrefs.getString("code_$currentAddress", null)
                            ?: authPrefs.getString("last_code", null)
                    if (saved != null) authenticate(saved, auto = true)
                }
                connState.value = ConnState.Connected(ok)
                if (ok) {
                    authFailed.value = false
                    // lastCode is null when the station was already authed at connect, so nothing
                    // is saved then.
                    lastCode?.let {
                        authPrefs.edit()
                            .putString("code_$currentAddress", it) // per station
                            .putString("last_code", it) // fallback for any station
                            .apply()
                    }
                    read(MfsUuids.SSID)
                    read(MfsUuids.NAME)
                    read(MfsUuids.CFG)
                }
            }

            MfsUuids.SSID -> stationSsid.value = String(value)

            MfsUuids.NAME -> stationName.value = String(value)

            // Malformed JSON is swallowed, leaving the previous deviceCfg; missing keys become
            // empty strings, 0 or false, except upload_frequency, which becomes "sample".
            MfsUuids.CFG -> runCatching {
                val o = JSONObject(String(value))
                deviceCfg.value =
                    DeviceCfg(
                        rev = o.optInt(""),
                        name = o.optString("name"),
                        sampleFrequency = o.optString("sample_frequency"),
                        uploadFrequency = o.optString("upload_frequency", "sample"),
                        channel1Type = o.optString("channel_1_type"),
                        channel2Type = o.optString("channel_2_type"),
                        deviceId = o.optString("device_id"),
                        dirty = o.optBoolean("dirty"),
                    )
            }

            // Lines are name, tab, number: "Home\t-60\nLab\tx" gives [("Home", -60), ("Lab", 0)];
            // a line without exactly one tab is dropped.
            MfsUuids.SCAN ->
                wifiNetworks.value =
                    String(value).split("\n").mapNotNull {
                        val p = it.split("\t")
                        if (p.size == 2) p[0] to (p[1].toIntOrNull() ?: 0) else null
                    }
            MfsUuids.DATA -> handleDataChunk(value)
        }
    }

    // ---- actions ----------------------------------------------------------
    private var lastCode: String? = null

    fun authenticate(code: String, auto: Boolean = false) {
        // Normalize the code before sending; the normalized form is what
        // gets saved once the station accepts it.
        val n = code.trim().uppercase().replace(Regex("[\u2010-\u2015]"), "-").replace(" ", "")
        lastCode = n
        // auto = true leaves authAttempted false, so a rejected saved code never raises
        // authFailed.
        authAttempted = !auto
        authFailed.value = false
        write(MfsUuids.AUTH, n.toByteArray())
        // Queued after the write, so the result reflects the code just sent.
        read(MfsUuids.AUTH)
    }

    fun setWifi(ssid: String, pass: String, enabled: Boolean) {
        write(MfsUuids.SSID, ssid.toByteArray())
        // With an empty password, only SSID and WIFI are written, in that order.
        if (pass.isNotEmpty()) write(MfsUuids.PASS, pass.toByteArray())
        write(MfsUuids.WIFI, byteArrayOf(if (enabled) 1 else 0))
    }

    fun setWifiEnabled(enabled: Boolean) = write(MfsUuids.WIFI, byteArrayOf(if (enabled) 1 else 0))

    fun setTime(local: String, tzMinutes: Int) {
        // TZ is queued before TIME, and TIME is then read back to refresh espTime.
        write(MfsUuids.TZ, tzMinutes.toString().toByteArray())
        write(MfsUuids.TIME, local.toByteArray())
        read(MfsUuids.TIME)
    }

    fun refreshStatus() = read(MfsUuids.STATUS)

    fun refreshConfig() = read(MfsUuids.CFG)

    fun pushConfig(
        rev: Int,
        name: String,
        sampleFrequency: String,
        uploadFrequency: String,
        channel1Type: String,
        channel2Type: String,
    ) {
        // Same keys as the CFG parser in dispatchValue; device_id and dirty are only read, never
        // sent.
        val json =
            JSONObject()
                .put("", rev)
                .put("name", name)
                .put("sample_frequency", sampleFrequency)
                .put("upload_frequency", uploadFrequency)
                .put("channel_1_type", channel1Type)
                .put("channel_2_type", channel2Type)
        write(MfsUuids.CFG, json.toString().toByteArray())
        read(MfsUuids.CFG)
    }

    /**
     * Results arrive later as a SCAN notification, which fills wifiNetworks.
     */
    fun scanWifi() = write(MfsUuids.SCAN, "SCAN".toByteArray())

    fun setStationName(name: String) {
        write(MfsUuids.NAME, name.toByteArray())
        read(MfsUuids.NAME)
    }

    fun refreshTime() = read(MfsUuids.TIME)

    // ---- data download ----------------------------------------------------
    private var onDownloadChunk: ((String) -> Unit)? = null
    private var onDownloadDone: (() -> Unit)? = null

    /**
     * Only one callback pair is kept, so a second call redirects chunks from any running download;
     * chunks arrive as DATA notifications.
     */
    fun downloadData(
        fromOffset: Long,
        onChunk: (String) -> Unit,
        onDone: () -> Unit,
    ) {
        onDownloadChunk = onChunk
        onDownloadDone = onDone
        // E.g. offset 1024 sends "START 1024".
        write(MfsUuids.DCTL, "START $fromOffset".toByteArray())
    }

    fun cancelDownload() = write(MfsUuids.DCTL, "STOP".toByteArray())

    private fun handleDataChunk(value: ByteArray) {
        // A single EOT byte ends the download and is never passed on as data; the callbacks stay
        // set afterwards.
        if (value.size == 1 && value[0] == MfsUuids.EOT) {
            onDownloadDone?.invoke()
            return
        }
        val chunk = String(value)
        onDownloadChunk?.invoke(chunk)
    }

    // ---- GATT plumbing ----------------------------------------------------
    private fun findCharacteristic(uuid: UUID): BluetoothGattCharacteristic? =
        gatt?.getService(MfsUuids.SERVICE)?.getCharacteristic(uuid)

    private fun write(uuid: UUID, value: ByteArray) {
        val g = gatt ?: return
        val c = findCharacteristic(uuid) ?: return
        enqueue {
            // Set inside the queued lambda, so two queued writes to one characteristic each send
            // their own value instead of the later one.
            c.value = value
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            g.writeCharacteristic(c)
        }
    }

    private fun read(uuid: UUID) {
        val g = gatt ?: return
        val c = findCharacteristic(uuid) ?: return
        enqueue { g.readCharacteristic(c) }
    }

    private fun enableNotify(uuid: UUID) {
        val g = gatt ?: return
        val c = findCharacteristic(uuid) ?: return
        // Enabling notification locally is not a GATT operation, so only the CCCD write is queued.
        g.setCharacteristicNotification(c, true)
        // A characteristic without a CCCD gets the local flag but queues nothing.
        val cccd = c.getDescriptor(MfsUuids.CCCD) ?: return
        enqueue {
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
        }
    }

    private fun enqueue(op: () -> Unit) {
        synchronized(opQueue) { opQueue.addLast(op) }
        pumpOps()
    }

    /**
     * Posted to the main looper, so operations always start there; the check and dequeue happen
     * under the lock, and the operation runs outside it.
     */
    private fun pumpOps() {
        main.post {
            val op =
                synchronized(opQueue) {
                    // While busy, the completion callback calls pumpOps again, so nothing is lost
                    // by returning.
                    if (opBusy || opQueue.isEmpty()) return@post
                    opBusy = true
                    opQueue.removeFirst()
                }
            op()
        }
    }

    // ---- parsing ----------------------------------------------------------
    companion object {
        /**
         * "batt=87;queue=3;wifi=1" gives battery "87", queue 3, wifi true, and defaults "-", 0 or
         * false elsewhere; limit 2 keeps values containing "=" whole, and a repeated key keeps its
         * last value.
         */
        fun parseStatus(s: String): MfsStatus {
            val map =
                s.split(";").mapNotNull {
                    val p = it.split("=", limit = 2)
                    if (p.size == 2) p[0] to p[1] else null
                }.toMap()
            return MfsStatus(
                battery = map["batt"] ?: "-",
                ch1 = map["ch1"] ?: "-",
                ch2 = map["ch2"] ?: "-",
                queue = map["queue"]?.toIntOrNull() ?: 0,
                mirrorBytes = map["mirror"]?.toLongOrNull() ?: 0L,
                wifi = map["wifi"] == "1",
                fw = map["fw"] ?: "-",
                rssi = map["rssi"]?.toIntOrNull() ?: 0,
            )
        }
    }
}
