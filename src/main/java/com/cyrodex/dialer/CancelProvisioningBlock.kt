package com.cyrodex.dialer

// Blocking work: cancels the receiver after the import could not start in time.
fun cancelProvisioningBlock(activity: AccountActivity) {
  // Blocking; callers run it on Dispatchers.IO, as the timeout path does.
  activity.receiver.cancel()
}
