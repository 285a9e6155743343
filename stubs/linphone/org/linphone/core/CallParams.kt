// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// Parameters of a call, and the audio payload type negotiated for it.
package org.linphone.core

class PayloadType internal constructor(val mimeType: String, val clockRate: Int, val number: Int)

class CallParams internal constructor() {
    var isVideoEnabled: Boolean = false
    var isAudioEnabled: Boolean = true
    var isMicEnabled: Boolean = true
    var audioDirection: MediaDirection = MediaDirection.SendRecv
    var recordFile: String? = null
    var mediaEncryption: MediaEncryption = MediaEncryption.None
    /** The payload type in use; set only on a call's current parameters once its streams run. */
    var usedAudioPayloadType: PayloadType? = null
        internal set

    internal fun copy() = CallParams().also {
        it.isVideoEnabled = isVideoEnabled
        it.isAudioEnabled = isAudioEnabled
        it.isMicEnabled = isMicEnabled
        it.audioDirection = audioDirection
        it.recordFile = recordFile
        it.mediaEncryption = mediaEncryption
    }
}
