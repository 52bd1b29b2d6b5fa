package bio.tree.mfs

import java.util.UUID

/**
 * GATT UUIDs of the device. 128-bit, all sharing the suffix BASE,
 * 16-bit id at bytes 2-3:  8f1d00 NN 6d66…
 */
object MfsUuids {
    /**
     * Shared suffix; only the first group differs between UUIDs.
     */
    private const val BASE = "-6d66-7331-b000-6873692d6d66"

    val SERVICE: UUID = UUID.fromString("8f1d0001$BASE")
    /**
     * Characteristic ids count up from 0002, and each must stay unique.
     */
    val SSID:    UUID = UUID.fromString("8f1d0002$BASE")
    val PASS:    UUID = UUID.fromString("8f1d0003$BASE")
    val WIFI:    UUID = UUID.fromString("8f1d0004$BASE")
    val TIME:    UUID = UUID.fromString("8f1d0005$BASE")
    val TZ:      UUID = UUID.fromString("8f1d0006$BASE")
    val STATUS:  UUID = UUID.fromString("8f1d0007$BASE")
    val DCTL:    UUID = UUID.fromString("8f1d0008$BASE")
    val DATA:    UUID = UUID.fromString("8f1d0009$BASE")
    val AUTH:    UUID = UUID.fromString("8f1d000a$BASE")
    val SCAN:    UUID = UUID.fromString("8f1d000b$BASE")
    val NAME:    UUID = UUID.fromString("8f1d000c$BASE")
    val CFG:     UUID = UUID.fromString("8f1d000d$BASE")

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902), written to turn
     * notifications on.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** End-of-transmission byte (ASCII EOT, 0x04). */
    const val EOT: Byte = 0x04
}
