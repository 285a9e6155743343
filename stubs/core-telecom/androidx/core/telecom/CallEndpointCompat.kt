// Stand-in for androidx.core:core-telecom (androidx.core.telecom), which no registry here serves.
// An audio endpoint of a call, with the library's TYPE_ values.
package androidx.core.telecom

import android.os.ParcelUuid

class CallEndpointCompat(val name: CharSequence, val type: Int, val identifier: ParcelUuid) {
    override fun equals(other: Any?) =
        other is CallEndpointCompat && name.toString() == other.name.toString() && type == other.type && identifier == other.identifier

    override fun hashCode() = (name.toString().hashCode() * 31 + type) * 31 + identifier.hashCode()

    override fun toString() = "CallEndpoint(name=[$name], type=[$type], identifier=[$identifier])"

    companion object {
        const val TYPE_UNKNOWN = -1
        const val TYPE_EARPIECE = 1
        const val TYPE_BLUETOOTH = 2
        const val TYPE_WIRED_HEADSET = 3
        const val TYPE_SPEAKER = 4
        const val TYPE_STREAMING = 5
    }
}
