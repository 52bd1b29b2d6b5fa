/*
 * Immutable record of a device configuration; frequencies and channel types are kept as strings.
 */
package bio.tree.mfs

data class DeviceCfg(
    val deviceId: String,
    val name: String,
    val rev: Int,
    val dirty: Boolean,
    val sampleFrequency: String,
    val uploadFrequency: String,
    val channel1Type: String,
    val channel2Type: String,
)
