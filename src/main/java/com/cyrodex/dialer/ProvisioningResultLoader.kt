/*
 * Runs provisioningStatus on the IO dispatcher for suspending callers such as importFlow.
 */
package com.cyrodex.dialer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun provisioningResult(
    activity: AccountActivity
): Pair<Boolean, String?> = withContext(Dispatchers.IO) { provisioningStatus(activity) }
