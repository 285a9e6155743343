package com.cyrodex.dialer

// Blocking work: cancels the receiver.
fun cancelImportBlock(activity: AccountActivity) {
  // Blocking call; run it off the main thread, such as on Dispatchers.IO.
  activity.receiver.cancel()
}
