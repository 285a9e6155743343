/*
 * Switches the call to the stored CallRoute through useHeadphones on the CallService the caller
 * supplies.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.telephony.CallRoute
import com.cyrodex.dialer.telephony.CallService

internal class RouteHeadsetAction(private val headset: CallRoute) {
    suspend fun invoke(service: CallService) {
        service.useHeadphones(headset)
    }
}
