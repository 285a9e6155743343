package com.cyrodex.dialer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Action block: starts the PC import receiver on the IO dispatcher.
suspend fun beginProvisioningAction(activity: AccountActivity): String =
  withContext(Dispatchers.IO) { beginProvisioningBlock(activity) }
