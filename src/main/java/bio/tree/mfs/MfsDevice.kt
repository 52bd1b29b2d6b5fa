/*
 * Immutable record of a found device: its name, address and RSSI value.
 */
package bio.tree.mfs

data class MfsDevice(
    val name: String,
    val address: String,
    val rssi: Int,
)
