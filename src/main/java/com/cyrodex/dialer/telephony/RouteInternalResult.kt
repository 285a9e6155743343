/*
 * Asks the call's control scope to switch to the endpoint, returning null when no scope is given.
 */
package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat

internal suspend fun routeInternalResult(ownerControl: CallControlScope?, endpoint: CallEndpointCompat): CallControlResult? =
    ownerControl?.requestEndpointChange(endpoint)
