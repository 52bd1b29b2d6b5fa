/*
 * Status snapshot; text fields default to "-", numbers to zero and wifi to false until set.
 */
package bio.tree.mfs

data class MfsStatus(
    val battery: String = "-",
    val ch1: String = "-",
    val ch2: String = "-",
    val queue: Int = 0,
    val mirrorBytes: Long = 0L,
    val wifi: Boolean = false,
    val rssi: Int = 0,
    val fw: String = "-",
)
