// Stand-in for androidx.core:core-telecom (androidx.core.telecom), which no registry here serves.
// The app's handle on one call added with CallsManager.addCall; it lives until the call is disconnected.
package androidx.core.telecom

import android.os.ParcelUuid
import android.telecom.DisconnectCause
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface CallControlScope : CoroutineScope {
    fun getCallId(): ParcelUuid

    suspend fun setActive(): CallControlResult

    suspend fun setInactive(): CallControlResult

    suspend fun answer(callType: Int): CallControlResult

    suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult

    suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult

    val currentCallEndpoint: Flow<CallEndpointCompat>

    val availableEndpoints: Flow<List<CallEndpointCompat>>

    val isMuted: Flow<Boolean>
}
