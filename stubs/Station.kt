package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import bio.tree.mfs.MfsUuids
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Stand-in for an MFS field station, a BLE device that can't be had here: a small model of one
 * station that advertises MfsUuids.SERVICE to Robolectric's scanner, serves the whole GATT table
 * of MfsUuids (CCCDs on STATUS, DATA and SCAN) and answers reads, writes and notifications as
 * JOBS.md's station protocol says. ShadowStationGatt, registered in robolectric.properties,
 * hands the app's GATT reads and writes to the station that advertised last; out of range, they
 * go unanswered.
 */
class Station {
    var code = "AB-12"
    var name = "North 1"
    var time = "2026-01-01 00:00:00"
    var tz = 0
    var ssid = "fieldnet"
    var pass = ""
    var wifi = true
    var battery = "3.92"
    var ch1 = "12.5"
    var ch2 = "0.8"
    var queue = 3
    var rssi = -61
    var fw = "1.4.2"
    var networks = listOf("fieldnet" to -48, "barn" to -71)
    var inRange = true
    val records = StringBuilder((1..3).joinToString("") { "MFS-0001,2026-01-01T0$it:00,12.$it,0.$it\n" })
    var cfg = JSONObject().put("", 3).put("name", name).put("sample_frequency", "600")
        .put("upload_frequency", "3600").put("channel_1_type", "temp").put("channel_2_type", "moisture")
        .put("device_id", "MFS-0001").put("dirty", false)
    private var lastCode = ""
    private var gatt: BluetoothGatt? = null
    private val stream = ArrayDeque<ByteArray>()
    private val main = Handler(Looper.getMainLooper())

    val status get() = "batt=$battery;ch1=$ch1;ch2=$ch2;queue=$queue;mirror=${records.length};" +
        "wifi=${if (wifi) 1 else 0};rssi=$rssi;fw=$fw"

    /** Puts an advertisement in Robolectric's scanner, delivered when the app starts a scan. */
    fun advertise(address: String = ADDRESS, advName: String = name, advRssi: Int = -60) {
        current = this
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)
            as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor(::accept)
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(MfsUuids.SERVICE.leastSignificantBits).putLong(MfsUuids.SERVICE.mostSignificantBits).array()
        val n = advName.toByteArray()
        val adv = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((n.size + 1).toByte(), 9) + n
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), advRssi, 0))
    }

    private fun accept(g: BluetoothGatt) {
        val svc = BluetoothGattService(MfsUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (u in CHARACTERISTICS) {
            val c = BluetoothGattCharacteristic(u, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY,
                PERMISSION_READ or PERMISSION_WRITE)
            if (u in NOTIFYING) c.addDescriptor(BluetoothGattDescriptor(MfsUuids.CCCD, PERMISSION_WRITE))
            svc.addCharacteristic(c)
        }
        shadowOf(g).addDiscoverableService(svc)
        gatt = g
        lastCode = ""
        g.connect()
    }

    fun read(uuid: UUID): ByteArray = when (uuid) {
        MfsUuids.AUTH -> byteArrayOf(if (lastCode == code) 1 else 0)
        MfsUuids.STATUS -> status.toByteArray()
        MfsUuids.TIME -> time.toByteArray()
        MfsUuids.SSID -> ssid.toByteArray()
        MfsUuids.NAME -> name.toByteArray()
        MfsUuids.CFG -> cfg.toString().toByteArray()
        else -> ByteArray(0)
    }

    fun write(uuid: UUID, v: ByteArray) {
        val t = String(v)
        when (uuid) {
            MfsUuids.AUTH -> lastCode = t
            MfsUuids.TIME -> time = t
            MfsUuids.TZ -> tz = t.toInt()
            MfsUuids.SSID -> ssid = t
            MfsUuids.PASS -> pass = t
            MfsUuids.WIFI -> { wifi = v[0].toInt() == 1; notify(MfsUuids.STATUS, status.toByteArray()) }
            MfsUuids.NAME -> name = t
            MfsUuids.CFG -> {
                val o = JSONObject(t)
                // Same rev: an edit on the phone; another rev: a config from the cloud.
                cfg = o.put("dirty", o.optInt("") == cfg.optInt("")).put("device_id", cfg.getString("device_id"))
            }
            MfsUuids.SCAN -> if (t == "SCAN") {
                notify(MfsUuids.SCAN, networks.joinToString("\n") { "${it.first}\t${it.second}" }.toByteArray())
            }
            MfsUuids.DCTL -> if (t == "STOP") stream.clear() else if (t.startsWith("START ")) {
                val bytes = records.toString().toByteArray()
                bytes.drop(t.substring(6).toInt()).chunked(244).forEach { stream.addLast(it.toByteArray()) }
                stream.addLast(byteArrayOf(MfsUuids.EOT))
                main.post(::pump)
            }
        }
    }

    /** Logs one more record, as the station does between downloads. */
    fun log(record: String) {
        records.append(record).append('\n')
        notify(MfsUuids.STATUS, status.toByteArray())
    }

    private fun pump() {
        notify(MfsUuids.DATA, stream.removeFirstOrNull() ?: return)
        if (stream.isNotEmpty()) main.post(::pump)
    }

    @Suppress("DEPRECATION")
    fun notify(uuid: UUID, v: ByteArray) = main.post {
        val g = gatt ?: return@post
        val c = g.getService(MfsUuids.SERVICE)?.getCharacteristic(uuid) ?: return@post
        c.value = v
        shadowOf(g).gattCallback.onCharacteristicChanged(g, c)
    }

    companion object {
        const val ADDRESS = "F0:00:00:00:00:01"
        var current: Station? = null
        private val CHARACTERISTICS = with(MfsUuids) {
            listOf(SSID, PASS, WIFI, TIME, TZ, STATUS, DCTL, DATA, AUTH, SCAN, NAME, CFG)
        }
        private val NOTIFYING = setOf(MfsUuids.STATUS, MfsUuids.DATA, MfsUuids.SCAN)
    }
}

/** BluetoothGatt's shadow for the station: reads and writes go to Station.current. */
@Suppress("DEPRECATION")
@Implements(BluetoothGatt::class)
class ShadowStationGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var real: BluetoothGatt

    @Implementation
    override fun readCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        if (!Station.current!!.inRange) return true
        c.value = Station.current!!.read(c.uuid)
        // This shadow calls onCharacteristicRead synchronously inside readCharacteristic, before
        // it returns, whereas Android's BluetoothGatt returns first and delivers the callback
        // later on a binder thread. It also always returns true, where Android's returns false
        // while another GATT operation is still pending.
        gattCallback.onCharacteristicRead(real, c, BluetoothGatt.GATT_SUCCESS)
        return true
    }

    @Implementation
    override fun writeCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        if (!Station.current!!.inRange) return true
        Station.current!!.write(c.uuid, c.value)
        // As with reads, onCharacteristicWrite fires before writeCharacteristic returns, unlike
        // Android, which reports it later from a binder thread.
        gattCallback.onCharacteristicWrite(real, c, BluetoothGatt.GATT_SUCCESS)
        return true
    }
}
