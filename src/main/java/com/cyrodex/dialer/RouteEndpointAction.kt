/*
 * Routes the call to one fixed CallEndpointCompat through the CallService the caller passes in.
 */
package com.cyrodex.dialer

import androidx.core.telecom.CallEndpointCompat
import com.cyrodex.dialer.telephony.CallService

internal class RouteEndpointAction(private val endpoint: CallEndpointCompat) {
    /**
     * The service comes from the caller, so unlike the activity-based actions there is no null
     * check here.
     */
    suspend fun invoke(service: CallService) {
        service.route(endpoint)
    }
}
