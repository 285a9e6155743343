// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// A sound device the core can play to or record from.
package org.linphone.core

class AudioDevice internal constructor(
    val id: String,
    val deviceName: String,
    val driverName: String,
    val type: Type,
    private val capabilities: Int
) {
    enum class Type { Unknown, Microphone, Earpiece, Speaker, Bluetooth, BluetoothA2DP, Telephony, AuxLine, GenericUsb, Headset, Headphones, HearingAid }

    enum class Capabilities(internal val mask: Int) { CapabilityRecord(1), CapabilityPlay(2), CapabilityAll(3) }

    fun hasCapability(capability: Capabilities): Boolean = capabilities and capability.mask == capability.mask

    override fun toString() = id
}
