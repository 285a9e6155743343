// Stand-in for androidx.core:core-telecom (androidx.core.telecom), which no registry here serves.
// What a call added to the platform is: who, which direction, audio or video, and what it supports.
package androidx.core.telecom

import android.net.Uri

class CallAttributesCompat(
    val displayName: CharSequence,
    val address: Uri,
    val direction: Int,
    val callType: Int = CALL_TYPE_AUDIO_CALL,
    val callCapabilities: Int = SUPPORTS_SET_INACTIVE
) {
    override fun toString() = "CallAttributes(displayName=$displayName, address=$address, direction=$direction, " +
        "callType=$callType, capabilities=$callCapabilities)"

    companion object {
        const val DIRECTION_INCOMING = 1
        const val DIRECTION_OUTGOING = 2
        const val CALL_TYPE_AUDIO_CALL = 1
        const val CALL_TYPE_VIDEO_CALL = 2
        const val SUPPORTS_SET_INACTIVE = 2
        const val SUPPORTS_STREAM = 4
        const val SUPPORTS_TRANSFER = 8
    }
}
